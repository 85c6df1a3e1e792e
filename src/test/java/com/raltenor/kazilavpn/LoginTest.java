/*
 * Drives LoginActivity through the shared host: a launch, then typing and button clicks, with
 * server replies swapped into answers before a click and request bodies read back by path. Each
 * test checks the screen a click lands on, the dialog text, and what AppData holds afterwards.
 */
package com.raltenor.kazilavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.raltenor.kazilavpn.activity.LoginActivity;
import com.raltenor.kazilavpn.activity.MainActivity;
import com.raltenor.kazilavpn.activity.RegisterActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    @Test
    public void loginStoresTheAccountUpdatesTheDeviceAndOpensMain() {
        // Credentials are stored before launch so the login screen can prefill its fields from
        // them.
        AppData.setEmail("ann@example.org");
        AppData.setPassword("secret123");
        Activity login = host.launch();
        assertEquals("ann@example.org", text(login, R.id.email_edit));
        assertEquals("secret123", text(login, R.id.password_edit));

        assertEquals(MainActivity.class, host.click(R.id.login_button).getClass());
        assertEquals(7, AppData.getUserId());
        assertEquals("Lee", AppData.getLastName());
        // The body comes from the default account: user_id=7 is its id, premium=0 and trial=0 mark
        // a free plan, and version=3.6 is the app version.
        assertEquals("device_id=" + AppData.getDeviceID() + "&platform=android&version=3.6&user_id=7&premium=0&trial=0",
                body("/device"));
    }

    @Test
    public void emptyFieldsAreReportedAndFocused() {
        Activity login = host.launch();
        host.click(R.id.login_button);
        // Email is checked before password, and the field that failed takes focus.
        assertEquals("Please enter your email.", dialog());
        assertTrue(login.findViewById(R.id.email_edit).isFocused());
        type(R.id.email_edit, "ann@example.org");
        host.click(R.id.login_button);
        assertEquals("Please enter your password.", dialog());
        assertTrue(login.findViewById(R.id.password_edit).isFocused());
    }

    @Test
    public void rejectionShowsTheServerMessageAndFailuresTheirCodes() {
        // A rejected login shows the server's message with no code, while the 500 below gives
        // 2120; device failures further down get 2124 or 2125 prefixed.
        answers.put("/login", rejected("Invalid email or password."));
        assertEquals(LoginActivity.class, logIn().getClass());
        assertEquals("Invalid email or password.", dialog());
        // A refused login stores nothing, so the user id stays 0.
        assertEquals(0, AppData.getUserId());

        answers.put("/login", "500");
        host.click(R.id.login_button);
        assertEquals("Error code 2120: Unable to login. Please contact customer support", dialog());

        // Login now succeeds so the device step is reached; whether rejected or failing, it keeps
        // the user on Login.
        answers.put("/login", success("", ACCOUNT));
        answers.put("/device", rejected("Too many devices"));
        assertEquals(LoginActivity.class, host.click(R.id.login_button).getClass());
        assertEquals("Error code 2124: Too many devices", dialog());
        answers.put("/device", "500");
        host.click(R.id.login_button);
        assertEquals("Error code 2125: Unable to login. Please contact customer support", dialog());
    }

    @Test
    public void forgotRegisterAndBack() {
        Activity login = host.launch();
        host.click(R.id.forgot_button);
        assertEquals("https://vpnservice.example/clients/index.php?rp=/password/reset/begin",
                host.outside.get(0).getDataString());
        assertEquals(RegisterActivity.class, host.click(R.id.register_button).getClass());
        // Launch again so Login is on top for the back button.
        host.launch();
        host.click(R.id.back_button);
        assertTrue(login.isFinishing());
    }
}
