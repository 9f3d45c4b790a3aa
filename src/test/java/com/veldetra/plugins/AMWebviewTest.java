/*
 * Opens a page through the AMWebview plugin before each test, then inspects the WebView it adds
 * over the activity through Robolectric shadows. Page events from the WebViewClient, messages from
 * the page's JavaScript interface and dialog clicks all come back as JSON results on the open
 * call's kept callback, so lastEvent reads the newest one. Each test then exercises one action
 * against that open view.
 */
package com.veldetra.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrotia.app.AppRun;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AMWebviewTest {

    private static final String URL = "https://www.example.com/start";

    private final AppRun app = new AppRun();
    private WebView view;
    private WebViewClient client;

    @Before
    public void open() throws Exception {
        // The second argument carries headers that are sent with the first load, as checked in the
        // first test.
        assertTrue(app.exec("AMWebview", "open", "['" + URL + "',{headerConfigurations:{Authorization:'Bearer t',Lang:'en'}}]"));
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        // The plugin's layout is the last child added to the activity's content view, and the
        // WebView is that layout's first child.
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        view = (WebView) layout.getChildAt(0);
        client = shadowOf(view).getWebViewClient();
    }

    private boolean exec(String action, String rawArgs) throws Exception {
        return app.exec("AMWebview", action, rawArgs);
    }

    private JSONObject lastEvent() throws Exception {
        // Events arrive on the open call's callback, which the plugin keeps alive by setting
        // keepCallback on every event.
        assertTrue(app.last().getKeepCallback());
        return new JSONObject(app.last().getMessage());
    }

    @Test
    public void openLoadsTheUrlWithHeadersOverTheActivity() {
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        assertEquals("Bearer t", shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("en", shadowOf(view).getLastAdditionalHttpHeaders().get("Lang"));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        // isShown is true only when the view and all its ancestors are visible and attached.
        assertTrue(view.isShown());
    }

    @Test
    public void theWebViewFitsInItsContainer() {
        ViewGroup.MarginLayoutParams inner = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The WebView's top margin plus its height must not extend past its parent's height.
        assertTrue(inner.topMargin + inner.height <= ((View) view.getParent()).getLayoutParams().height);
    }

    @Test
    public void pageEventsReachTheOpenCallback() throws Exception {
        client.onPageStarted(view, URL, null);
        assertEquals("loadstart", lastEvent().getString("type"));
        client.onPageFinished(view, URL);
        assertEquals("loadend", lastEvent().getString("type"));
        // Every method of this proxy answers false, so isForMainFrame reports a subresource. A
        // method with a non-boolean return type would throw ClassCastException.
        WebResourceRequest subresource = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        // A subresource error with a null error object is still reported as loaderror.
        client.onReceivedError(view, subresource, null);
        assertEquals("loaderror", lastEvent().getString("type"));
        client.doUpdateVisitedHistory(view, "https://example.com/next", false);
        assertEquals("onNavigation", lastEvent().getString("type"));
        assertEquals("https://example.com/next", lastEvent().getString("url"));
    }

    @Test
    public void pageMessagesPassOnlyFromTheOpenedHost() throws Exception {
        AMWebview.PostMessageInterface page = (AMWebview.PostMessageInterface) shadowOf(view).getJavascriptInterface("android");
        client.onPageStarted(view, "https://example.com/pay", null);
        // The message's own type field is replaced by onMessage, while other fields such as status
        // pass through unchanged.
        page.postMessage("{\"status\":\"paid\",\"type\":\"x\"}", "https://example.com");
        assertEquals("onMessage", lastEvent().getString("type"));
        assertEquals("paid", lastEvent().getString("status"));

        client.doUpdateVisitedHistory(view, "https://other.org/", false);
        // Counting the results proves the other.org message sent nothing at all, not even an
        // error.
        int sent = app.results.size();
        page.postMessage("{\"status\":\"paid\"}", "https://other.org");
        assertEquals(sent, app.results.size());
    }

    @Test
    public void closeRemovesTheWebView() throws Exception {
        assertTrue(exec("close", "[]"));
        assertEquals("close", lastEvent().getString("type"));
        // A null parent means the WebView was detached from its layout.
        assertNull(view.getParent());
    }

    @Test
    public void refreshReloadsThePageOrTheOpenedUrl() throws Exception {
        // A null argument reloads the current page by script, while true loads the opened URL
        // again.
        assertTrue(exec("refresh", "[null]"));
        assertEquals("javascript:window.location.reload( true )", shadowOf(view).getLastLoadedUrl());
        assertTrue(exec("refresh", "[true]"));
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        assertTrue(exec("showToast", "['Saved']"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertButtonsSendTheirType() throws Exception {
        String alert = "[{message:'Leave?',cancelBtnText:'Stay',doneBtnText:'Leave'}]";
        assertTrue(exec("showAlert", alert));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks as messages on the main looper, so the looper must be
        // idled before the event is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onAlertClick", lastEvent().getString("type"));
        assertEquals("done", lastEvent().getString("alertType"));

        assertTrue(exec("showAlert", alert));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", lastEvent().getString("alertType"));
    }

    @Test
    public void hideAndShowSetTheVisibility() throws Exception {
        assertTrue(exec("hide", "[]"));
        // hide sets INVISIBLE, which keeps the view's space in the layout, rather than GONE.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(exec("show", "[]"));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void goBackOnlyWithHistory() throws Exception {
        // goBack answers true even without history, but it calls WebView.goBack only when the view
        // can go back.
        assertTrue(exec("goBack", "[]"));
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(true);
        assertTrue(exec("goBack", "[]"));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void executeScriptRunsInTheWebView() throws Exception {
        assertTrue(exec("executeScript", "['document.title']"));
        // The script text is evaluated exactly as it was passed.
        assertEquals("document.title", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void unknownActionAnswersFalse() throws Exception {
        // The reload action is named refresh, so this name is unknown and execute returns false.
        assertFalse(exec("reload", "[]"));
    }
}
