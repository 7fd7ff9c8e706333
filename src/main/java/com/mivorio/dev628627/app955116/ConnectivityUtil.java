/*
 * Static check of network connectivity, through the application context stored by init.
 */
package com.mivorio.dev628627.app955116;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil
{
    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false before init.
     */
    public static boolean isOnline() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
