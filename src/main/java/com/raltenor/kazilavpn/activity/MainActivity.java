/*
 * Main VPN screen: it shows the subscription status and the selected server, runs the connect flow
 * and redraws the layout as OpenVPN reports state changes. A connect click reaches getCredential
 * either directly (premium) or after an upgrade dialog and an interstitial ad (free).
 * getCredential fetches VPN credentials through HttpApi and stores them in AppData with the
 * selected server's decoded config; startOpenVPN then replaces every saved profile with one parsed
 * profile and hands it to LaunchVPN. If the server's premium flag differs from the cached one, the
 * chain login → updateDevice → getServers refreshes AppData and the UI instead of connecting. The
 * bound OpenVPNService is used only to stop the tunnel, while updateState, registered from
 * onResume to onPause, maps state names onto the show...Layout methods, which also start and stop
 * two Timers.
 */
package com.raltenor.kazilavpn.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.raltenor.kazilavpn.AppData;
import com.raltenor.kazilavpn.AppUtil;
import com.raltenor.kazilavpn.R;
import com.raltenor.kazilavpn.api.HttpApi;
import com.raltenor.kazilavpn.util.IntentHelper;
import com.raltenor.kazilavpn.util.StoreType;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ly.count.android.sdk.Countly;

import retrofit2.HttpException;

/**
 * Receives VPN state callbacks as a VpnStatus.StateListener and acts as the one click handler for
 * both the main-screen and the side-menu buttons.
 */
public class MainActivity extends BaseActivity implements VpnStatus.StateListener, View.OnClickListener {
    RelativeLayout titleLayout;
    ImageView titleImage;
    ImageView imgStatus;
    ProgressBar connectingProgress;
    RelativeLayout connectLayout;
    ImageView imgFlag;
    TextView statusText;
    TextView serverText;
    TextView purchaseText;
    Button serverButton;
    Button purchaseButton;
    Button connectButton;
    Button cancelButton;
    Button disconnectButton;
    ProgressBar progressBar;

    InterstitialAd interstitialAd;

    /**
     * Non-null only while the connecting animation runs; start and stop use null as the "running"
     * flag, so repeated start calls never stack a second timer.
     */
    Timer connectingTimer;
    TimerTask connectingTimerTask;

    /**
     * Same null-as-running rule as connectingTimer, for the timer that ticks once a minute while
     * connected.
     */
    Timer connectedTimer;
    TimerTask connectedTimerTask;

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected; it stays
     * null until the asynchronous bind from onCreate completes, which is why stopOpenVPN checks
     * it.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Tracks the binding to OpenVPNService so this screen can hold the internal service interface.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    SlidingMenu mSlideMenu;
    TextView versionText;
    Button accountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        titleImage = findViewById(R.id.title_image);
        titleLayout = findViewById(R.id.title_layout);
        imgStatus = findViewById(R.id.img_status);
        connectingProgress = findViewById(R.id.connecting_progress);
        connectLayout = findViewById(R.id.connect_layout);
        imgFlag = findViewById(R.id.img_flag);
        statusText = findViewById(R.id.type_text);
        serverText = findViewById(R.id.server_text);
        purchaseText = findViewById(R.id.purchase_text);
        serverButton = findViewById(R.id.server_button);
        purchaseButton = findViewById(R.id.purchase_button);
        connectButton = findViewById(R.id.connect_button);
        cancelButton = findViewById(R.id.cancel_button);
        disconnectButton = findViewById(R.id.disconnect_button);
        progressBar = findViewById(R.id.progressbar);

        // Enlarges the connect circle from 148dp to 155dp while it has focus (for example under
        // D-pad navigation) and shrinks it back otherwise; each branch builds fresh LayoutParams,
        // so CENTER_HORIZONTAL has to be added again or the circle would lose its centring.
        connectLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                RelativeLayout.LayoutParams params;
                if (hasFocus) {
                    params = new RelativeLayout.LayoutParams(AppUtil.dpToPx(155), AppUtil.dpToPx(155));
                } else {
                    params = new RelativeLayout.LayoutParams(AppUtil.dpToPx(148), AppUtil.dpToPx(148));
                }
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                connectLayout.setLayoutParams(params);
            }
        });
        // Gives the circle focus at start, so it opens in its enlarged 155dp size.
        connectLayout.requestFocus();

        mSlideMenu = new SlidingMenu(this);
        mSlideMenu.setMode(SlidingMenu.LEFT);
        // The behind offset is how much of the content stays visible when the menu is open, so the
        // menu ends up sideMenuOffset wide; e.g. a 1080px-wide display with a 300px dimension
        // gives an offset of 780, leaving a 300px menu.
        mSlideMenu.setBehindOffset((int) (getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimension(R.dimen.sideMenuOffset)));
        mSlideMenu.setFadeDegree(0.35f);
        mSlideMenu.setFadeEnabled(true);
        mSlideMenu.isSlidingEnabled();
        mSlideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlideMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        mSlideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlideMenu.setMenu(R.layout.side_menu);
        // These views belong to the inflated side_menu layout, so they are looked up on
        // mSlideMenu.
        versionText = mSlideMenu.findViewById(R.id.version_text);
        accountButton = mSlideMenu.findViewById(R.id.account_button);

        // Every button, whether in the side menu or on the main screen, routes to this activity's
        // onClick, which dispatches on the view id.
        findViewById(R.id.account_button).setOnClickListener(this);
        findViewById(R.id.connection_log_button).setOnClickListener(this);
        findViewById(R.id.rate_button).setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);
        findViewById(R.id.contact_button).setOnClickListener(this);
        findViewById(R.id.live_chat_button).setOnClickListener(this);
        findViewById(R.id.menu_button).setOnClickListener(this);
        findViewById(R.id.connect_layout).setOnClickListener(this);
        findViewById(R.id.server_button).setOnClickListener(this);
        findViewById(R.id.purchase_button).setOnClickListener(this);
        findViewById(R.id.connect_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);

        // Both version values are literals, so this label does not follow the build's version.
        versionText.setText(String.format("Version %s (%d)", "3.6", 38));

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it isn't running; mService only becomes usable
        // once onServiceConnected fires later.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Only onAdClosed does real work; the other callbacks just log.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("MainActivity", "interstitial: onAdLoaded()");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("MainActivity", "interstitial: onAdFailedToLoad() with error code: " + errorCode);
            }

            @Override
            public void onAdOpened() {
                Log.d("MainActivity", "interstitial: onAdOpened()");
            }

            @Override
            public void onAdClicked() {
                Log.d("MainActivity", "interstitial: onAdClicked()");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("MainActivity", "interstitial: onAdLeftApplication()");
            }

            @Override
            public void onAdClosed() {
                Log.d("MainActivity", "interstitial: onAdClosed()");
                // After an ad is dismissed, the next one is requested unless one is already
                // loading or ready, and the connect flow resumes through getCredential; free users
                // reach this point from the upgrade dialog's OK button via showInterstitial.
                if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
                getCredential();
            }
        });

        // Ad request for interstitial ad
        AdRequest adRequest = new AdRequest.Builder().build();
        // Preloads the first ad so one may be ready by the time showInterstitial runs.
        interstitialAd.loadAd(adRequest);

        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state listener is registered only while the activity is in the foreground, so
        // updateState never runs while the screen is paused.
        VpnStatus.addStateListener(this);
        // Re-reading AppData on resume picks up a server chosen in ServersActivity.
        updateUI();
    }

    /**
     * Fills the purchase and server areas from AppData: premium users see "Extend" text and an
     * expiry date formatted as "d MMM y", free users see upgrade text, and the flag comes from the
     * selected server's country_code.
     */
    public void updateUI() {
        if (AppData.isPremium()) {
            purchaseButton.setText(getString(R.string.extend_subscription));
            purchaseText.setText(String.format("Expires on %s", AppUtil.dateToString(AppData.getExpireDate(), "d MMM y")));
        } else {
            purchaseButton.setText(getString(R.string.upgrade_to_premium));
            purchaseText.setText(getString(R.string.free_user));
        }
        serverText.setText(AppData.getSelectedServer().name);
        imgFlag.setImageResource(AppUtil.getFlagResId(this, AppData.getSelectedServer().country_code));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the addStateListener in onResume.
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinds the service bound in onCreate and cancels both timers so their threads stop
        // posting work to this activity.
        unbindService(mConnection);
        stopConnectingTimer();
        stopConnectedTimer();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Side-menu entries toggle the menu first, which closes it, before they navigate;
        // main-screen buttons act directly.
        switch (view.getId()) {
            case R.id.account_button:
                mSlideMenu.toggle();
                Intent intentAccount = new Intent(MainActivity.this, AccountActivity.class);
                startActivity(intentAccount);
                break;
            case R.id.connection_log_button:
                mSlideMenu.toggle();
                Intent intentConnectionLog = new Intent(MainActivity.this, ConnectionLogActivity.class);
                startActivity(intentConnectionLog);
                break;
            case R.id.rate_button:
                mSlideMenu.toggle();
                try {
                    // The store intent is picked from AppUtil.getStoreType; any failure to build
                    // or start it is printed and otherwise ignored.
                    Intent intentRate = AppUtil.getStoreType(MainActivity.this) == StoreType.GOOGLEPLAY ? IntentHelper.createIntentForGooglePlay(MainActivity.this) : IntentHelper.createIntentForAmazonAppstore(MainActivity.this);
                    startActivity(intentRate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.share_button:
                mSlideMenu.toggle();
                try {
                    // Plain-text share sent through a chooser; a failure is printed and ignored.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, "");
                    share.putExtra(Intent.EXTRA_TEXT, "This is an awesome VPN app! Try it out.\nhttps://play.google.com/store/apps/details?id=com.raltenor.kazilavpn");
                    startActivity(Intent.createChooser(share, "Choose one"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.contact_button:
                mSlideMenu.toggle();
                // Device details follow two blank lines, so they sit below whatever the user types
                // in the support message.
                String extraInfo = "\n\n" + AppUtil.getDeviceInfo();
                showSupportActivity("", extraInfo);
                break;
            case R.id.live_chat_button:
                mSlideMenu.toggle();
                try {
                    // Opens the live-chat page in a browser; if no activity can handle the URI,
                    // the user gets the web-page error message.
                    Intent livechat = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://vpnapp.example/#livechat"));
                    startActivity(livechat);
                } catch (ActivityNotFoundException exception) {
                    showErrorMessage(getString(R.string.error_message_web_page));
                }
                break;
            case R.id.menu_button:
                mSlideMenu.toggle();
                break;
            case R.id.server_button:
                Intent intentServer = new Intent(MainActivity.this, ServersActivity.class);
                startActivity(intentServer);
                break;
            case R.id.purchase_button:
                openPurchaseLink();
                break;
            case R.id.connect_button:
                onConnectButtonClick();
                break;
            case R.id.cancel_button:
                onCancelButtonClick();
                break;
            case R.id.disconnect_button:
                onDisconnectButtonClick();
                break;
            default:
                break;
        }
    }

    // when connect clicked
    public void onConnectButtonClick() {
        // Free users get the upgrade dialog, whose OK button leads to getCredential through
        // showInterstitial or onAdClosed; premium users request credentials straight away.
        if (!AppData.isPremium()) {
            showUpgradeMessage();
        } else {
            getCredential();
        }
    }

    // when Cancel button clicked
    public void onCancelButtonClick() {
        // Shows the disconnecting state and asks the service to stop; the final disconnected
        // layout arrives later through updateState on NOPROCESS or EXITING.
        showDisconnectingLayout();
        stopOpenVPN();
    }

    // when disconnect clicked
    public void onDisconnectButtonClick() {
        // Behaves the same as cancel: the intermediate layout comes first, and updateState sets
        // the final one.
        showDisconnectingLayout();
        stopOpenVPN();
    }

    /**
     * Shows the preparing layout, then requests VPN credentials for the stored account; on a
     * matching premium status it stores them and starts the VPN, otherwise it drops back to
     * disconnected.
     */
    private void getCredential() {
        showPreparingLayout();
        // Each attempt times out after 30s and retry(3) resubscribes on any error, so up to four
        // attempts happen in the background before a result or error is delivered on the main
        // thread.
        compositeDisposable.add(HttpApi.getApiService().serverCredential(AppData.getEmail(), AppData.getPassword())
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // "expired" counts as a usable response here; comparing the server's premium
                    // flag with the cached one decides between connecting and refreshing the
                    // account.
                    if (response.result.equals("success") || response.result.equals("expired")) {
                        Boolean premium = response.data.premium;
                        // A mismatch means the cached subscription is stale, so instead of
                        // connecting the screen goes back to disconnected and login refreshes
                        // AppData; the user then presses connect again.
                        if (AppData.isPremium() != premium) {
                            showDisconnectedLayout();
                            login(AppData.getEmail(), AppData.getPassword());
                        } else {
                            // The credentials come from the response, but the config is decoded
                            // from the currently selected server's config_base64, so switching
                            // servers changes only the config.
                            AppData.setVpnUsername(response.data.vpn_username);
                            AppData.setVpnPassword(response.data.vpn_password);
                            AppData.setVpnConfig(AppUtil.base64Decode(AppData.getSelectedServer().config_base64));
                            startVPN();
                        }
                    } else {
                        // Any other result shows the server's own message.
                        showDisconnectedLayout();
                        showErrorMessage(response.message);
                    }
                }, e -> {
                    // The exception type selects which code goes to showSupportMessage; a 30s
                    // timeout surfaces as TimeoutException and is handled by that branch.
                    showDisconnectedLayout();
                    if (e instanceof HttpException) {
                        showSupportMessage(2143, "Unable to connect VPN. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2144, "Unable to connect VPN. Please contact customer support");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2145, "Unable to connect VPN. Please contact customer support");
                    } else {
                        showSupportMessage(2146, "Unable to connect VPN. Please contact customer support");
                    }
                }));
    }

    /// login
    private void login(String email, String password) {
        showProgress(true);
        compositeDisposable.add(HttpApi.getApiService().login(email, password)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    if (response.result.equals("success")) {
                        AppData.setEmail(email);
                        AppData.setPassword(password);
                        AppData.setUserId(response.data.user_id);
                        AppData.setFirstName(response.data.first_name);
                        AppData.setLastName(response.data.last_name);
                        AppData.setPremium(response.data.premium);
                        AppData.setTrial(response.data.trial);
                        AppData.setProductName(response.data.product_name);
                        // The server's expire_date is converted with AppUtil.getDate before it is
                        // cached, and updateUI later formats it.
                        AppData.setExpireDate(AppUtil.getDate(response.data.expire_date));

                        FirebaseAnalytics.getInstance(this).logEvent("login", AppData.getEventParametersBundle("email", AppData.getEmail()));
                        Countly.sharedInstance().recordEvent("login", AppData.getEventParametersHashMap("email", AppData.getEmail()), 1);

                        // Runs after the new premium and trial flags are stored; getServers calls
                        // it again once the server list has been replaced.
                        AppData.selectServer();
                        updateDevice();
                    } else {
                        showErrorMessage(response.message);
                    }

                }, e -> {
                    showProgress(false);
                    if (e instanceof HttpException) {
                        showSupportMessage(2147, "Unable to login. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2148, "Unable to login. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2149, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2150, "Unable to login. Please contact customer support");
                    }
                }));
    }

    private void updateDevice() {
        showProgress(true);
        // Reports the device id, platform, a literal version and the user id, with the premium and
        // trial flags sent as 1 or 0.
        compositeDisposable.add(HttpApi.getApiService().updateDevice(AppData.getDeviceID(), "android", "3.6", AppData.getUserId(), AppData.isPremium() ? 1 : 0, AppData.isTrial() ? 1 : 0)
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    if (response.result.equals("success")) {
                        // The chain only goes on to refresh the server list when the device update
                        // succeeds.
                        getServers();
                    } else {
                        showSupportMessage(2151, response.message);
                    }

                }, e -> {
                    showProgress(false);
                    if (e instanceof HttpException) {
                        showSupportMessage(2152, "Unable to login. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2153, "Unable to login. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2154, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2155, "Unable to login. Please contact customer support");
                    }
                }));
    }

    /**
     * Replaces the cached server list, reselects a server from it and redraws the labels, which
     * ends the login → updateDevice → getServers chain.
     */
    private void getServers() {
        showProgress(true);
        compositeDisposable.add(HttpApi.getApiService().getServers()
                .timeout(30, TimeUnit.SECONDS)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showProgress(false);
                    if (response.result.equals("success")) {
                        AppData.setServers(response.data);
                        AppData.selectServer();
                        updateUI();
                    } else {
                        showSupportMessage(2156, response.message);
                    }
                }, e -> {
                    showProgress(false);
                    if (e instanceof HttpException) {
                        showSupportMessage(2157, "Unable to login. Please contact customer support");
                    } else if (e instanceof UnknownHostException) {
                        showSupportMessage(2158, "Unable to login. Please check your internet connection then try again");
                    } else if (e instanceof TimeoutException) {
                        showSupportMessage(2159, "Unable to login. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2160, "Unable to login. Please contact customer support");
                    }
                }));
    }

    // connect
    private ProfileManager getPM() {
        // Shortcut to the shared ProfileManager bound to this context.
        return ProfileManager.getInstance(this);
    }

    private void startVPN() {
        // The connecting layout is shown before parsing, so a parse error in startOpenVPN replaces
        // it with the disconnected layout.
        showConnectingLayout();
        startOpenVPN(AppData.getVpnConfig());
    }

    private void startOpenVPN(String config) {
        try {
            // The config string is turned into bytes with the platform default charset before
            // ConfigParser reads it.
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(config.getBytes()));
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(reader);
            VpnProfile profile = parser.convertProfile();

            // Name and credentials are overwritten on the parsed profile with the app name and the
            // values getCredential stored.
            profile.mName = getString(R.string.app_name);
            profile.mUsername = AppData.getVpnUsername();
            profile.mPassword = AppData.getVpnPassword();

            // Iterates over a copy, so removeProfile never changes the collection being walked;
            // the result is that the new profile is the only one kept.
            ArrayList<VpnProfile> allProfiles = new ArrayList<>(getPM().getProfiles());
            for (VpnProfile old : allProfiles) {
                getPM().removeProfile(this, old);
            }

            // The profile is both added and saved so that LaunchVPN can find it by the UUID passed
            // in the intent.
            getPM().addProfile(profile);
            getPM().saveProfileList(this);
            getPM().saveProfile(this, profile);

            // LaunchVPN handles the rest of the start, including the VPN permission step that
            // updateState reports as USER_VPN_PERMISSION; EXTRA_HIDELOG asks it not to show its
            // log window.
            Intent intent = new Intent(MainActivity.this, LaunchVPN.class);
            intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
            intent.putExtra(LaunchVPN.EXTRA_HIDELOG, true);
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } catch (ConfigParser.ConfigParseError | IOException exception) {
            exception.printStackTrace();
            showDisconnectedLayout();
            showSupportMessage(2146, "Unable to connect VPN. Please contact customer support");
        }
    }

    private void stopOpenVPN() {
        // Copies the field so the null check and the call use the same reference, even if
        // onServiceDisconnected clears mService in between; before the bind completes the stop
        // call is skipped.
        IOpenVPNServiceInternal service = mService;
        if (service != null) {
            try {
                service.stopVPN(false);
            } catch (RemoteException exception) {
                VpnStatus.logException(exception);
            }
        }
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        switch (state) {
            case "NOPROCESS":
                showDisconnectedLayout();
                break;
            case "USER_VPN_PERMISSION":
                showConnectingLayout();
                break;
            case "WAIT":
                showConnectingLayout();
                break;
            case "AUTH":
                showConnectingLayout();
                break;
            case "GET_CONFIG":
                showConnectingLayout();
                break;
            case "ASSIGN_IP":
                showConnectingLayout();
                break;
            case "ADD_ROUTES":
                showConnectingLayout();
                break;
            case "TCP_CONNECT":
                showConnectingLayout();
                break;
            case "CONNECTED":
                showConnectedLayout();
                break;
            case "VPN_GENERATE_CONFIG":
                showConnectingLayout();
                break;
            case "EXITING":
                showDisconnectedLayout();
                break;
            case "NONETWORK":
                showConnectingLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Full reset to idle: only the connect button is visible, the animation is hidden and zeroed,
     * and both timers stop; this and the connected layout are the only ones that change the title
     * colours.
     */
    private void showDisconnectedLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                disconnectButton.setVisibility(View.GONE);
                disconnectButton.setEnabled(true);
                titleLayout.setBackgroundResource(R.drawable.bg_disconnected);
                titleImage.setBackgroundResource(R.drawable.img_title);
                imgStatus.setBackgroundResource(R.drawable.img_disconnected);
                connectingProgress.setVisibility(View.INVISIBLE);
                // Zeroing here makes the next connecting animation start from an empty ring.
                connectingProgress.setProgress(0);

                stopConnectingTimer();
                stopConnectedTimer();

                statusText.setText(getString(R.string.disconnected));
                statusText.setTextColor(getResources().getColor(R.color.colorText));
            }
        });
    }

    /**
     * Same look as connecting, but Cancel is disabled, because while credentials are being fetched
     * there is no VPN process for stopOpenVPN to stop.
     */
    private void showPreparingLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(false);
                disconnectButton.setVisibility(View.GONE);
                disconnectButton.setEnabled(true);
                imgStatus.setBackgroundResource(R.drawable.img_disconnected);
                connectingProgress.setVisibility(View.VISIBLE);

                startConnectingTimer();
                stopConnectedTimer();

                statusText.setText(getString(R.string.connecting));
                statusText.setTextColor(getResources().getColor(R.color.colorText));
            }
        });
    }

    /**
     * Connecting state: Cancel is enabled so the user can stop the tunnel, and the ring animation
     * runs.
     */
    private void showConnectingLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
                disconnectButton.setVisibility(View.GONE);
                disconnectButton.setEnabled(true);
                imgStatus.setBackgroundResource(R.drawable.img_disconnected);
                connectingProgress.setVisibility(View.VISIBLE);

                startConnectingTimer();
                stopConnectedTimer();

                statusText.setText(getString(R.string.connecting));
                statusText.setTextColor(getResources().getColor(R.color.colorText));
            }
        });
    }

    /**
     * Connected state: the accent title and status colours are shown, the ring animation stops and
     * the per-minute timer starts.
     */
    private void showConnectedLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                disconnectButton.setVisibility(View.VISIBLE);
                disconnectButton.setEnabled(true);
                titleLayout.setBackgroundResource(R.drawable.bg_connected);
                titleImage.setBackgroundResource(R.drawable.img_title_white);
                imgStatus.setBackgroundResource(R.drawable.img_connected);
                connectingProgress.setVisibility(View.INVISIBLE);
                connectingProgress.setProgress(0);

                stopConnectingTimer();
                startConnectedTimer();

                statusText.setText(getString(R.string.connected));
                statusText.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });
    }

    /**
     * The disconnect button stays visible but disabled, so a second stop request can't be sent;
     * the ring animation is reused while waiting for updateState.
     */
    private void showDisconnectingLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                disconnectButton.setVisibility(View.VISIBLE);
                disconnectButton.setEnabled(false);
                imgStatus.setBackgroundResource(R.drawable.img_disconnected);
                connectingProgress.setVisibility(View.VISIBLE);

                startConnectingTimer();
                stopConnectedTimer();

                statusText.setText(getString(R.string.disconnecting));
                statusText.setTextColor(getResources().getColor(R.color.colorText));
            }
        });
    }

    /**
     * Starts at most one animation timer, using a non-daemon Timer thread that ticks every 50ms
     * after an initial 50ms delay.
     */
    private void startConnectingTimer() {
        if (connectingTimer == null) {
            connectingTimer = new Timer(false);
            connectingTimerTask = new TimerTask() {
                public void run() {
                    connectingTimerFired();
                }
            };
            // Combined with connectingTimerFired, one sweep runs from 0 through 81 and back to 0,
            // which is 82 ticks × 50ms ≈ 4.1s per cycle.
            connectingTimer.scheduleAtFixedRate(connectingTimerTask, 50, 50);
        }
    }

    /**
     * A cancelled Timer can't be rescheduled, so the fields are nulled to let startConnectingTimer
     * build a fresh one next time.
     */
    private void stopConnectingTimer() {
        if (connectingTimer != null) {
            connectingTimer.cancel();
            connectingTimer = null;
            connectingTimerTask.cancel();
            connectingTimerTask = null;
        }
    }

    /**
     * Runs on the Timer thread, so the progress change is posted to the UI thread; the ring
     * advances by 1 per tick and wraps to 0 once it exceeds 80.
     */
    private void connectingTimerFired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectingProgress.getProgress() > 80) {
                    connectingProgress.setProgress(0);
                } else {
                    connectingProgress.setProgress(connectingProgress.getProgress() + 1);
                }
            }
        });
    }

    /**
     * The first tick fires immediately and then every 60000ms, which is once a minute while
     * connected.
     */
    private void startConnectedTimer() {
        if (connectedTimer == null) {
            connectedTimer = new Timer(false);
            connectedTimerTask = new TimerTask() {
                public void run() {
                    connectedTimerFired();
                }
            };
            connectedTimer.scheduleAtFixedRate(connectedTimerTask, 0, 60000);
        }
    }

    /**
     * Nulling the field lets showConnectedLayout start a new timer the next time the tunnel
     * connects.
     */
    private void stopConnectedTimer() {
        if (connectedTimer != null) {
            connectedTimer.cancel();
            connectedTimer = null;
        }
    }

    private void connectedTimerFired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Required by VpnStatus.StateListener; this screen takes no action on the connected profile's
     * uuid.
     */
    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * "OK" (the negative button) goes on to showInterstitial and from there to connecting;
     * "Upgrade" only opens the pricing page and does not connect.
     */
    private void showUpgradeMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("Ads are displayed to free users. To remove these ads, please consider upgrading to premium.");
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showInterstitial();
            }
        });
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openPurchaseLink();
            }
        });
        builder.show();
    }

    private void openPurchaseLink() {
        // The event is logged to both analytics libraries before the page opens, so it is recorded
        // even when no browser can handle the link.
        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("purchase_link", AppData.getEventParametersBundle());
        Countly.sharedInstance().recordEvent("purchase_link", AppData.getEventParametersHashMap(), 1);

        try {
            Intent purchase = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://vpnapp.example/#pricing"));
            startActivity(purchase);
        } catch (ActivityNotFoundException exception) {
            showErrorMessage(getString(R.string.error_message_web_page));
        }
    }

    /**
     * With an ad ready, it is shown and connecting resumes from onAdClosed; otherwise a new ad is
     * requested unless one is already loading, and connecting starts at once.
     */
    private void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.d("MainActivity", "The interstitial wasn't loaded yet.");
            if (!interstitialAd.isLoading()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
            getCredential();
        }
    }

    /**
     * Disables server selection and connect while the login chain runs; there is no counting, so
     * each step's false re-enables the buttons just before the next step's true disables them
     * again.
     */
    private void showProgress(boolean progress) {
        if (progress) {
            serverButton.setEnabled(false);
            connectButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            serverButton.setEnabled(true);
            connectButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
