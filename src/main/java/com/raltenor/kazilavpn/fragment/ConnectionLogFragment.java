/*
 * Reads VpnStatus's log lines on an io thread, joins them with newlines and shows the text on the
 * main thread, turning the activity's progress on before the load and off when it arrives. The
 * subscription lives only as long as the fragment's view.
 */
package com.raltenor.kazilavpn.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltenor.kazilavpn.R;
import com.raltenor.kazilavpn.activity.ConnectionLogActivity;

import de.blinkt.openvpn.core.VpnStatus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the VPN's log, loaded in the background while the activity shows progress, and copies it
 * to the clipboard through the activity.
 */
public class ConnectionLogFragment extends Fragment {
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private TextView logText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_log, container, false);
        // The host must be a ConnectionLogActivity or this cast throws.
        ConnectionLogActivity activity = (ConnectionLogActivity) getActivity();
        logText = view.findViewById(R.id.log_text);
        // Copies whatever the view shows at click time, which is empty until the load finishes.
        view.findViewById(R.id.copy_button).setOnClickListener(v -> activity.copyLog(logText.getText().toString()));

        activity.showProgress(true);
        compositeDisposable.add(Observable.fromCallable(() -> TextUtils.join("\n", VpnStatus.getLogLines()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    activity.showProgress(false);
                    logText.setText(text);
                }));
        return view;
    }

    @Override
    public void onDestroyView() {
        // clear, unlike dispose, leaves the container usable, so a view created again can add its
        // own load; a load still running is dropped before it reaches the old view.
        compositeDisposable.clear();
        super.onDestroyView();
    }
}
