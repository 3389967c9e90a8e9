/*
 * Answers connectivity questions from the active network's NetworkInfo, which is fetched fresh
 * from the system ConnectivityManager on every call, so no state is kept between calls. When the
 * manager or the active network is missing, every check returns false.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's active network, as the audio cache needs it.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager is treated like having no network, so callers need no null check.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return true if a network is connected
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * @return true if the connected network is Wi-Fi
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true if a network is connected on which a download may start,
     * a mobile network included unless it is roaming
     */
    public static boolean canDownloadOnMobile() {
        // The network type is not checked, so a connected Wi-Fi network passes too; only a roaming
        // connection is refused.
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && !info.isRoaming();
    }
}
