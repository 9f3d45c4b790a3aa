/*
 * Answers Cordova calls about the device's locale: execute maps four action names to handlers, and
 * each handler reads the locale from the activity's current resource configuration and passes a
 * string or a JSON object to the callback's success, or an error message. Nothing is cached, so
 * each call sees the configuration in force at that moment. Both currency lookups go through
 * currencyOf, which turns an unsupported country into null instead of an exception.
 */
package com.dalrotia.cordova;

import java.util.Currency;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLocale extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;

        if (action.equals("getDeviceLocale")) {
            getPhoneLocale(callbackContext);
        } else if (action.equals("getDeviceCountryCode")) {
            getDeviceCountryCode(callbackContext);
        } else if (action.equals("getDeviceCurrencyCode")) {
            getDeviceCurrencyCode(callbackContext);
        } else if (action.equals("getDeviceLocaleDetails")) {
            getDeviceLocaleDetails(callbackContext);
        } else {
            // Returning false for an unrecognised action lets Cordova report the action as
            // invalid; the callback itself is not called in that case.
            ret = false;
        }

        return ret;
    }

    private void getPhoneLocale(CallbackContext callbackContext) {
        Locale myLocale = this.cordova.getActivity().getResources().getConfiguration().locale;
        // toString joins language and country with an underscore, as in en_US, or gives just en
        // when there is no country; it is empty only for a locale with neither part.
        String locale=myLocale.toString();

        if(locale!=null && locale.length()>0){
            callbackContext.success(locale);
        }else{
            callbackContext.error("Locale not found");
        }

	}

    private void getDeviceCountryCode(CallbackContext callbackContext) {
        Locale myLocale = this.cordova.getActivity().getResources().getConfiguration().locale;
        // getCountry gives a region code such as US, or an empty string when the locale has no
        // region, as for a plain fr locale, and that case is reported as an error.
        String countryCode=myLocale.getCountry();

        if(countryCode!=null && countryCode.length()>0){
            callbackContext.success(countryCode);
        }else{
            callbackContext.error("Country code not found");
        }
    }

    private void getDeviceCurrencyCode(CallbackContext callbackContext) {
        Locale myLocale = this.cordova.getActivity().getResources().getConfiguration().locale;
        Currency currentCurrency = currencyOf(myLocale);
        String currencyCode=currentCurrency != null ? currentCurrency.getCurrencyCode() : null;

        // A missing currency (null) and an empty code both take the error branch.
        if(currencyCode!=null && currencyCode.length()>0){
            callbackContext.success(currencyCode);
        }else{
            callbackContext.error("Currency code not found");
        }
    }

    /**
     * The currency of the locale's country, or null when the locale has no supported country code
     * (Currency.getInstance throws) or the country has no currency.
     */
    private static Currency currencyOf(Locale locale) {
        try {
            return Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void getDeviceLocaleDetails(CallbackContext callbackContext){
        Locale myLocale = this.cordova.getActivity().getResources().getConfiguration().locale;
        // Without a currency for the locale's country, the two currency keys are left out.
        Currency currentCurrency = currencyOf(myLocale);
        String languageCode = myLocale.getLanguage();
        String countryCode = myLocale.getCountry();
        String currencyCode = currentCurrency != null ? currentCurrency.getCurrencyCode() : null;
        String currencySymbol = currentCurrency != null ? currentCurrency.getSymbol() : null;
        boolean metricSystem = true;
        // Only the country codes US, LR and MM, compared case-insensitively, count as non-metric:
        // en_US gives false, fr_FR gives true, and a locale with no country has an empty code and
        // so gives true.
        if(countryCode.equalsIgnoreCase("US") || countryCode.equalsIgnoreCase("LR") || countryCode.equalsIgnoreCase("MM")){
            metricSystem = false;
        }

        JSONObject deviceLocaleDetails = null;

        try {
            deviceLocaleDetails = new JSONObject();
            deviceLocaleDetails.put("languageCode", languageCode);
            deviceLocaleDetails.put("countryCode", countryCode);
            deviceLocaleDetails.put("currencyCode", currencyCode);
            deviceLocaleDetails.put("currencySymbol", currencySymbol);
            deviceLocaleDetails.put("usesMetricSystem", metricSystem);
            // org.json's put removes the key when the value is null, so these three keys never
            // appear in the object passed to success.
            deviceLocaleDetails.put("measurementSystem", null);
            deviceLocaleDetails.put("decimalSeparator", null);
            deviceLocaleDetails.put("groupingSeparator", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(deviceLocaleDetails != null){
            callbackContext.success(deviceLocaleDetails);
        }
        else{
            callbackContext.error("Device Locale details could not be fetched");
        }
    }
}
