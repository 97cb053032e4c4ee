// Replacement for the OpenVPN for Android library: keeps the profiles, saved in the app's preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import de.blinkt.openvpn.VpnProfile;
import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    final Map<String, VpnProfile> profiles = new HashMap<>();

    public static ProfileManager getInstance(Context context) {
        // Ignores the context and never loads saved profiles, unlike the library, which reads them
        // from storage.
        return instance;
    }

    private static SharedPreferences.Editor edit(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit();
    }

    public void removeProfiles() {
        profiles.clear();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) if (name.equals(profile.mName)) return profile;
        return null;
    }

    public void saveProfileList(Context context) {
        edit(context).putStringSet("vpnlist", profiles.keySet()).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // Stores only the name, not the profile itself as the library does.
        edit(context).putString(profile.getUUID().toString(), profile.mName).apply();
    }

    static void setConnectedVpnProfile(Context context, String uuid) {
        edit(context).putString("lastConnectedProfile", uuid).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        setConnectedVpnProfile(context, null);
    }
}
