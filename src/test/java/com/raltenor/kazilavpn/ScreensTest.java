/*
 * Exercises the server list, account, connection log and support screens through their views and
 * host clicks, reading list rows by building each adapter view afresh. Server order and locks
 * depend on the plan. Logout, the log copy and the support form each check what they leave behind
 * in AppData, the VPN state, the clipboard or the request bodies.
 */
package com.raltenor.kazilavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenor.kazilavpn.activity.LoginActivity;
import com.raltenor.kazilavpn.activity.MainActivity;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;

/** The screens opened from Main: servers, account, connection log, support. */
public class ScreensTest extends AppTestBase {
    /**
     * Builds each adapter row anew and returns the first whose name_text equals name, or null if
     * none does; calling findViewById on that null then fails the test with a
     * NullPointerException.
     */
    private View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name_text)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Joins every row's name with a trailing ';', as in "A;B;", so a single string assertion
     * checks both content and order.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_text)).getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void serversListFreeFirstLockPremiumAndStoreThePick() {
        logIn();
        ListView list = host.click(R.id.server_button).findViewById(R.id.server_list);
        // A free user sees the free servers first; the premium test below shows the servers' own
        // order.
        assertEquals("United States;Germany;United Kingdom;Japan;", names(list));
        assertTrue(((CheckBox) row(list, "United States").findViewById(R.id.option)).isChecked());
        assertTrue(((ImageView) row(list, "United States").findViewById(R.id.img_flag)).getDrawable() != null);
        View locked = row(list, "Japan");
        assertEquals(View.VISIBLE, locked.findViewById(R.id.img_lock).getVisibility());
        // Tapping a locked row raises an upgrade dialog; its positive button opens pricing and the
        // selection stays as it was.
        locked.findViewById(R.id.layout_container).performClick();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://vpnservice.example/#pricing", host.outside.get(0).getDataString());
        assertEquals("United States", AppData.getSelectedServer().name);

        row(list, "Germany").findViewById(R.id.layout_container).performClick();
        // Picking an unlocked server stores it and returns to Main, which shows its name.
        Activity main = host.run();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("Germany", AppData.getSelectedServer().name);
        assertEquals("Germany", text(main, R.id.server_text));
    }

    @Test
    public void premiumUserSeesServersInServerOrderWithoutLocks() {
        answers.put("/login", success("", PREMIUM_ACCOUNT));
        logIn();
        ListView list = host.click(R.id.server_button).findViewById(R.id.server_list);
        // Premium users get the servers' own order with no locks.
        assertEquals("United Kingdom;United States;Japan;Germany;", names(list));
        assertEquals(View.GONE, row(list, "Japan").findViewById(R.id.img_lock).getVisibility());
    }

    @Test
    public void accountShowsTheStoredAccountAndLogoutClearsIt() throws InterruptedException {
        logIn();
        // Connecting first means logout has a running VPN and Main's connection timer to stop.
        connect();
        host.click(R.id.account_button);
        Activity account = host.top();
        assertEquals("Ann Lee", text(account, R.id.name_text));
        assertEquals("ann@example.org", text(account, R.id.email_text));
        assertEquals("Free", text(account, R.id.type_text));
        assertEquals("N/A", text(account, R.id.product_text));
        assertEquals("N/A", text(account, R.id.expires_text));

        // Logout clears the stored id, the VPN username and the email field, and stops the VPN.
        Activity login = host.click(R.id.logout_button);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(0, AppData.getUserId());
        assertNull(AppData.getVpnUsername());
        assertEquals("", text(login, R.id.email_edit));
        assertFalse(VpnStatus.isVPNActive());
        // Main is gone, and its connected timer with it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                // java.util.Timer names its threads "Timer-n"; each one gets up to 1000 ms to end
                // before it must be dead.
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void premiumAccountShowsProductAndExpiry() {
        answers.put("/login", success("", PREMIUM_ACCOUNT));
        logIn();
        Activity account = host.click(R.id.account_button);
        assertEquals("Premium", text(account, R.id.type_text));
        assertEquals("Premium Yearly", text(account, R.id.product_text));
        assertEquals("31 Jan 2027", text(account, R.id.expires_text));
    }

    @Test
    public void connectionLogShowsTheVpnLogAndCopiesIt() {
        logIn();
        connect();
        // Connecting and then disconnecting puts both the CONNECTED and NOPROCESS states into the
        // log.
        host.click(R.id.disconnect_button);
        Activity log = host.click(R.id.connection_log_button);
        String text = text(log, R.id.log_text);
        assertTrue(text.contains("Connecting to 127.0.0.1:1191 (udp) as vpn7"));
        assertTrue(text.contains("CONNECTED"));
        assertTrue(text.contains("NOPROCESS"));
        assertEquals(View.GONE, log.findViewById(R.id.progressbar).getVisibility());
        host.click(R.id.copy_button);
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the whole log text, unchanged, on the clipboard as the first item of the
        // primary clip.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void supportSendsATicketForAnAccount() {
        logIn();
        Activity support = host.click(R.id.contact_button);
        host.click(R.id.send_button);
        assertEquals("Please enter a subject.", dialog());
        type(R.id.subject_edit, "Slow");
        // The message is cleared because the support screen opens with it prefilled.
        type(R.id.message_edit, "");
        host.click(R.id.send_button);
        assertEquals("Please enter a message.", dialog());
        type(R.id.message_edit, "Too slow");

        // For tickets a rejection gets code 2161 prefixed, unlike Login's bare message, and a 500
        // gives 2162.
        answers.put("/ticket", rejected("Unknown user."));
        host.click(R.id.send_button);
        assertEquals("Error code 2161: Unknown user.", dialog());
        answers.put("/ticket", "500");
        host.click(R.id.send_button);
        assertEquals("Error code 2162: Unable to send ticket. Please contact customer support", dialog());
        answers.put("/ticket", success("Ticket #1 received.", "null"));
        host.click(R.id.send_button);
        // department=1 and user_id=7 are sent with the form; the space in the message is encoded
        // as %20, not '+'.
        assertEquals("department=1&user_id=7&subject=Slow&message=Too%20slow", body("/ticket"));
        // A fixed success text is shown, not the server's own message.
        assertEquals("Success: Your ticket has been sent. Our support team will reply by email.", dialog());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(support.isDestroyed());
    }

    @Test
    public void supportWithoutAnAccountWritesAnEmail() {
        // A rejected server list leaves no account and raises the support dialog; its neutral
        // button opens support, which then writes an email instead of posting a ticket.
        answers.put("/servers", rejected("Closed"));
        host.launch();
        host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        host.click(R.id.send_button);
        Intent email = host.outside.get(0);
        assertEquals("mailto:support@vpnservice.example", email.getDataString());
        // The subject is the error code and the body is the server message from the failed start.
        assertEquals("Error code 2129", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Closed", email.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(body("/ticket"));
    }
}
