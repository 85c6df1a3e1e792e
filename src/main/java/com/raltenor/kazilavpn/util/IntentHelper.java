/*
 * Both builders only make ACTION_VIEW intents for a store's own URI scheme with this package name;
 * starting one throws ActivityNotFoundException when no app handles the scheme.
 */
package com.raltenor.kazilavpn.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that open the app's page in a store app. */
public class IntentHelper {
    public static Intent createIntentForGooglePlay(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    public static Intent createIntentForAmazonAppstore(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + context.getPackageName()));
    }
}
