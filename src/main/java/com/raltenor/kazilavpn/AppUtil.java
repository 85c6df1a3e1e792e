/*
 * Stateless static helpers with no shared state, each formatting or looking up something for
 * screens and support messages. Dates and letter case always use Locale.US, so results don't
 * change with the device language.
 */
package com.raltenor.kazilavpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;

import com.raltenor.kazilavpn.util.StoreType;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {
    /** The API's expire_date, e.g. "2027-01-31" (a time after the day is ignored); null when absent. */
    public static Date getDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            // A new SimpleDateFormat on each call because the class is not thread-safe. The result
            // is midnight in the device's time zone, and lenient parsing rolls "2027-02-30" over
            // to March 2.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not a context's; for example, 16 dp at density 2.75
        // gives round(44.0) = 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The drawable flag_xx for a country code xx, or 0 when there is none. */
    public static int getFlagResId(Context context, String countryCode) {
        // countryCode must not be null; "US" and "us" both look up flag_us.
        return context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.US),
                "drawable", context.getPackageName());
    }

    /** The Amazon Appstore when it installed the app, else Google Play. */
    public static StoreType getStoreType(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String installer;
        try {
            // From API 30 (R) the installer is read through getInstallSourceInfo; an unknown
            // package and a null installer both end in GOOGLEPLAY.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            installer = null;
        }
        return "com.amazon.venezia".equals(installer) ? StoreType.AMAZONAPPSTORE : StoreType.GOOGLEPLAY;
    }

    public static String getDeviceInfo() {
        return String.format(Locale.US, "App version: 3.6 (38)\nDevice: %s %s\nAndroid: %s (API %d)",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    public static String base64Decode(String text) {
        // DEFAULT accepts line breaks in the input; bytes that aren't valid UTF-8 become
        // replacement characters.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
