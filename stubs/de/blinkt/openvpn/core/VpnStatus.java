// Replacement for the OpenVPN for Android library: tells its listeners the VPN's state.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {
    private static final List<StateListener> listeners = new ArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static void addStateListener(StateListener listener) {
        // Unlike the library, this allows duplicates and does not replay the last state to a new
        // listener.
        listeners.add(listener);
    }

    static void updateState(String state, ConnectionStatus level) {
        for (StateListener listener : listeners) listener.updateState(state, state, 0, level);
    }

    static void setConnectedVPN(String uuid) {
        for (StateListener listener : listeners) listener.setConnectedVPN(uuid);
    }
}
