// Replacement for the OpenVPN for Android library: reads an OpenVPN config into a profile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    private final Map<String, String[]> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(BufferedReader reader) throws IOException, ConfigParseError {
        for (String line; (line = reader.readLine()) != null; ) {
            String[] args = line.trim().split("\\s+");
            if (args[0].matches("<\\w+>")) {
                String end = "</" + args[0].substring(1);
                // Inline blocks such as <ca> are skipped, unlike OpenVPN for Android, which keeps
                // their contents.
                do line = reader.readLine(); while (line != null && !line.trim().equals(end));
                if (line == null) throw new ConfigParseError("No " + end);
            } else if (!args[0].matches("[#;].*|")) {
                options.putIfAbsent(args[0], args);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote"), port = options.get("port");
        if (remote == null || remote.length < 2) throw new ConfigParseError("No remote");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        if (remote.length > 2) profile.mServerPort = remote[2];
        else if (port != null && port.length > 1) profile.mServerPort = port[1];
        return profile;
    }
}
