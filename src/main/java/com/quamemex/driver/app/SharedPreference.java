/*
 * Saves and reads the server address and port as strings under the keys "ip" and "port" in the
 * app's default shared preferences. Each method fetches the preferences from the given context
 * afresh, so the static fields keep nothing that a later call relies on.
 */
package com.quamemex.driver.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreference {

    static SharedPreferences sharedPreferences;
    static SharedPreferences.Editor editor;

    public static void setIpAddress(Context context, String value){

        sharedPreferences           = PreferenceManager.getDefaultSharedPreferences(context);
        editor                      = sharedPreferences.edit();

        editor.putString("ip",value);
        // commit writes to storage before it returns; its success flag is ignored.
        editor.commit();
    }

    public static String getIpAddress(Context context){

        sharedPreferences           = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null until setIpAddress has stored a value; getIpPort behaves the same for the
        // port.
        return sharedPreferences.getString("ip",null);
    }

    public static void setIpPort(Context context, String value){

        sharedPreferences           = PreferenceManager.getDefaultSharedPreferences(context);
        editor                      = sharedPreferences.edit();

        editor.putString("port",value);
        editor.commit();
    }

    public static String getIpPort(Context context){

        sharedPreferences           = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("port",null);
    }
}
