/*
 * Asks the system ConnectivityManager, through the application context, for the active network,
 * and reports offline when there is none or it is not connected.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bririlin.appstudio.AppStudioCore;

/**
 * Tells whether the device has a connected network.
 */
public class OfflineHelper {
    public static boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) AppStudioCore.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }
}
