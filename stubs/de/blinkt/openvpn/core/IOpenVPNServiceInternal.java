// Replacement for the OpenVPN for Android library: the VPN service's binder.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // A plain cast, so only an in-process binder works, unlike AIDL's asInterface.
            return (IOpenVPNServiceInternal) binder;
        }
    }
}
