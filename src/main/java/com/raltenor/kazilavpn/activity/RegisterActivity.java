/*
 * Creates a new account and then signs the user straight in. onRegisterClick validates the form in
 * a fixed order and calls register, which sends the four values once. On success it stores the
 * email and password in AppData, records a sign-up event and shows a dialog with the server's
 * message. Pressing OK runs login with the stored credentials; login stores the full account,
 * picks a server and calls updateDevice, which opens MainActivity. All requests run on an IO
 * thread, report on the main thread and are held in compositeDisposable, and showProgress locks
 * the form while they run.
 */
package com.raltenor.kazilavpn.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltenor.kazilavpn.AppData;
import com.raltenor.kazilavpn.AppUtil;
import com.raltenor.kazilavpn.R;
import com.raltenor.kazilavpn.api.HttpApi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ly.count.android.sdk.Countly;

import retrofit2.HttpException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    EditText firstNameEdit, lastNameEdit, emailEdit, passwordEdit, confirmPasswordEdit;
    CheckBox agreeCheck;
    TextView termsButton, privacyButton;
    Button registerButton, loginButton;
    ProgressBar progressBar;
    /**
     * Default dialog text; register replaces it with the server's message before the dialog is
     * shown.
     */
    String registerSuccessMessage = "Successfully registered";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        firstNameEdit = findViewById(R.id.first_name_edit);
        lastNameEdit = findViewById(R.id.last_name_edit);
        emailEdit = findViewById(R.id.email_edit);
        passwordEdit = findViewById(R.id.password_edit);
        confirmPasswordEdit = findViewById(R.id.confirm_password_edit);
        agreeCheck = findViewById(R.id.agree_checkbox);
        termsButton = findViewById(R.id.terms_button);
        privacyButton = findViewById(R.id.privacy_button);
        registerButton = findViewById(R.id.register_button);
        loginButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.progressbar);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.terms_button).setOnClickListener(this);
        findViewById(R.id.privacy_button).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.register_button:
                onRegisterClick();
                break;
            case R.id.terms_button:
                try {
                    // The terms and privacy links open in an external app; with no app to handle
                    // the link, the catch shows an error rather than crashing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpnservice.example/tos.html")));
                } catch (ActivityNotFoundException e) {
                    showErrorMessage(getString(R.string.error_message_web_page));
                }
                break;
            case R.id.privacy_button:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpnservice.example/privacy.html")));
                } catch (ActivityNotFoundException e) {
                    showErrorMessage(getString(R.string.error_message_web_page));
                }
                break;
            case R.id.login_button:
                showLoginActivity();
                break;
        }
    }

    private void onRegisterClick() {
        String firstName = firstNameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        // Unlike LoginActivity, the password and its confirmation are trimmed here, so the
        // password that is sent and stored has no outer spaces.
        String password = passwordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();
        // Checks stop at the first failure and focus the field at fault, in this order: first
        // name, last name, email, password, confirmation, match, length, then the agreement box.
        if (TextUtils.isEmpty(firstName)) {
            showErrorMessage(getString(R.string.no_first_name));
            firstNameEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(lastName)) {
            showErrorMessage(getString(R.string.no_last_name));
            lastNameEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(email)) {
            showErrorMessage(getString(R.string.no_email));
            emailEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showErrorMessage(getString(R.string.no_password));
            passwordEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            showErrorMessage(getString(R.string.no_confirm_password));
            confirmPasswordEdit.requestFocus();
            return;
        }
        // Compared after trimming, so entries that differ only by surrounding spaces count as
        // matching.
        if (!password.equals(confirmPassword)) {
            showErrorMessage(getString(R.string.no_match_password));
            confirmPasswordEdit.requestFocus();
            return;
        }
        // Length counts trimmed characters: seven letters typed with a space on each side give
        // length 7 and are rejected.
        if (password.length() < 8) {
            showErrorMessage(getString(R.string.too_short_password));
            passwordEdit.requestFocus();
            return;
        }
        // The checkbox has no text field to focus, so only the message is shown.
        if (!agreeCheck.isChecked()) {
            showErrorMessage(getString(R.string.agree_terms_privacy));
            return;
        }
        register(firstName, lastName, email, password);
    }

    private void register(String firstName, String lastName, String email, String password) {
        showProgress(true);
        // There is no retry here: the request makes one attempt, and the error handler runs at the
        // latest after 30 seconds with a TimeoutException.
        compositeDisposable.add(HttpApi.getApiService().register(
                firstName, lastName, email, password)
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    // On success only the email and password are stored; the rest of the account
                    // arrives with the login that follows the dialog.
                    if (response.result.equals("success")) {
                        AppData.setEmail(email);
                        AppData.setPassword(password);
                        // The server's message replaces the default text, so the dialog shows
                        // whatever the server returned for this registration.
                        registerSuccessMessage = response.message;

                        // Recorded as a sign-up; the login from the dialog's OK records its own event.
                        FirebaseAnalytics.getInstance(this).logEvent(
                                "sign_up", AppData.getEventParametersBundle("email", AppData.getEmail()));
                        Countly.sharedInstance().recordEvent(
                                "sign_up", AppData.getEventParametersHashMap("email", AppData.getEmail()), 1);

                        showRegisterSuccessMessage();
                    } else {
                        showErrorMessage(response.message);
                    }
                }, e -> {
                    showProgress(false);
                    // Failure types map to distinct support codes in the same way as for login: an
                    // HTTP error reply, a failed host lookup, the 30-second timeout, then anything
                    // else.
                    if (e instanceof HttpException) {
                        showSupportMessage(2134, "Unable to create account. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2135, "Unable to create account. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2136, "Unable to create account. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2137, "Unable to create account. Please contact customer support");
                    }
                }));
    }

    private void showRegisterSuccessMessage() {
        // The dialog is cancelable by default; dismissing it without OK leaves the user here with
        // the email and password already stored, and no login runs.
        new AlertDialog.Builder(this)
                .setTitle(R.string.congratulations)
                .setMessage(registerSuccessMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reads the credentials back from AppData rather than from the form, so
                        // the login uses exactly what register stored.
                        login(AppData.getEmail(), AppData.getPassword());
                    }
                })
                .show();
    }

    /**
     * Same flow as LoginActivity.login: up to four attempts of 30 seconds each, then on success
     * every account field is stored, a login event is recorded, a server is selected and the
     * device is updated.
     */
    private void login(String email, String password) {
        showProgress(true);
        compositeDisposable.add(HttpApi.getApiService().login(email, password)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    // A non-success result shows the server's message and keeps the user on this
                    // screen; the email and password from registration stay stored.
                    if (response.result.equals("success")) {
                        AppData.setEmail(email);
                        AppData.setPassword(password);
                        AppData.setUserId(response.data.user_id);
                        AppData.setFirstName(response.data.first_name);
                        AppData.setLastName(response.data.last_name);
                        AppData.setPremium(response.data.premium);
                        AppData.setTrial(response.data.trial);
                        AppData.setProductName(response.data.product_name);
                        AppData.setExpireDate(AppUtil.getDate(response.data.expire_date));

                        FirebaseAnalytics.getInstance(this).logEvent(
                                "login", AppData.getEventParametersBundle("email", AppData.getEmail()));
                        Countly.sharedInstance().recordEvent(
                                "login", AppData.getEventParametersHashMap("email", AppData.getEmail()), 1);

                        // Server selection and the device update follow the AppData writes above,
                        // because updateDevice reads the user ID and the premium and trial flags
                        // back from AppData.
                        AppData.selectServer();
                        updateDevice();
                    } else {
                        showErrorMessage(response.message);
                    }
                }, e -> {
                    showProgress(false);
                    // These codes differ from the ones used by register and by LoginActivity, so a
                    // reported code identifies the screen and step that failed.
                    if (e instanceof HttpException) {
                        showSupportMessage(2166, "Unable to login. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2167, "Unable to login. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2168, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2169, "Unable to login. Please contact customer support");
                    }
                }));
    }

    private void updateDevice() {
        showProgress(true);
        // Flags go out as 1 or 0 from the values login just stored; the same four-attempt,
        // 30-second pattern applies.
        compositeDisposable.add(HttpApi.getApiService().updateDevice(AppData.getDeviceID(), "android", "3.6", AppData.getUserId(), AppData.isPremium() ? 1 : 0, AppData.isTrial() ? 1 : 0)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    if (response.result.equals("success")) {
                        // Only a success result moves on, and MainActivity then replaces this
                        // screen through finish.
                        showMainActivity();
                    } else {
                        // Here the server's own message is passed with the support code instead of
                        // fixed text.
                        showSupportMessage(2170, response.message);
                    }
                }, e -> {
                    showProgress(false);
                    if (e instanceof HttpException) {
                        showSupportMessage(2171, "Unable to login. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2172, "Unable to login. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2173, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2174, "Unable to login. Please contact customer support");
                    }
                }));
    }

    private void showMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the registration screen so Back from MainActivity cannot return to the
        // form.
        finish();
    }

    private void showLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        // The login screen replaces this one and prefills whatever email and password AppData
        // holds.
        finish();
    }

    private void showProgress(boolean show) {
        // Every text field, link and button is disabled while a request runs, which blocks a
        // second submit; the agreement checkbox stays enabled.
        if (show) {
            firstNameEdit.setEnabled(false);
            lastNameEdit.setEnabled(false);
            emailEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            confirmPasswordEdit.setEnabled(false);
            termsButton.setEnabled(false);
            privacyButton.setEnabled(false);
            registerButton.setEnabled(false);
            loginButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            firstNameEdit.setEnabled(true);
            lastNameEdit.setEnabled(true);
            emailEdit.setEnabled(true);
            passwordEdit.setEnabled(true);
            confirmPasswordEdit.setEnabled(true);
            termsButton.setEnabled(true);
            privacyButton.setEnabled(true);
            registerButton.setEnabled(true);
            loginButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
