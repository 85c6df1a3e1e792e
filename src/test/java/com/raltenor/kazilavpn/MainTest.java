/*
 * Exercises MainActivity after logIn(): the labels it shows for free and premium accounts,
 * connecting through the /credential request and the VPN library, disconnecting, and the side
 * menu's links. For a free user, a connect click first raises an upgrade dialog: its positive
 * button opens pricing, and its negative button goes on to the credential request. Server answers
 * are swapped into answers before a click, and outgoing intents are read from host.outside in the
 * order they were fired.
 */
package com.raltenor.kazilavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.raltenor.kazilavpn.activity.AccountActivity;
import com.raltenor.kazilavpn.activity.ConnectionLogActivity;
import com.raltenor.kazilavpn.activity.SupportActivity;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MainTest extends AppTestBase {
    @Test
    public void mainShowsServerPlanVersionAndState() {
        Activity main = logIn();
        assertEquals("United States", text(main, R.id.server_text));
        assertEquals("You are using the free version", text(main, R.id.purchase_text));
        assertEquals("Upgrade to Premium", text(main, R.id.purchase_button));
        assertEquals("Version 3.6 (38)", text(main, R.id.version_text));
        assertEquals("Disconnected", text(main, R.id.type_text));

        // Swap in the premium account and relaunch; the stored login runs again, so the plan
        // labels switch to the expiry date and an extension offer.
        answers.put("/login", success("", PREMIUM_ACCOUNT));
        main = host.launch();
        assertEquals("Expires on 31 Jan 2027", text(main, R.id.purchase_text));
        assertEquals("Extend subscription", text(main, R.id.purchase_button));
    }

    @Test
    public void freeUserConnectsThroughUpgradeDialogAdAndVpn() {
        logIn();
        Activity main = connect();
        // The stored email and password are sent form-encoded, with '@' as %40.
        assertEquals("email=ann%40example.org&password=secret123", body("/credential"));
        assertEquals("Connected", text(main, R.id.type_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.disconnect_button).getVisibility());
        // The username vpn7 from the credential answer appears in the VPN log, so the fetched
        // credentials reached the connection.
        assertTrue(VpnStatus.getLogLines().toString().contains("Connecting to 127.0.0.1:1191 (udp) as vpn7"));
    }

    @Test
    public void upgradeOpensThePurchasePageAndLogsTheEvent() {
        logIn();
        host.click(R.id.connect_button);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://vpnapp.example/#pricing", host.outside.get(0).getDataString());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertTrue(events.get(events.size() - 1).msg.startsWith("purchase_link Bundle[{"));
        // Choosing upgrade ends the flow before any credential request is sent.
        assertEquals(null, body("/credential"));
    }

    @Test
    public void premiumUserConnectsStraightAwayAndExpiredCountsAsSuccess() {
        answers.put("/login", success("", PREMIUM_ACCOUNT));
        Activity main = logIn();
        // A result of "expired" is handled like success: the credentials are stored and the
        // connection goes ahead.
        answers.put("/credential", "{\"result\":\"expired\",\"message\":\"\",\"data\":"
                + "{\"premium\":true,\"vpn_username\":\"vpn7\",\"vpn_password\":\"pw7\"}}");
        host.click(R.id.connect_button);
        assertEquals("Connected", text(main, R.id.type_text));
        assertEquals("vpn7", AppData.getVpnUsername());
    }

    @Test
    public void changedPremiumFlagRefreshesTheAccountWithoutConnecting() {
        Activity main = logIn();
        // The credential answer says premium while the stored account is free, so the app logs in
        // again and refreshes the server list instead of connecting; the two /servers requests are
        // the one at launch and that refresh.
        answers.put("/credential", success("", "{\"premium\":true,\"vpn_username\":\"vpn7\",\"vpn_password\":\"pw7\"}"));
        answers.put("/login", success("", PREMIUM_ACCOUNT));
        host.click(R.id.connect_button);
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Disconnected", text(main, R.id.type_text));
        assertEquals("Extend subscription", text(main, R.id.purchase_button));
        assertEquals(2, requests.stream().filter(request -> request.getPath().equals("/servers")).count());
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void credentialRejectionAndFailures() {
        logIn();
        // Codes checked here: a rejection shows the bare server message, a 500 on /credential
        // gives 2143, and a 500 on the follow-up login after a premium mismatch gives 2147.
        answers.put("/credential", rejected("Account suspended"));
        host.click(R.id.connect_button);
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Account suspended", dialog());
        answers.put("/credential", "500");
        host.click(R.id.connect_button);
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Error code 2143: Unable to connect VPN. Please contact customer support", dialog());
        answers.put("/credential", success("", "{\"premium\":true,\"vpn_username\":\"vpn7\",\"vpn_password\":\"pw7\"}"));
        answers.put("/login", "500");
        host.click(R.id.connect_button);
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Error code 2147: Unable to login. Please contact customer support", dialog());
    }

    @Test
    public void unparsableServerConfigEndsTheConnectWithASupportCode() {
        // A config the VPN library cannot parse ends the attempt as Disconnected, with code 2146.
        answers.put("/servers", success("", "[{\"id\":1,\"name\":\"United States\",\"country_code\":\"us\","
                + "\"premium\":false,\"status\":1,\"config_base64\":\"Y2xpZW50Cg==\"}]"));
        logIn();
        Activity main = connect();
        assertEquals("Disconnected", text(main, R.id.type_text));
        assertEquals("Error code 2146: Unable to connect VPN. Please contact customer support", dialog());
    }

    @Test
    public void disconnectStopsTheVpnThroughTheService() {
        logIn();
        Activity main = connect();
        host.click(R.id.disconnect_button);
        assertEquals("Disconnected", text(main, R.id.type_text));
        // isVPNActive being false shows the service really stopped, not just that the label
        // changed.
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void sideMenuTogglesAndItsEntriesOpenTheirPages() {
        Activity main = logIn();
        // The menu starts hidden, and each menu_button click toggles it.
        assertFalse(main.findViewById(R.id.account_button).isShown());
        host.click(R.id.menu_button);
        assertTrue(main.findViewById(R.id.account_button).isShown());
        host.click(R.id.menu_button);
        assertFalse(main.findViewById(R.id.account_button).isShown());

        host.click(R.id.rate_button);
        assertEquals("market://details?id=com.raltenor.kazilavpn", host.outside.get(0).getDataString());
        shadowOf(main.getPackageManager()).setInstallSourceInfo("com.raltenor.kazilavpn", "com.amazon.venezia", "com.amazon.venezia");
        host.click(R.id.rate_button);
        assertEquals("amzn://apps/android?p=com.raltenor.kazilavpn", host.outside.remove(1).getDataString());
        host.click(R.id.share_button);
        // Share goes through a chooser, so the text sits in the intent held under EXTRA_INTENT.
        Intent share = host.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("This is an awesome VPN app!"));
        host.click(R.id.live_chat_button);
        assertEquals("https://vpnapp.example/#livechat", host.outside.get(2).getDataString());
        host.click(R.id.purchase_button);
        assertEquals("https://vpnapp.example/#pricing", host.outside.get(3).getDataString());

        assertEquals(AccountActivity.class, host.click(R.id.account_button).getClass());
        host.click(R.id.back_button);
        assertEquals(ConnectionLogActivity.class, host.click(R.id.connection_log_button).getClass());
        host.click(R.id.back_button);
        Activity support = host.click(R.id.contact_button);
        assertEquals(SupportActivity.class, support.getClass());
        // The support message opens prefilled and includes an "Android: " line.
        assertTrue(text(support, R.id.message_edit).contains("Android: "));
    }
}
