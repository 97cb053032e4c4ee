// Replacement for the OpenVPN for Android library.
package de.blinkt.openvpn.core;

public class App {
    public static int connection_status;
    public static String device_id;
}
