/*
 * Overrides the OpenVPN service's stopVPN to read and reset a one-shot static flag; while the flag
 * is set, replaceConnection is forced to false, so that stop is reported.
 */
package host.exp.exponent.modules.openvpn;

import de.blinkt.openvpn.core.OpenVPNService;

public class EasyOpenVPNService extends OpenVPNService {
    /** Set before a stop the user asked for: that stop is reported, not resumed. */
    public static boolean abortConnectionVPN = false;

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        boolean byUser = abortConnectionVPN;
        // Cleared before the call, so the flag governs one stop only.
        abortConnectionVPN = false;
        return super.stopVPN(replaceConnection && !byUser);
    }
}
