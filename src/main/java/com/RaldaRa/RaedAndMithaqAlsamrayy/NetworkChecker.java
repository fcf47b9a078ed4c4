/*
 * Answers connectivity questions from static state that init() sets once.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. init() must have been given a Context.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // The application context is kept, so no activity or service stays referenced by this
        // static field.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        // Before init() it answers false rather than failing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
