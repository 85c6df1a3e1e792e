// Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no registry here serves:
// finds the profile named by EXTRA_KEY and starts OpenVPNService with it. It asks for no VPN
// permission and opens no log window.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    /**
     * Never read here; the real LaunchVPN uses this flag to skip opening its log window.
     */
    public static final String EXTRA_HIDELOG = "de.blinkt.openvpn.showNoLogWindow";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (ProfileManager.get(this, uuid) == null) {
            VpnStatus.logInfo("No VPN profile " + uuid);
        } else {
            VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", ConnectionStatus.LEVEL_START);
            startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, uuid));
        }
        finish();
    }
}
