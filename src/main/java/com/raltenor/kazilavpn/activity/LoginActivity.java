/*
 * Signs an existing user in and registers this device before opening the main screen. onClick
 * routes button taps, and onLoginClick checks the two fields. login then calls the API, stores the
 * returned account in AppData, records a login event with Firebase Analytics and Countly, picks a
 * server, and chains into updateDevice, which opens MainActivity on success. Both network steps
 * run on an IO thread, deliver on the main thread and are added to compositeDisposable, while
 * showProgress locks every input for as long as a request is in flight.
 */
package com.raltenor.kazilavpn.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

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

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    EditText emailEdit, passwordEdit;
    Button loginButton, forgotButton, registerButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailEdit = findViewById(R.id.email_edit);
        passwordEdit = findViewById(R.id.password_edit);
        loginButton = findViewById(R.id.login_button);
        forgotButton = findViewById(R.id.forgot_button);
        registerButton = findViewById(R.id.register_button);
        progressBar = findViewById(R.id.progressbar);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.forgot_button).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);
        // Prefills from stored credentials, so after a registration or an earlier login the user
        // can submit without retyping.
        emailEdit.setText(AppData.getEmail());
        passwordEdit.setText(AppData.getPassword());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.login_button:
                onLoginClick();
                break;
            case R.id.forgot_button:
                try {
                    // With no app able to open a web link, startActivity throws
                    // ActivityNotFoundException; the catch turns that into an on-screen error
                    // instead of a crash.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpnservice.example/clients/index.php?rp=/password/reset/begin")));
                } catch (ActivityNotFoundException e) {
                    showErrorMessage(getString(R.string.error_message_web_page));
                }
                break;
            case R.id.register_button:
                showRegisterActivity();
                break;
        }
    }

    private void onLoginClick() {
        // Only the email is trimmed; the password is sent exactly as typed, so leading or trailing
        // spaces are part of it.
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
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
        login(email, password);
    }

    private void login(String email, String password) {
        showProgress(true);
        // timeout applies to each subscription and retry(3) resubscribes on any error, so up to
        // four attempts run; if every one stalls, the error handler fires after about 4 × 30 = 120
        // seconds. A reply with a non-success result is a normal emission and is not retried.
        compositeDisposable.add(HttpApi.getApiService().login(email, password)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    // Anything other than the string success shows the server's message and stores
                    // nothing.
                    if (response.result.equals("success")) {
                        AppData.setEmail(email);
                        AppData.setPassword(password);
                        AppData.setUserId(response.data.user_id);
                        AppData.setFirstName(response.data.first_name);
                        AppData.setLastName(response.data.last_name);
                        AppData.setPremium(response.data.premium);
                        AppData.setTrial(response.data.trial);
                        AppData.setProductName(response.data.product_name);
                        // The expiry string is converted by AppUtil.getDate before it is stored;
                        // AccountActivity shows N/A when the stored date is null.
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
                    // Each failure kind gets its own support code. HttpException is a non-2xx HTTP
                    // reply, UnknownHostException is a failed host lookup such as having no
                    // network, and TimeoutException comes from the 30-second limit; anything else
                    // falls to the last branch.
                    if (e instanceof HttpException) {
                        showSupportMessage(2120, "Unable to login. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2121, "Unable to login. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2122, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2123, "Unable to login. Please contact customer support");
                    }
                }));
    }

    private void updateDevice() {
        showProgress(true);
        // Premium and trial go out as 1 or 0, built from the values login just stored; the same
        // four-attempt, 30-second pattern applies.
        compositeDisposable.add(HttpApi.getApiService().updateDevice(AppData.getDeviceID(), "android", "3.6", AppData.getUserId(), AppData.isPremium() ? 1 : 0, AppData.isTrial() ? 1 : 0)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    // Only a success result leaves this screen; on any other result the account
                    // data stays stored, but the user remains here with the server's message.
                    if (response.result.equals("success")) {
                        showMainActivity();
                    } else {
                        showSupportMessage(2124, response.message);
                    }
                }, e -> {
                    showProgress(false);
                    if (e instanceof HttpException) {
                        showSupportMessage(2125, "Unable to login. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2126, "Unable to login. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2127, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2128, "Unable to login. Please contact customer support");
                    }
                }));
    }

    private void showMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the login screen so Back from MainActivity does not return to it.
        finish();
    }

    private void showRegisterActivity() {
        startActivity(new Intent(this, RegisterActivity.class));
        // The login screen is finished here too; RegisterActivity opens a new LoginActivity when
        // the user goes back to sign in.
        finish();
    }

    private void showProgress(boolean show) {
        // Disabling every input and button while a request runs stops a second submit from
        // starting a parallel request.
        if (show) {
            emailEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            loginButton.setEnabled(false);
            forgotButton.setEnabled(false);
            registerButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            emailEdit.setEnabled(true);
            passwordEdit.setEnabled(true);
            loginButton.setEnabled(true);
            forgotButton.setEnabled(true);
            registerButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
