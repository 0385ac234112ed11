package com.solredex.phone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {
    /**
     * True when the device has a connected network. A null context counts as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, as in airplane mode.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Connected, not merely connecting.
        return info != null && info.isConnected();
    }
}
