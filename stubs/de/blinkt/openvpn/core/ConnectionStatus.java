// Replacement for the OpenVPN for Android library.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    /**
     * Only two of the library's many levels.
     */
    LEVEL_CONNECTED, LEVEL_NOTCONNECTED
}
