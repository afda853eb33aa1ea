/*
 * Reads and writes string and boolean values by key in the app's default shared preferences, the
 * same store SharedPreference uses for its "ip" and "port" keys. Missing keys read as null or
 * false, and the setters commit before returning.
 */
package com.quamemex.driver.app.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor = null;

    public static String getSharedPref(Context context, String key) {
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // Reading a key stored as a boolean with getString throws ClassCastException, so each key
        // must keep a single type.
        return prefs.getString(key, null);

    }

    public static void setSharedPref(Context context, String key, String value) {
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean getSharedPrefBool(Context context, String key) {
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);

    }

    public static void setSharedPrefBool(Context context, String key, boolean value) {
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
