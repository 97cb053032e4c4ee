// Replacement for the OpenVPN for Android library.
package de.blinkt.openvpn.core;

import android.content.Context;
import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        context.startService(profile.prepareStartService(context));
    }
}
