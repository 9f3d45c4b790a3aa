/*
 * Runs the DeviceLocale plugin's actions under device locales set by Robolectric qualifiers and
 * checks what each action sends. The class default is en-rUS, and a method-level Config overrides
 * it. JUnit makes a new instance per test, so each test starts its own activity.
 */
package com.dalrotia.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrotia.app.AppRun;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DeviceLocaleTest {

    private final AppRun app = new AppRun();

    private PluginResult call(String action) throws Exception {
        // execute must accept the action, and the answer is whatever result was sent last.
        assertTrue(app.exec("DeviceLocale", action, "[]"));
        return app.last();
    }

    @Test
    public void getDeviceLocaleSendsTheLocale() throws Exception {
        assertEquals("en_US", call("getDeviceLocale").getStrMessage());
    }

    @Test
    public void getDeviceCountryCodeSendsTheRegion() throws Exception {
        assertEquals("US", call("getDeviceCountryCode").getStrMessage());
    }

    @Test
    @Config(qualifiers = "en")
    public void withoutRegionCountryAndCurrencyAreErrorsAndDetailsStillCome() throws Exception {
        // With a language but no region, the two region-dependent actions send ERROR with fixed
        // texts. The details action still succeeds, leaving out currencyCode and reporting
        // usesMetricSystem as true.
        PluginResult country = call("getDeviceCountryCode");
        // getStatus returns an int, so statuses are compared by their ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), country.getStatus());
        assertEquals("Country code not found", country.getStrMessage());
        PluginResult currency = call("getDeviceCurrencyCode");
        assertEquals(PluginResult.Status.ERROR.ordinal(), currency.getStatus());
        assertEquals("Currency code not found", currency.getStrMessage());
        JSONObject details = new JSONObject(call("getDeviceLocaleDetails").getMessage());
        assertEquals("en", details.getString("languageCode"));
        assertFalse(details.has("currencyCode"));
        assertTrue(details.getBoolean("usesMetricSystem"));
    }

    @Test
    public void getDeviceCurrencyCodeSendsTheCurrency() throws Exception {
        assertEquals("USD", call("getDeviceCurrencyCode").getStrMessage());
    }

    @Test
    public void getDeviceLocaleDetailsSendsAllFields() throws Exception {
        JSONObject details = new JSONObject(call("getDeviceLocaleDetails").getMessage());
        assertEquals("en", details.getString("languageCode"));
        assertEquals("US", details.getString("countryCode"));
        assertEquals("USD", details.getString("currencyCode"));
        assertEquals("$", details.getString("currencySymbol"));
        // Under en-rUS the details report a non-metric system, while de-rDE below reports metric.
        assertFalse(details.getBoolean("usesMetricSystem"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void metricCountryUsesMetricSystem() throws Exception {
        JSONObject details = new JSONObject(call("getDeviceLocaleDetails").getMessage());
        assertEquals("EUR", details.getString("currencyCode"));
        assertTrue(details.getBoolean("usesMetricSystem"));
    }

    @Test
    public void unknownActionAnswersFalse() throws Exception {
        // An action the plugin doesn't know makes execute return false, and no result is checked.
        assertFalse(app.exec("DeviceLocale", "getDeviceTimeZone", "[]"));
    }
}
