/*
 * Base for the app's screens. Subclasses add their request subscriptions to compositeDisposable,
 * which onDestroy disposes so no callback reaches a destroyed screen. The dialog helpers chain
 * into SupportActivity, carrying the failure's subject and message.
 */
package com.raltenor.kazilavpn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.raltenor.kazilavpn.R;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Holds the requests of a screen, disposed with it, and the error and support dialogs every
 * screen shows.
 */
public class BaseActivity extends Activity {
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onDestroy() {
        // Once disposed, anything added later is disposed at once, so no subscription outlives
        // this point.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    public void showErrorMessage(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** The code tells support which failure occurred; Contact support opens SupportActivity with it. */
    public void showSupportMessage(int code, String message) {
        // The same subject string is both the dialog title and what the support screen receives.
        String subject = getString(R.string.support_code, code);
        new AlertDialog.Builder(this)
                .setTitle(subject)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.contact_support, (dialog, which) -> showSupportActivity(subject, message))
                .show();
    }

    public void showSupportActivity(String subject, String message) {
        Intent intent = new Intent(this, SupportActivity.class);
        intent.putExtra("subject", subject);
        intent.putExtra("message", message);
        startActivity(intent);
    }
}
