// Stand-in for the OpenVPN for Android library's OpenVPNService, which no registry here serves. A
// tunnel needs a device these machines lack, so it opens none: for the profile it is started with
// it logs where it would connect and reports the connecting states up to CONNECTED, and stopVPN
// reports NOPROCESS.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (profile == null) {
            // A start that names no profile (as with START_SERVICE) only starts the service.
            return START_NOT_STICKY;
        }
        VpnStatus.logInfo(String.format("Connecting to %s:%d (%s) as %s", profile.mServerName, profile.mServerPort,
                profile.mUseUdp ? "udp" : "tcp", profile.mUsername));
        VpnStatus.updateStateString("WAIT", "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        VpnStatus.updateStateString("AUTH", "", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        VpnStatus.updateStateString("GET_CONFIG", "", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        VpnStatus.updateStateString("ASSIGN_IP", "", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        VpnStatus.updateStateString("ADD_ROUTES", "", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        VpnStatus.updateStateString("CONNECTED", profile.mName, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }
}
