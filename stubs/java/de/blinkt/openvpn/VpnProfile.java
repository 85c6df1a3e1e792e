// Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no registry here serves:
// one VPN profile, as ConfigParser makes it and ProfileManager saves it.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public int mServerPort;
    public boolean mUseUdp;

    public UUID getUUID() {
        return mUuid;
    }
}
