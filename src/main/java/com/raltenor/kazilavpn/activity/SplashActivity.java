/*
 * Decides which screen follows launch. If a VPN connection is already active, it goes straight to
 * MainActivity. Otherwise it runs a chain of requests: fetch servers, then, if a user id is
 * stored, log in with the saved email and password, then register the device, and only then open
 * MainActivity. A failed server fetch shows a support message. A failed login or device update, or
 * having no stored user, leads to LoginActivity. Each request runs on the io scheduler, is
 * delivered on the main thread, and is added to compositeDisposable.
 */
package com.raltenor.kazilavpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltenor.kazilavpn.AppData;
import com.raltenor.kazilavpn.AppUtil;
import com.raltenor.kazilavpn.R;
import com.raltenor.kazilavpn.api.HttpApi;

import de.blinkt.openvpn.core.VpnStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ly.count.android.sdk.Countly;

import retrofit2.HttpException;

public class SplashActivity extends BaseActivity {
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.progressbar);

        // A running VPN means a session already exists, so the server fetch and login are skipped.
        if (VpnStatus.isVPNActive()) {
            showMainActivity();
        } else {
            getServers();
        }
    }

    private void getServers() {
        showProgress(true);
        // The timeout sits before retry(3), so each of up to four attempts gets its own 30-second
        // limit. The error handler runs only after the last attempt fails.
        compositeDisposable.add(HttpApi.getApiService()
                .getServers()
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {
                    showProgress(false);
                    // Stores the server list and picks a server before login. login calls
                    // selectServer again after the premium flag has been refreshed.
                    if (response.result.equals("success")) {
                        AppData.setServers(response.data);
                        AppData.selectServer();

                        // A user id of 0 means no stored account, so the user is sent to the login
                        // screen instead of being logged in.
                        if (AppData.getUserId() != 0) {
                            login(AppData.getEmail(), AppData.getPassword());
                        } else {
                            showLoginActivity();
                        }
                    } else {
                        showSupportMessage(2129, response.message);
                    }
                }, (throwable) -> {
                    showProgress(false);
                    // HttpException is Retrofit's error for a non-2xx response. Lookup failures
                    // and timeouts get the check-connection wording; everything else gets the
                    // contact-support wording.
                    if (throwable instanceof HttpException) {
                        showSupportMessage(2130, "Unable to login. Please contact customer support");
                    } else if (throwable instanceof UnknownHostException) {
                        showSupportMessage(2131, "Unable to login. Please check your internet connection then try again");
                    } else if (throwable instanceof TimeoutException) {
                        showSupportMessage(2132, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2133, "Unable to login. Please contact customer support");
                    }
                }));
    }

    /**
     * Any non-success result or error sends the user to the login screen. On success it saves the
     * profile, logs the event and moves on to updateDevice.
     */
    private void login(final String email, String password) {
        showProgress(true);
        compositeDisposable.add(HttpApi.getApiService()
                .login(email, password)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {
                    showProgress(false);
                    if (response.result.equals("success")) {
                        AppData.setUserId(response.data.user_id);
                        AppData.setFirstName(response.data.first_name);
                        AppData.setLastName(response.data.last_name);
                        AppData.setEmail(email);
                        AppData.setPassword(password);
                        AppData.setPremium(response.data.premium);
                        AppData.setTrial(response.data.trial);
                        AppData.setProductName(response.data.product_name);
                        // The server's expire_date is converted with AppUtil.getDate before it is
                        // stored.
                        AppData.setExpireDate(AppUtil.getDate(response.data.expire_date));

                        FirebaseAnalytics.getInstance(this).logEvent("login", AppData.getEventParametersBundle("email", AppData.getEmail()));

                        Countly.sharedInstance().recordEvent(
                                "login",
                                AppData.getEventParametersHashMap("email", AppData.getEmail()), 1);

                        // Chosen again now that setPremium has stored this account's status.
                        AppData.selectServer();
                        updateDevice();
                    } else {
                        showLoginActivity();
                    }
                }, (throwable) -> {
                    showProgress(false);
                    showLoginActivity();
                }));
    }

    private void updateDevice() {
        showProgress(true);
        // Sends the device id, the platform "android", "3.6", the user id, and the premium and
        // trial flags encoded as 1 or 0. A successful reply is the only path from a stored login
        // to MainActivity.
        compositeDisposable.add(HttpApi.getApiService()
                .updateDevice(AppData.getDeviceID(), "android", "3.6", AppData.getUserId(),
                        AppData.isPremium() ? 1 : 0, AppData.isTrial() ? 1 : 0)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {
                    showProgress(false);
                    if (response.result.equals("success")) {
                        showMainActivity();
                    } else {
                        showLoginActivity();
                    }
                }, (throwable) -> {
                    showProgress(false);
                    showLoginActivity();
                }));
    }

    /**
     * finish() after startActivity takes the splash off the back stack, so Back from the next
     * screen does not return here.
     */
    private void showLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void showProgress(boolean isProgress) {
        if (isProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
