/*
 * Lists the enabled VPN servers so the user can pick one, and opens an upgrade prompt when a
 * locked server is tapped. loadServers fills the activity's own list, which ListAdapter holds by
 * reference, so the new rows appear after notifyDataSetChanged. Choosing an unlocked row stores it
 * with AppData.setSelectedServer and closes the screen. A locked row opens a dialog whose Upgrade
 * button logs a "purchase_link" event to both analytics SDKs and opens the pricing page in a
 * browser.
 */
package com.raltenor.kazilavpn.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltenor.kazilavpn.AppData;
import com.raltenor.kazilavpn.AppData.Server;
import com.raltenor.kazilavpn.AppUtil;
import com.raltenor.kazilavpn.R;

import java.util.ArrayList;
import java.util.List;

import ly.count.android.sdk.Countly;

public class ServersActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Reads straight from the list it is given, so the activity must change that same list in
     * place rather than pass in a new one.
     */
    class ListAdapter extends BaseAdapter {

        List<Server> servers;

        ListAdapter(List<Server> servers) {
            this.servers = servers;
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates a row only when there is no recycled view to reuse, and stores the
            // looked-up children in a ViewHolder tag so findViewById runs once per row view.
            if (rowView == null) {
                rowView = View.inflate(ServersActivity.this, R.layout.item_server, null);
                holder = new ViewHolder();
                holder.layout_container = rowView.findViewById(R.id.layout_container);
                holder.imgFlag = rowView.findViewById(R.id.img_flag);
                holder.nameText = rowView.findViewById(R.id.name_text);
                holder.option = rowView.findViewById(R.id.option);
                holder.imgLock = rowView.findViewById(R.id.img_lock);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // Recycled rows keep the visibility they had for their last server, so the lock and
            // the checkbox are both hidden first and each branch below shows exactly one of them.
            holder.imgLock.setVisibility(View.GONE);
            holder.option.setVisibility(View.GONE);

            Server server = servers.get(i);
            holder.imgFlag.setImageResource(AppUtil.getFlagResId(ServersActivity.this, server.country_code));
            holder.nameText.setText(server.name);

            // Rows are matched to the selection by id. This test runs before the premium check, so
            // the selected row shows a checked box even when it is a premium server.
            if (server.id == AppData.getSelectedServer().id) {
                holder.option.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(getResources().getColor(R.color.colorCheck));
                holder.option.setChecked(true);
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.colorText));
                // Example: for a non-premium user, an unselected premium server shows the lock and
                // keeps the checkbox hidden. A free server, or any server for a premium user,
                // shows an unchecked box.
                if (!AppData.isPremium() && server.premium) {
                    holder.imgLock.setVisibility(View.VISIBLE);
                } else {
                    holder.option.setVisibility(View.VISIBLE);
                }
                holder.option.setChecked(false);
            }

            // The listeners are attached again on every bind so that a recycled row acts on the
            // server now at this position. The checkbox and the whole row apply the same premium
            // rule.
            holder.option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppData.isPremium() && server.premium) {
                        showUpgradeMessage();
                    } else {
                        AppData.setSelectedServer(server);
                        finish();
                    }
                }
            });
            holder.layout_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppData.isPremium() && server.premium) {
                        showUpgradeMessage();
                    } else {
                        AppData.setSelectedServer(server);
                        finish();
                    }
                }
            });

            return rowView;
        }

        class ViewHolder {
            View layout_container;
            ImageView imgFlag;
            TextView nameText;
            CheckBox option;
            ImageView imgLock;
        }
    }

    ListView listView;

    ListAdapter adapter;

    /**
     * Owned by the activity and shared with the adapter. It is cleared and refilled by
     * loadServers.
     */
    List<Server> servers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        listView = findViewById(R.id.server_list);

        findViewById(R.id.back_button).setOnClickListener(this);

        adapter = new ListAdapter(servers);
        listView.setAdapter(adapter);

        loadServers();
    }

    // For non-premium users, free servers are listed before premium ones.
    private void loadServers() {
        servers.clear();
        // i is the slot just after the last free server added so far. Free servers are inserted
        // there in their original order and premium ones are appended. Example: [P1, F1, P2, F2]
        // gives [P1], then [F1, P1] with i=1, then [F1, P1, P2], then [F1, F2, P1, P2].
        int i = 0;
        for (Server server : AppData.getServers()) {
            // Only servers with status 1 are listed; all others are skipped.
            if (server.status == 1) {
                if (! AppData.isPremium()) {
                    if (! server.premium) {
                        servers.add(i++, server);
                    } else {
                        servers.add(server);
                    }
                } else {
                    servers.add(server);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            finish();
        }
    }

    /**
     * OK just dismisses the dialog; Upgrade goes on to openPurchaseLink.
     */
    private void showUpgradeMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("To unlock access to all servers, please upgrade to premium.");
        builder.setNegativeButton(R.string.ok, null);
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openPurchaseLink();
            }
        });
        builder.show();
    }

    private void openPurchaseLink() {
        // Both events are recorded before the browser is launched, so they are logged even when no
        // app can open the link.
        FirebaseAnalytics.getInstance(this).logEvent("purchase_link", AppData.getEventParametersBundle());

        Countly.sharedInstance().recordEvent("purchase_link", AppData.getEventParametersHashMap(), 1);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpnservice.example/#pricing"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showErrorMessage(getString(R.string.error_message_web_page));
        }
    }
}
