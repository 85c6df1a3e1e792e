/*
 * Drives RegisterActivity, reached from Login's register button, by filling every field and
 * submitting through fill(). Tests check the order in which the form is validated, the trimmed
 * form body sent to /register, and the login that follows once the success dialog is confirmed.
 */
package com.raltenor.kazilavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.raltenor.kazilavpn.activity.LoginActivity;
import com.raltenor.kazilavpn.activity.MainActivity;
import com.raltenor.kazilavpn.activity.RegisterActivity;

import org.junit.Test;

public class RegisterTest extends AppTestBase {
    /**
     * Launches Login, clicks its register button and returns the screen that opens.
     */
    private Activity openRegister() {
        host.launch();
        return host.click(R.id.register_button);
    }

    /**
     * Retypes all five fields and sets the checkbox on the top activity, then submits; each call
     * overwrites the last values, so a test can step through validation one field at a time.
     */
    private void fill(String first, String last, String email, String password, String confirm, boolean agree) {
        type(R.id.first_name_edit, first);
        type(R.id.last_name_edit, last);
        type(R.id.email_edit, email);
        type(R.id.password_edit, password);
        type(R.id.confirm_password_edit, confirm);
        ((CheckBox) host.top().findViewById(R.id.agree_checkbox)).setChecked(agree);
        host.click(R.id.register_button);
    }

    @Test
    public void registerShowsTheServerMessageThenLogsInAndOpensMain() {
        answers.put("/register", success("Welcome aboard", "null"));
        assertEquals(RegisterActivity.class, openRegister().getClass());
        // Spaces around the first name and password are trimmed in the body, so the confirm field
        // matches the trimmed password.
        fill(" Ann ", "Lee", "ann@example.org", " secret123 ", "secret123", true);
        assertEquals("first_name=Ann&last_name=Lee&email=ann%40example.org&password=secret123", body("/register"));
        assertEquals("Congratulations: Welcome aboard", dialog());
        // Only after the dialog's positive button does the app log in with the same credentials
        // and open Main.
        assertEquals(MainActivity.class, host.clickDialog(DialogInterface.BUTTON_POSITIVE).getClass());
        assertEquals("email=ann%40example.org&password=secret123", body("/login"));
        assertEquals(7, AppData.getUserId());
    }

    @Test
    public void checksRunInFieldOrder() {
        Activity register = openRegister();
        fill("", "", "", "", "", false);
        assertEquals("Please enter your first name.", dialog());
        fill("Ann", "", "", "", "", false);
        assertEquals("Please enter your last name.", dialog());
        fill("Ann", "Lee", "", "", "", false);
        assertEquals("Please enter your email.", dialog());
        fill("Ann", "Lee", "a@b.c", "", "", false);
        assertEquals("Please enter your password.", dialog());
        fill("Ann", "Lee", "a@b.c", "abc", "", false);
        assertEquals("Please confirm your password.", dialog());
        fill("Ann", "Lee", "a@b.c", "abc", "abd", false);
        assertEquals("The passwords do not match.", dialog());
        assertTrue(register.findViewById(R.id.confirm_password_edit).isFocused());
        // "  abc1234 " trims to "abc1234", which matches the confirm field but has 7 characters,
        // one short of 8, so the length error is shown and focus goes to the password field.
        fill("Ann", "Lee", "a@b.c", "  abc1234 ", "abc1234", false);
        assertEquals("The password must be at least 8 characters long.", dialog());
        assertTrue(register.findViewById(R.id.password_edit).isFocused());
        fill("Ann", "Lee", "a@b.c", "abc12345", "abc12345", false);
        assertEquals("Please agree to the Terms of Service and the Privacy Policy.", dialog());
        // No validation failure reaches the server: nothing was posted.
        assertEquals(null, body("/register"));
    }

    @Test
    public void rejectionAndFailures() {
        openRegister();
        // A rejection shows the server message bare, a 500 gives 2134, and a failed login after
        // registering gives 2166, a different code from Login's 2120.
        answers.put("/register", rejected("An account with this email already exists."));
        fill("Ann", "Lee", "a@b.c", "abc12345", "abc12345", true);
        assertEquals("An account with this email already exists.", dialog());
        answers.put("/register", "500");
        fill("Ann", "Lee", "a@b.c", "abc12345", "abc12345", true);
        assertEquals("Error code 2134: Unable to create account. Please contact customer support", dialog());
        answers.put("/register", success("Welcome", "null"));
        answers.put("/login", "500");
        fill("Ann", "Lee", "a@b.c", "abc12345", "abc12345", true);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error code 2166: Unable to login. Please contact customer support", dialog());
    }

    @Test
    public void termsPrivacyLoginAndBack() {
        openRegister();
        host.click(R.id.terms_button);
        host.click(R.id.privacy_button);
        assertEquals("https://vpnservice.example/tos.html", host.outside.get(0).getDataString());
        assertEquals("https://vpnservice.example/privacy.html", host.outside.get(1).getDataString());
        // The login button leads back to Login, whose register button then opens a fresh register
        // screen for the back test.
        assertEquals(LoginActivity.class, host.click(R.id.login_button).getClass());
        Activity register = host.click(R.id.register_button);
        host.click(R.id.back_button);
        assertTrue(register.isDestroyed());
    }
}
