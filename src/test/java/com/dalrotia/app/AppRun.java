/*
 * Test harness that builds and sets up one MainActivity per instance and takes the Cordova web
 * view from it. It calls plugins directly with a callback that appends every result to results, in
 * order, instead of sending it to the page. Fields initialise top to bottom, so the activity
 * exists before the web view is looked up.
 */
package com.dalrotia.app;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * Starts MainActivity, takes plugins from its PluginManager by service name and records the results
 * that they send where the page's JavaScript would receive them.
 */
public class AppRun {

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final CordovaWebView webView =
            ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    public final List<PluginResult> results = new ArrayList<>();
    /**
     * Every plugin and every call share this one callback, so results mixes all of their answers.
     */
    public final CallbackContext callback = new CallbackContext("test", webView) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    };

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** As cordova.exec(ok, fail, service, action, args) calls it; false: an invalid action. */
    public boolean exec(String service, String action, String rawArgs) throws JSONException {
        return plugin(service).execute(action, rawArgs, callback);
    }

    public PluginResult last() {
        // Throws IndexOutOfBoundsException when nothing has been sent yet.
        return results.get(results.size() - 1);
    }
}
