// Replacement for the OpenVPN for Android library.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import java.util.UUID;

/**
 * Each profile gets a random UUID, passed in its service-start intent.
 */
public class VpnProfile {
    public String mName, mUsername, mPassword, mServerName, mServerPort = "1194";
    public boolean mAllowedAppsVpnAreDisallowed;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }

    public Intent prepareStartService(Context context) {
        String prefix = context.getPackageName();
        return new Intent("android.net.VpnService").setPackage(prefix).putExtra(prefix + ".profileUUID", mUuid.toString());
    }
}
