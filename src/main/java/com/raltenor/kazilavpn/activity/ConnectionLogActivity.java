/*
 * Hosts ConnectionLogFragment in the container view and offers two public helpers: one copies text
 * to the system clipboard as plain text, and the other shows or hides the progress bar.
 */
package com.raltenor.kazilavpn.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.raltenor.kazilavpn.R;
import com.raltenor.kazilavpn.fragment.ConnectionLogFragment;

public class ConnectionLogActivity extends BaseActivity {
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_log);
        progressBar = findViewById(R.id.progressbar);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start avoids a second copy stacked in the container.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new ConnectionLogFragment())
                    .commit();
        }
    }

    public void copyLog(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
    }

    public void showProgress(boolean show) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        if (show)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }
}
