/*
 * Stores and reads typed values in the app's default shared preferences through
 * ObscuredSharedPreferences, whose key material comes from a salt kept by DatabaseHandler. execute
 * routes the get, set and reset actions. get and set each wrap the preferences, load the salt and
 * pass it to generateKeyBytes before touching any value. set creates and stores a salt when none
 * exists, get answers with empty strings in that case, and reset removes the salt row while
 * leaving the stored preferences in place.
 */
package com.dalrotia.plugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences Plugin for Cordova/PhoneGap
 */
public class PreferencesPlugin extends CordovaPlugin {

    public static final String GET = "get";
    public static final String SET = "set";
    public static final String RESET = "reset";
    /**
     * Type names are compared after the request's type is lowercased, so INT and int both match,
     * while action names are compared exactly.
     */
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_FLOAT = "float";
    public static final String TYPE_INT = "int";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_STRING = "string";
    /**
     * Reassigned from DatabaseHandler.getInstance at the start of each handler, so it always
     * refers to the shared singleton.
     */
    public DatabaseHandler db;

    public Activity me = null;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            if (RESET.equals(action)) {
                reset(args, callbackContext);
            } else if (GET.equals(action)) {
                get(args, callbackContext);
            } else if (SET.equals(action)) {
                set(args, callbackContext);
            } else {
                // An unknown action gets both an error callback and a false return.
                callbackContext.error("Invalid action");
                return false;
            }
            return true;
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            // Any exception that escapes a handler, such as a non-JSON failure in set, is reported
            // through the callback with its message, and false is returned.
            callbackContext.error(e.getMessage());
        }
        return false;
    }

    /**
     * Get Shared Preference
     *
     * @param args            The preferences to read, each a JSON object with a name and a type
     * @param callbackContext The context used to return the values
     */
    private void get(JSONArray args, CallbackContext callbackContext) {

        Activity me = this.cordova.getActivity();
        db = DatabaseHandler.getInstance(me);

        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(me);
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(me, pref);

            JSONArray result = new JSONArray();
            Salt s = null;
            try {
                // getSalt throws when no salt row exists, leaving s null; if it ever returns null,
                // s.getValue() below throws instead, so both cases reach the catch with s null.
                s = db.getSalt();
                int len = args.length();
                System.out.println("Length:" + len);
                System.out.println(s.getValue().getBytes());
                // generateKeyBytes is called with the stored salt before any value is read, the
                // same order set follows before writing, so both use the salt from the same row.
                prefs.generateKeyBytes(s);

                for (int i = 0; i < len; i++) {
                    // Each element may be a JSON object or a string holding one: optString turns
                    // either into text that is parsed again, and an element that is not valid JSON
                    // object text throws here.
                    JSONObject arg_object = new JSONObject(args.optString(i));
                    String name = arg_object.optString("name", "");
                    String type = arg_object.optString("type", TYPE_STRING).toLowerCase();
                    System.out.println(name + type);
                    // optString yields the text null when a field holds JSON null, hence the
                    // checks against both the empty string and null. Skipped entries add nothing,
                    // so result can be shorter than args, and its positions then no longer match
                    // the request.
                    if (!"".equals(name) && !"null".equals(name)) {
                        if (!"null".equals(type)) {
                            // At most one branch matches, and an unknown type such as double adds
                            // nothing. Missing keys read as false, -1.0, -1, -1 or the empty
                            // string. For example, a request for a as int and b as double yields
                            // one element: a's int, or -1.
                            if (type.equals(TYPE_BOOLEAN)) {
                                result.put(prefs.getBoolean(name, false));
                            }
                            if (type.equals(TYPE_FLOAT)) {
                                result.put(prefs.getFloat(name, -1.0f));
                            }
                            if (type.equals(TYPE_INT)) {
                                result.put(prefs.getInt(name, -1));
                            }
                            if (type.equals(TYPE_LONG)) {
                                result.put(prefs.getLong(name, -1));
                            }
                            if (type.equals(TYPE_STRING)) {
                                result.put(prefs.getString(name, ""));
                            }
                        }
                    }
                }

            } catch(Exception e){
                if (s != null) {
                    // The salt exists, so a stored value could not be read: report it.
                    callbackContext.error(e.getMessage());
                    return;
                }
                // No salt stored yet: answer every valid request with an empty value
                int len = args.length();

                for (int i = 0; i < len; i++) {
                    // A malformed element throws JSONException here, which the outer handler
                    // catches and reports as an error.
                    JSONObject arg_object = new JSONObject(args.optString(i));
                    String name = arg_object.optString("name", "");
                    String type = arg_object.optString("type", TYPE_STRING).toLowerCase();
                    System.out.println(name + type);
                    JSONObject arg_object2 = new JSONObject(args.optString(i));
                    name = arg_object2.optString("name", "");
                    type = arg_object2.optString("type", TYPE_STRING).toLowerCase();
                    System.out.println(name + type);
                    if (!"".equals(name) && !"null".equals(name)) {
                        if (!"null".equals(type)) {
                            // result is still empty at this point, because s is null only when the
                            // failure happened before the first put.
                            result.put("");
                        }
                    }
                }
                System.out.println("New login: " + e.getMessage());

            }


            callbackContext.success(result);

        } catch (JSONException e) {

            System.err.println("Locale: " + e.getMessage());

            callbackContext.error(e.getMessage());

        }

    }

    /**
     * Set Shared Preference
     *
     * @param args            The preferences to store, each a JSON object with a name, a type and a value
     * @param callbackContext The context used to report the result
     */
    private void set(JSONArray args, CallbackContext callbackContext) {

        Activity me = this.cordova.getActivity();

        try {

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(me);
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(me, pref);
            db = DatabaseHandler.getInstance(me);
            Salt s;
            try {
                s = db.getSalt();
            }catch(Exception e){
                // With no salt row yet, a new salt is generated and stored, so the first set fixes
                // the salt that later get and set calls reuse.
                s = prefs.generateSalt();
                db.addSalt(s);
                System.out.println("New login: " + e.getMessage());
            }
            prefs.generateKeyBytes(s);
            SharedPreferences.Editor editor = prefs.edit();

            int len = args.length();
            System.out.println("Length:"+len);
            for (int i = 0; i < len; i++) {
                // An element that is not JSON object text throws JSONException, which skips
                // commit, so no value from this call is saved.
                JSONObject arg_object = new JSONObject(args.optString(i, ""));
                String name = arg_object.optString("name", "");
                String type = arg_object.optString("type", TYPE_STRING).toLowerCase();
                if (!"".equals(name) && !"null".equals(name)) {
                    if (!"null".equals(type)) {
                        if (type.equals(TYPE_BOOLEAN)) {
                            // Missing values store the defaults false, -1, -1 or the empty string.
                            boolean value = arg_object.optBoolean("value", false);
                            editor.putBoolean(name, value);
                        }
                        if (type.equals(TYPE_FLOAT)) {
                            // The value is read as a double and narrowed to float; a missing or
                            // non-numeric value stores -1.0.
                            editor.putFloat(name, (float) arg_object.optDouble("value", -1.0));
                        }
                        if (type.equals(TYPE_INT)) {
                            int value = arg_object.optInt("value", -1);
                            editor.putInt(name, value);
                        }
                        if (type.equals(TYPE_LONG)) {
                            long value = arg_object.optLong("value", -1);
                            editor.putLong(name, value);
                        }
                        if (type.equals(TYPE_STRING)) {
                            String value = arg_object.optString("value", "");
                            editor.putString(name, value);
                        }
                    }
                }
            }
            // commit writes all edits of this call at once and synchronously, after the whole
            // array has been read.
            editor.commit();

            callbackContext.success();

        } catch (JSONException e) {

            System.err.println("Locale: " + e.getMessage());

            callbackContext.error(e.getMessage());

        }

    }

    private void reset(JSONArray args, CallbackContext callbackContext) {
        Activity me = this.cordova.getActivity();
        db = DatabaseHandler.getInstance(me);
        try {
            // This succeeds even when no salt row exists, since deleting a missing row does not
            // throw.
            db.deleteSalt();
            callbackContext.success();
        } catch (Exception e) {
            System.out.println("Unable to delete salt: " + e.getMessage());
            callbackContext.error("Error : ");
        }
    }

}
