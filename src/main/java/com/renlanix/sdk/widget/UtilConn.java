package com.renlanix.sdk.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class UtilConn {
    private static final String NO_NETWORK = "none";

    static boolean hasConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only a connected active network counts; a network that is still connecting gives false.
        return info != null && info.isConnected();
    }

    static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // "none" when no network is active; otherwise the platform's type name, such as WIFI.
        return info != null ? info.getTypeName() : NO_NETWORK;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
