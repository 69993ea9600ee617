/*
 * Reads the active network from the system connectivity service and reports two flags to a
 * listener in one synchronous call. The flags say whether the active network is connected and
 * whether it carries the captive-portal capability, which means sign-in is needed before traffic
 * passes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, and whether a captive portal holds it.
 */
public class ConnectivityCheck {
    public interface ConnectivityDeterminedListener2 {
        public void onConnectionDetermined(boolean connected, boolean captured);
    }

    /**
     * The listener is called exactly once, on the calling thread, before this method returns.
     */
    public static void isConnected(Context ctx, ConnectivityDeterminedListener2 listener) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // connected is false when there is no active network. captured is false when no
        // capabilities come back, so both flags default to false.
        listener.onConnectionDetermined(info != null && info.isConnected(), capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
    }
}
