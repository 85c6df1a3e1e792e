// Stand-in for Google Mobile Ads (an ad service is not rebuilt here): loadAd loads a blank ad on the
// main thread's next turn, and show() opens it and closes it again through the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener = new AdListener() {
    };
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The ID is ignored here, while the real InterstitialAd throws from loadAd if no ad unit ID
     * was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        handler.post(() -> {
            loading = false;
            loaded = true;
            adListener.onAdLoaded();
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            adListener.onAdOpened();
            handler.post(adListener::onAdClosed);
        }
    }
}
