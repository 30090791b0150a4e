/*
 * Caches the system ConnectivityManager and reports whether an active network is connected. init
 * must run after MySettings.init and before isNetworkAvailable, which otherwise dereferences null.
 */
package com.obnodor.online.obnodor24.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyNetworkManager {
    private static ConnectivityManager connectivityManager;

    public static void init() {
        connectivityManager = (ConnectivityManager) MySettings.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
