/*
 * Holds a network status flag in memory only; it starts false and is lost when the process ends.
 */
package com.quamemex.driver.app.common;

public class PreferenceManager {

    public static boolean NetworkStatus     = false;


    public static boolean isNetworkStatus() {
        return NetworkStatus;
    }

    public static void setNetworkStatus(boolean networkStatus) {
        NetworkStatus = networkStatus;
    }

}
