/*
 * Entry activity: the base class's onCreate runs first, and then the page at launchUrl is loaded
 * into the web view.
 */
package com.dalrotia.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The start: opens the launch url of config.xml in Cordova's web view.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
