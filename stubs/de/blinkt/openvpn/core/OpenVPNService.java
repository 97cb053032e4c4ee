// Stand-in for the VPN engine (the device's tunnel): reports a started profile connected; its binder stops it.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent.getStringExtra(getPackageName() + ".profileUUID");
        if (!ProfileManager.getInstance(this).profiles.containsKey(uuid)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        ProfileManager.setConnectedVpnProfile(this, uuid);
        VpnStatus.setConnectedVPN(uuid);
        // No OpenVPN process is started; the library connects asynchronously, after such a process
        // runs.
        VpnStatus.updateState("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return !START_SERVICE.equals(intent.getAction()) ? super.onBind(intent) : new IOpenVPNServiceInternal.Stub() {
            public boolean stopVPN(boolean replaceConnection) {
                return OpenVPNService.this.stopVPN(replaceConnection);
            }
        };
    }

    /** Ends the tunnel; a stop that only makes way for another connection is not reported. */
    public boolean stopVPN(boolean replaceConnection) {
        if (!replaceConnection) VpnStatus.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }
}
