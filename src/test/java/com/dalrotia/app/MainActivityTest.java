/*
 * Starts the app and checks that the launch page loaded and that each service name resolves to its
 * plugin class, as registered in config.xml.
 */
package com.dalrotia.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensLaunchPageWithThePluginsOfConfigXml() {
        AppRun app = new AppRun();

        assertEquals("file:///android_asset/www/index.html", app.webView.getUrl());
        // The classes must match exactly, so a subclass would fail these checks.
        assertEquals(com.dalrotia.cordova.DeviceLocale.class, app.plugin("DeviceLocale").getClass());
        assertEquals(com.dalrotia.plugin.PreferencesPlugin.class, app.plugin("PreferencesPlugin").getClass());
        assertEquals(com.veldetra.plugins.AMWebview.class, app.plugin("AMWebview").getClass());
    }
}
