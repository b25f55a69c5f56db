/*
 * Decides whether a network is usable by walking the device's network interfaces instead of asking
 * Android's connectivity service.
 */
package com.taldatec.AlfarizkiDev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /** Whether a network interface other than loopback is up now. */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, which is
            // read as unavailable.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        return false;
    }
}
