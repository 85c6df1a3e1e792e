// Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no registry here serves:
// reads an OpenVPN client config (directives one a line, inline <tag> blocks) and makes a profile
// of its first remote, with the port and protocol given there or by port and proto.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                while (!("</" + tag + ">").equals(line = lines.readLine())) {
                    if (line == null) {
                        throw new ConfigParseError("No closing </" + tag + "> in the config");
                    }
                    content.append(line).append('\n');
                }
                add(Arrays.asList(tag, content.toString()));
            } else {
                add(Arrays.asList(line.split("\\s+")));
            }
        }
    }

    private void add(List<String> directive) {
        options.computeIfAbsent(directive.get(0), name -> new ArrayList<>()).add(directive);
    }

    private String argument(List<String> directive, int index, String option, String fallback) {
        if (directive.size() > index) {
            return directive.get(index);
        }
        List<List<String>> given = options.get(option);
        return given != null && given.get(0).size() > 1 ? given.get(0).get(1) : fallback;
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).size() < 2) {
            throw new ConfigParseError("No remote host in the config");
        }
        List<String> remote = remotes.get(0);
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        String port = argument(remote, 2, "port", "1194");
        try {
            profile.mServerPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Invalid port " + port);
        }
        String proto = argument(remote, 3, "proto", "udp");
        if (!proto.startsWith("udp") && !proto.startsWith("tcp")) {
            throw new ConfigParseError("Unknown protocol " + proto);
        }
        profile.mUseUdp = proto.startsWith("udp");
        return profile;
    }
}
