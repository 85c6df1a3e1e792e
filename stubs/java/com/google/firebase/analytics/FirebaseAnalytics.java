// Stand-in for Firebase Analytics, which needs Google Play services and a Firebase project: each
// event is written to the log with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle parameters) {
        // The real class sends events to Firebase and writes nothing under this tag.
        Log.i("FirebaseAnalytics", name + " " + parameters);
    }
}
