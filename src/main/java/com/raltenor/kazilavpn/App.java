/*
 * Runs once per process before any activity; AppData.init must come first because the Countly call
 * reads the device ID from preferences.
 */
package com.raltenor.kazilavpn;

import android.app.Application;

import ly.count.android.sdk.Countly;

/**
 * Gives AppData its storage and initializes Countly before any activity records an event.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppData.init(this);
        Countly.sharedInstance().init(this, getString(R.string.countly_server_url),
                getString(R.string.countly_app_key), AppData.getDeviceID());
    }
}
