/*
 * Support form that sends the user's subject and message either as a ticket through the API or as
 * an email. The fields are prefilled from the launching intent's "subject" and "message" extras.
 * onSendClick checks that both fields are non-empty, then chooses the ticket path when a user id
 * is stored and the email app otherwise. While a ticket request is running, showProgress locks the
 * form, and a successful send shows a dialog whose OK closes the activity.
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
import android.widget.EditText;
import android.widget.ProgressBar;

import com.raltenor.kazilavpn.AppData;
import com.raltenor.kazilavpn.R;
import com.raltenor.kazilavpn.api.HttpApi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.HttpException;

public class SupportActivity extends BaseActivity implements View.OnClickListener {
    EditText subjectEdit;
    EditText messageEdit;
    Button sendButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        subjectEdit = findViewById(R.id.subject_edit);
        messageEdit = findViewById(R.id.message_edit);
        sendButton = findViewById(R.id.send_button);
        progressBar = findViewById(R.id.progressbar);

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.send_button).setOnClickListener(this);

        // getStringExtra returns null when an extra is absent, and setText(null) then leaves the
        // field empty.
        String subject = getIntent().getStringExtra("subject");
        String message = getIntent().getStringExtra("message");

        subjectEdit.setText(subject);
        messageEdit.setText(message);
    }

    @Override
    public void onClick(View view) {
        // Send is the last case, so the missing break has no effect.
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.send_button:
                onSendClick();
        }
    }

    private void onSendClick() {
        String subject = subjectEdit.getText().toString();
        String message = messageEdit.getText().toString();

        // TextUtils.isEmpty only catches null or "", so whitespace-only text passes. The subject
        // is checked first, and focus moves to the first empty field.
        if (TextUtils.isEmpty(subject)) {
            showErrorMessage(getString(R.string.no_subject));
            subjectEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(message)) {
            showErrorMessage(getString(R.string.no_message));
            messageEdit.requestFocus();
            return;
        }

        // A stored user id can be sent with a ticket. Without one (id 0), the message goes through
        // the user's email app instead.
        if (AppData.getUserId() != 0) {
            sendSupportTicket(subject, message);
        } else {
            sendSupportEmail(subject, message);
        }
    }

    private void sendSupportTicket(String subject, String message) {
        showProgress(true);
        // Unlike the startup requests there is no retry here, so an error appears after one
        // attempt of at most 30 seconds.
        compositeDisposable.add(HttpApi.getApiService().sendTicket(1, AppData.getUserId(), subject, message)
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {
                    showProgress(false);
                    if (response.result.equals("success")) {
                        showSuccessMessage();
                    } else {
                        showSupportMessage(2161, response.message);
                    }
                }, (throwable) -> {
                    showProgress(false);
                    // Errors are mapped the same way as on the splash screen: an HTTP error or
                    // unknown failure means contact support, while a DNS failure or timeout means
                    // check the connection.
                    if (throwable instanceof HttpException) {
                        showSupportMessage(2162, "Unable to send ticket. Please contact customer support");
                    } else if (throwable instanceof UnknownHostException) {
                        showSupportMessage(2163, "Unable to send ticket. Please check your internet connection then try again");
                    } else if (throwable instanceof TimeoutException) {
                        showSupportMessage(2164, "Unable to send ticket. Please check your internet connection then try again");
                    } else {
                        showSupportMessage(2165, "Unable to send ticket. Please contact customer support");
                    }
                }));
    }

    private void sendSupportEmail(String subject, String message) {
        // ACTION_SENDTO with a mailto: URI targets email apps. The subject and body travel as the
        // standard EXTRA_SUBJECT and EXTRA_TEXT extras, and if no app handles the intent an error
        // is shown.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showErrorMessage(getString(R.string.error_message_web_page));
        }
    }

    private void showSuccessMessage() {
        // Closing the dialog with OK also finishes the activity, returning the user to the
        // previous screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Success)
                .setMessage(R.string.support_successful_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Disabling the fields and the send button while a ticket is in flight stops a second request
     * from being started. GONE removes the bar from the layout afterwards.
     */
    private void showProgress(boolean doProgress) {
        if (doProgress) {
            subjectEdit.setEnabled(false);
            messageEdit.setEnabled(false);
            sendButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            subjectEdit.setEnabled(true);
            messageEdit.setEnabled(true);
            sendButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
