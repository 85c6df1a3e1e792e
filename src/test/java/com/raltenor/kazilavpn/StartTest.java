/*
 * Covers what a launch does before any screen opens: it fetches the server list, logs in silently
 * with a stored account and updates the device, or makes no requests at all when the VPN is
 * already running. A failure at each step surfaces as a dialog with its own code.
 */
package com.raltenor.kazilavpn;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.raltenor.kazilavpn.activity.LoginActivity;
import com.raltenor.kazilavpn.activity.MainActivity;
import com.raltenor.kazilavpn.activity.SupportActivity;
import com.raltenor.kazilavpn.api.HttpApi;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void freshStartFetchesServersAndOpensLogin() {
        assertEquals(LoginActivity.class, host.launch().getClass());
        // A fresh fetch stores 5 servers and selects United States by default.
        assertEquals(5, AppData.getServers().size());
        assertEquals("United States", AppData.getSelectedServer().name);
    }

    private void storeAccount() {
        AppData.setUserId(7);
        AppData.setEmail("ann@example.org");
        AppData.setPassword("secret123");
    }

    @Test
    public void storedAccountLogsInSilentlyThenUpdatesTheDevice() {
        storeAccount();
        assertEquals(MainActivity.class, host.launch().getClass());
        // The stored account is logged in without showing a screen, and the answer fills AppData.
        assertEquals("email=ann%40example.org&password=secret123", body("/login"));
        assertEquals("Ann", AppData.getFirstName());

        // A failing device update, or a refused login, each lands on Login instead of Main.
        answers.put("/device", "500");
        assertEquals(LoginActivity.class, host.launch().getClass());
        answers.put("/device", success("", "null"));
        answers.put("/login", rejected("Invalid email or password."));
        assertEquals(LoginActivity.class, host.launch().getClass());
    }

    @Test
    public void serverListFailuresShowTheirSupportCodes() {
        answers.put("/servers", rejected("Service closed for maintenance"));
        host.launch();
        // Server-list codes: 2129 comes before a rejection's message, 2130 marks a server error,
        // and 2131 an unreachable host, with the internet advice.
        assertEquals("Error code 2129: Service closed for maintenance", dialog());
        answers.put("/servers", "500");
        host.launch();
        assertEquals("Error code 2130: Unable to login. Please contact customer support", dialog());
        // Names under .invalid never resolve, so the request fails without reaching any server.
        HttpApi.setBaseUrl("http://unknown-host.invalid/");
        host.launch();
        assertEquals("Error code 2131: Unable to login. Please check your internet connection then try again", dialog());
    }

    @Test
    public void supportDialogContactOpensSupportWithTheCode() {
        answers.put("/servers", "500");
        host.launch();
        // The dialog's neutral button opens support with the code as the subject and the message
        // as the body.
        SupportActivity support = (SupportActivity) host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Error code 2130", text(support, R.id.subject_edit));
        assertEquals("Unable to login. Please contact customer support", text(support, R.id.message_edit));
    }

    @Test
    public void runningVpnOpensMainAtOnceWithStoredData() {
        logIn();
        connect();
        // Counting requests before and after the relaunch shows nothing was fetched.
        int requestCount = requests.size();
        assertEquals(MainActivity.class, host.launch().getClass());
        assertEquals(requestCount, requests.size());
        assertEquals("Connected", text(host.top(), R.id.type_text));
    }
}
