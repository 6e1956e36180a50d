/*
 * Two static device queries: whether a connected network exists, and the first non-loopback IP
 * address of the family asked for.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {

    /**
     * @return true when the device has a connected network
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and that also counts
        // as offline.
        return info != null && info.isConnected();
    }

    /**
     * The first non-loopback address of the device's interfaces, IPv4 or IPv6 as asked; "" when
     * there is none.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are scanned in the order the system lists them, and
            // the first match is returned.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4) {
                        if (isIPv4) {
                            return host;
                        }
                    } else if (!isIPv4) {
                        // drops the zone suffix, e.g. "%wlan0"
                        int zone = host.indexOf('%');
                        // Example: "fe80::a1b2%wlan0" becomes "FE80::A1B2"; Locale.US keeps the
                        // upper-casing the same whatever the device locale.
                        return zone < 0 ? host.toUpperCase(Locale.US) : host.substring(0, zone).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces falls through to the empty-string result.
            e.printStackTrace();
        }
        return "";
    }
}
