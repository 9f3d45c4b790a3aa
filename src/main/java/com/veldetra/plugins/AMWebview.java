/*
 * Exposes a Cordova plugin that lays a second WebView over the app's activity and drives it from
 * JavaScript actions. execute maps each action name to a private method, and each method posts its
 * work to the UI thread. Because open creates the shared view and layout fields, open must have
 * run before the other view actions. The callback passed to open is kept by the page client and by
 * the JavaScript bridge, and both report events as kept OK results with a type field. Messages
 * from the page are forwarded only while the shown page's host matches the host of the url last
 * given to open.
 */
package com.veldetra.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the constants interface so action names and result keys can be used without
 * qualification.
 */
public class AMWebview extends CordovaPlugin implements AMWebViewConstants {

    // Webview object
    private WebView view;

    /**
     * Container added over the activity content; it carries the computed size and top margin, and
     * holds the web view.
     */
    private RelativeLayout layout;

    // Toast object
    private Toast toast;

    // webview UrlToLoad
    private String urlToLoad;

    // url of the page currently shown in the web view
    private volatile String currentPageUrl;

    /**
     * urlToLoad is the url from the last open call; both the forced refresh and the postMessage
     * domain check read it.
     */
    public String getUrlToLoad() {
        return this.urlToLoad;
    }

    public void setUrlToLoad(String url) {
        this.urlToLoad = url;
    }

    // Cordova Plugin execute method
    @Override

    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        //Open web view with given url
        if (OPEN.equals(action)) {
            // The url is stored before open runs, so refresh and the domain check can see it.
            final String url = args.getString(0);
            setUrlToLoad(url);
            JSONObject jsonArgs = null;
            // Argument 1 is optional. If it is absent or not an object, getJSONObject throws, the
            // exception is logged, and jsonArgs stays null, so the page loads without extra
            // headers.
            try {
                //Get header params
                if (args.getJSONObject(1) != null) {
                    jsonArgs = args.getJSONObject(1);
                }
            } catch (JSONException exception) {
                Log.d(LOG_TAG, "Error in getting JSON User Parameters");
            }
            this.open(url, jsonArgs, callbackContext);
        }
        //Close web view
        else if (CLOSE.equals(action)) {
            this.close(callbackContext);
        }
        //Refresh web view
        else if (REFRESH.equals(action)) {
            // A JSON null at index 0 selects the soft reload; otherwise the boolean decides, and
            // true forces a fresh load of the stored url.
            if (args.get(0).equals(null)) {
                this.refresh(false);
            } else {
                this.refresh(args.getBoolean(0));
            }
        }
        //Show toast
        else if (SHOW_TOAST.equals(action)) {
            final String toastMsg = args.getString(0);
            this.showToast(toastMsg);
        }
        //Show alert
        else if (SHOW_ALERT.equals(action)) {
            // Argument 0 must be an object with message, cancelBtnText and doneBtnText strings; a
            // missing key throws JSONException out of execute.
            this.showAlert(args.getJSONObject(0).getString(MESSAGE), args.getJSONObject(0).getString(CANCEL_BUTTON_TEXT), args.getJSONObject(0).getString(DONE_BUTTON_TEXT), callbackContext);
        }
        //Show web view
        else if (SHOW.equals(action)) {
            this.show();
        }
        //Hide web view
        else if (HIDE.equals(action)) {
            this.hide();
        }
        //Go back to previous page in web view
        else if (GO_BACK.equals(action)) {
            this.goBack();
        }
        //Execute javascript script in the given web view
        else if (EXECUTE_SCRIPT.equals(action)) {
            final String script = args.getString(0);
            this.executeScript(script);
        } else {
            // For unknown actions execute returns false, which Cordova reports to the caller as an
            // invalid action.
            return false;
        }
        // Known actions return true at once; the work runs later on the UI thread, and any results
        // arrive through callbacks.
        return true;
    }

    /**
     * Open web view with given url
     *
     * @param url          url to load in web view
     * @param jsonObj      header params
     * @param callbackContext callbackContext
     */
    private void open(final String url, final JSONObject jsonObj, final CallbackContext callbackContext) {
        Runnable runnable = new Runnable() {
            public void run() {
                // Each open builds a new layout and web view and overwrites the fields, so later
                // actions act on the most recent pair.
                layout = new RelativeLayout(AMWebview.this.cordova.getActivity());
                //Create web view and set its client
                view = new WebView(layout.getContext());
                // The client and the bridge both keep this open call's callback, so every page
                // event and message is reported there.
                final AMWebviewClient client = new AMWebviewClient(view, callbackContext);
                view.setWebViewClient(client);

                // enable localStorage
                view.getSettings().setDomStorageEnabled(true);

                //Enable javascript
                view.getSettings().setJavaScriptEnabled(true);

                // Add Javascript interface
                view.addJavascriptInterface(new PostMessageInterface(cordova.getActivity(), callbackContext), ANDROID);

                // Key listeners
                final View.OnKeyListener keyListener = new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down of the back key is handled. It goes back in the page
                        // history and consumes the event; with no history it returns false, so the
                        // activity handles back as usual.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            WebView myWebView = (WebView) v;

                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    if (myWebView.canGoBack()) {
                                        myWebView.goBack();
                                        return true;
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                };
                view.setOnKeyListener(keyListener);

                //For cookies setting
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
                } else {
                    CookieManager.getInstance().setAcceptCookie(true);
                }

                Map<String, String> extraHeaders = new HashMap<String, String>();
                //Add custom header params
                if (jsonObj != null) {
                    //Get Header Parameters from  headerConfigurations
                    JSONObject headerParams = null;
                    try {
                        headerParams = jsonObj.getJSONObject("headerConfigurations");
                    } catch (JSONException exception) {
                        Log.d(LOG_TAG, "No header Configurations found");
                    }
                    // Each name under headerConfigurations becomes a request header, so
                    // {"headerConfigurations":{"X-Lang":"en"}} sends X-Lang: en. A key whose
                    // getString fails is logged and skipped, and the others still apply.
                    if (headerParams != null) {
                        JSONArray keys = headerParams.names();
                        if (keys != null) {
                            for (int k = 0; k < keys.length(); k++) {
                                try {
                                    String key = keys.getString(k);
                                    String value = headerParams.getString(key);
                                    extraHeaders.put(key, value);
                                } catch (JSONException exception) {
                                    Log.d(LOG_TAG, "Error setting key value param from headerConfigurations at index " + k);
                                }
                            }
                        }
                    }
                }

                //Load url in web view
                view.loadUrl(url, extraHeaders);


                // Width and height are the full default display in pixels.
                Display display = ((WindowManager) AMWebview.this.cordova.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                DisplayMetrics displaymetrics = new DisplayMetrics();
                display.getMetrics(displaymetrics);

                int width = displaymetrics.widthPixels;
                int height = displaymetrics.heightPixels;

                float scalingFactor = AMWebview.this.cordova.getActivity().getResources().getDisplayMetrics().density;

                // dpi is the density times 160, so a density of 2.0 gives 320.
                int dpi = (int) (scalingFactor * DisplayMetrics.DENSITY_DEFAULT);

                // The top margin is 0.275 of dpi, and a further 0.175 of dpi is taken off the
                // height. At 320 dpi that is 88 and 56 pixels, so a 1920-pixel-high display gives
                // a 1776-pixel-high web view starting 88 pixels down.
                int yMargin = (int) (0.275 * dpi);

                int yHeight = (int) ((0.275 - 0.1) * dpi);

                //Set layout parameters
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height - yMargin - yHeight);
                layoutParams.setMargins(0, yMargin, 0, 0);

                //Set layout parameters
                view.setLayoutParams(new RelativeLayout.LayoutParams(width, height - yMargin - yHeight));
                layout.addView(view);

                // The container takes the size and top margin from the numbers above, and the web
                // view fills it, so the margin applies once.
                cordova.getActivity().getWindow().addContentView(layout, layoutParams);
            }
        };
        // WebView and layout calls must run on the UI thread, and execute is not called there, so
        // the work is posted.
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    //Close web view
    private void close(final CallbackContext callbackContext) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // The web view and its container leave the window, and the web view is released.
                    layout.removeView(view);
                    ((ViewGroup) cordova.getActivity().findViewById(android.R.id.content)).removeView(layout);
                    // Once the view is gone, a {type: close} result goes to this close call's own
                    // callback, not the one from open.
                    view.destroy();
                    JSONObject closeJsonResult = new JSONObject();
                    closeJsonResult.put(TYPE, CLOSE);
                    PluginResult r = new PluginResult(PluginResult.Status.OK, closeJsonResult);
                    // Keeping the callback lets the same JavaScript callback receive further
                    // results.
                    r.setKeepCallback(true);
                    callbackContext.sendPluginResult(r);
                } catch (JSONException exception) {
                    Log.d(LOG_TAG, "Error sending plugin result");
                }
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    //Refresh web view

    private void refresh(final Boolean isForce) {
        // The url is read when refresh is called, before the task runs.
        final String webviewUrl = getUrlToLoad();
        Runnable runnable = new Runnable() {
            public void run() {
                // A forced refresh requests the stored url again, without the header map from
                // open; otherwise the page reloads itself through a javascript: url.
                if (isForce != null && isForce.equals(true)) {
                    view.loadUrl(webviewUrl);
                } else {
                    view.loadUrl("javascript:window.location.reload( true )");
                }
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    //Show toast

    private void showToast(final String toastMsg) {
        Runnable runnable = new Runnable() {
            public void run() {
                // The toast takes the layout's context, so open must have run first.
                toast = Toast.makeText(layout.getContext(), toastMsg, Toast.LENGTH_SHORT);
                toast.show();
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    //Show alert

    private void showAlert(final String message, final String cancelBtnText, final String doneBtnText, final CallbackContext callbackContext) {
        Runnable runnable = new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(cordova.getActivity()).create();
                alertDialog.setMessage(message);

                //Set button click listeners
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, doneBtnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            JSONObject alertDoneJsonResult = new JSONObject();
                            alertDoneJsonResult.put(TYPE, ON_ALERT_CLICK);
                            alertDoneJsonResult.put(ALERT_TYPE, DONE);
                            PluginResult r = new PluginResult(PluginResult.Status.OK, alertDoneJsonResult);
                            r.setKeepCallback(true);
                            callbackContext.sendPluginResult(r);
                        } catch (JSONException exception) {
                            Log.d(LOG_TAG, "Error sending plugin result");
                        }
                    }
                });

                //Set button click listeners
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelBtnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            JSONObject alertCancelJsonResult = new JSONObject();
                            alertCancelJsonResult.put(TYPE, ON_ALERT_CLICK);
                            alertCancelJsonResult.put(ALERT_TYPE, CANCEL);
                            PluginResult r = new PluginResult(PluginResult.Status.OK, alertCancelJsonResult);
                            r.setKeepCallback(true);
                            callbackContext.sendPluginResult(r);
                        } catch (JSONException exception) {
                            Log.d(LOG_TAG, "Error sending plugin result");
                        }
                    }
                });
                alertDialog.show();
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    //Show web view

    private void show() {
        Runnable runnable = new Runnable() {
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    //hide web view

    private void hide() {
        Runnable runnable = new Runnable() {
            public void run() {
                // INVISIBLE hides the web view but keeps its space in the layout; show makes it
                // visible again.
                view.setVisibility(View.INVISIBLE);
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    //Go back to previous page in web view

    private void goBack() {
        Runnable runnable = new Runnable() {
            public void run() {
                // With no history the call does nothing.
                if (view.canGoBack()) {
                    view.goBack();
                }
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Execute javascript script in the given web view
     *
     * @param script to execute
     */
    private void executeScript(final String script) {
        Runnable runnable = new Runnable() {
            public void run() {
                // From KitKat the script is evaluated directly with no result callback; older
                // versions run it through a javascript: url.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(script, null);
                } else {
                    view.loadUrl("javascript:" + script);
                }
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Forwards page-load events to the callback from open as kept OK results, each a JSON object
     * whose type field names the event.
     */
    public class AMWebviewClient extends WebViewClient {

        WebView webView;

        CallbackContext callbackContext;

        public AMWebviewClient(WebView view, CallbackContext callbackContext) {
            this.webView = view;
            this.callbackContext = callbackContext;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The page url is recorded before the result is sent, so the domain check sees the new
            // page as soon as it starts loading.
            currentPageUrl = url;

            try {
                JSONObject openStartJsonResult = new JSONObject();
                openStartJsonResult.put(TYPE, LOAD_START);
                PluginResult r = new PluginResult(PluginResult.Status.OK, openStartJsonResult);
                r.setKeepCallback(true);
                this.callbackContext.sendPluginResult(r);
            } catch (JSONException exception) {
                Log.d(LOG_TAG, "URI passed in has caused a JSON error.");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                JSONObject openEndJsonResult = new JSONObject();
                openEndJsonResult.put(TYPE, LOAD_END);
                PluginResult r = new PluginResult(PluginResult.Status.OK, openEndJsonResult);
                r.setKeepCallback(true);
                this.callbackContext.sendPluginResult(r);
            } catch (JSONException exception) {
                Log.d(LOG_TAG, "Should never happen");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            try {
                JSONObject openErrorJsonResult = new JSONObject();
                // The result carries only the loaderror type, with no details of the request or
                // the failure.
                openErrorJsonResult.put(TYPE, LOAD_ERROR);
                PluginResult r = new PluginResult(PluginResult.Status.OK, openErrorJsonResult);
                r.setKeepCallback(true);
                this.callbackContext.sendPluginResult(r);
            } catch (JSONException exception) {
                Log.d(LOG_TAG, "Should never happen");
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // currentPageUrl follows each history entry, and the onNavigation result carries that
            // url.
            currentPageUrl = url;

            try {
                JSONObject onNavigationJsonResult = new JSONObject();
                onNavigationJsonResult.put(TYPE, ON_NAVIGATION);
                onNavigationJsonResult.put(URL, url);
                PluginResult r = new PluginResult(PluginResult.Status.OK, onNavigationJsonResult);
                r.setKeepCallback(true);
                this.callbackContext.sendPluginResult(r);
            } catch (JSONException exception) {
                Log.d(LOG_TAG, "Error sending plugin result");
            }
        }
    }

    /**
     * Bridge object called from the page's JavaScript. Its methods run on a WebView background
     * thread, which is why currentPageUrl is volatile.
     */
    public class PostMessageInterface {
        Context mContext;

        CallbackContext callbackContext;

        PostMessageInterface(Context c, CallbackContext callbackContext) {
            this.mContext = c;
            this.callbackContext = callbackContext;
        }

        @JavascriptInterface
        public void postMessage(String message, String origin) {
            if (!isPageFromLoadedDomain()) {
                Log.d(LOG_TAG, "Message ignored from page outside the loaded domain");
                return;
            }
            try {
                // message must be a JSON object string; its type key is overwritten with
                // onMessage, and text that does not parse is logged and dropped.
                JSONObject postMessageObj = new JSONObject(message);
                postMessageObj.put(TYPE, ON_MESSAGE);
                PluginResult r = new PluginResult(PluginResult.Status.OK, postMessageObj);
                r.setKeepCallback(true);
                this.callbackContext.sendPluginResult(r);
            } catch (JSONException exception) {
                Log.d(LOG_TAG, "Error sending plugin result");
            }
        }
    }

    // Get domain from url
    private static String getDomainName(String url) throws URISyntaxException {
        // new URI throws URISyntaxException for a malformed url; a url without a host, such as
        // about:blank, gives null.
        URI uri = new URI(url);
        String domain = uri.getHost();
        if (domain == null) {
            return null;
        }
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    // Check that the page shown in the web view belongs to the domain of the opened url
    private boolean isPageFromLoadedDomain() {
        String pageUrl = currentPageUrl;
        String loadedUrl = getUrlToLoad();
        // Before open has stored a url, or before any page has started, the check fails.
        if (pageUrl == null || loadedUrl == null) {
            return false;
        }
        try {
            String pageDomain = getDomainName(pageUrl);
            // Hosts compare ignoring case; a hostless or malformed url on either side counts as a
            // mismatch.
            return pageDomain != null && pageDomain.equalsIgnoreCase(getDomainName(loadedUrl));
        } catch (URISyntaxException exception) {
            return false;
        }
    }
}
