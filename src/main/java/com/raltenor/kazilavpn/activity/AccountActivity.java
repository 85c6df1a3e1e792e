/*
 * Shows the signed-in account's stored profile and lets the user sign out. onCreate fills the text
 * views from AppData and binds to OpenVPNService. mConnection keeps the service binder in mService
 * once the bind completes and clears it on disconnect, and onDestroy unbinds. Logging out clears
 * the stored account fields, asks the bound service to stop the tunnel if the binder has arrived,
 * and replaces the whole task with the login screen.
 */
package com.raltenor.kazilavpn.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.raltenor.kazilavpn.AppData;
import com.raltenor.kazilavpn.AppUtil;
import com.raltenor.kazilavpn.R;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

public class AccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only while bound; it is null before onServiceConnected and after a disconnect, and in
     * that case logout skips stopping the VPN.
     */
    private IOpenVPNServiceInternal mService;
    TextView nameText, emailText, typeText, productText, expiresText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        nameText = findViewById(R.id.name_text);
        emailText = findViewById(R.id.email_text);
        typeText = findViewById(R.id.type_text);
        productText = findViewById(R.id.product_text);
        expiresText = findViewById(R.id.expires_text);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.logout_button).setOnClickListener(this);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running, so a binder can be present
        // when logout needs it; the matching unbind is in onDestroy.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        nameText.setText(String.format("%s %s", AppData.getFirstName(), AppData.getLastName()));
        emailText.setText(AppData.getEmail());
        // Product name is shown only for premium accounts; free accounts see N/A even if a name is
        // stored.
        typeText.setText(AppData.isPremium() ? "Premium" : "Free");
        productText.setText(AppData.isPremium() ? AppData.getProductName() : "N/A");
        if (AppData.getExpireDate() != null)
            expiresText.setText(AppUtil.dateToString(AppData.getExpireDate(), "d MMM y"));
        else
            expiresText.setText("N/A");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.logout_button:
                logout();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private void logout() {
        AppData.setEmail(null);
        AppData.setPassword(null);
        AppData.setUserId(null);
        AppData.setPremium(null);
        AppData.setTrial(null);
        AppData.setProductName(null);
        AppData.setExpireDate(null);
        AppData.setVpnUsername(null);
        AppData.setVpnPassword(null);
        stopOpenVPN();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so Back
        // from the login screen cannot reach screens that show the old account.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void stopOpenVPN() {
        // The local copy keeps the null check and the call on the same reference even if
        // onServiceDisconnected clears the field.
        IOpenVPNServiceInternal service = mService;
        if (service != null) {
            try {
                service.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }
}
