/*
 * Every accessor reads or writes one key of the "app_data" preferences through the static
 * preferences field, so init must run before any other call (App.onCreate does it) or they throw
 * NullPointerException. All writes go through put, which picks the typed setter by the value's
 * runtime class. Objects such as the server list and the selection are stored as Gson JSON
 * strings. selectServer and the event-parameter builders combine several stored values.
 */
package com.raltenor.kazilavpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's stored state, kept in SharedPreferences so it survives a restart. A setter given null
 * clears its value.
 */
public class AppData {
    /** One entry of the API's server list. */
    public static class Server {
        public int id;
        public String name;
        public String country_code;
        public boolean premium;
        /**
         * Only 1 makes a server selectable in selectServer.
         */
        public int status;
        /**
         * Config text in Base64, which AppUtil.base64Decode turns back into text.
         */
        public String config_base64;
    }

    private static final Gson gson = new Gson();
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }

    private static void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key makes each getter fall back to its default, such as null or 0.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Strings and anything else are stored by toString, so callers convert Date and
            // objects themselves, as setExpireDate and the JSON setters do.
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get right after a set sees the new value.
        editor.apply();
    }

    public static String getEmail() { return preferences.getString("email", null); }
    public static void setEmail(String email) { put("email", email); }

    public static String getPassword() { return preferences.getString("password", null); }
    public static void setPassword(String password) { put("password", password); }

    /** 0 when no account is stored. */
    public static int getUserId() { return preferences.getInt("user_id", 0); }
    public static void setUserId(Integer userId) { put("user_id", userId); }

    public static String getFirstName() { return preferences.getString("first_name", null); }
    public static void setFirstName(String firstName) { put("first_name", firstName); }

    public static String getLastName() { return preferences.getString("last_name", null); }
    public static void setLastName(String lastName) { put("last_name", lastName); }

    public static boolean isPremium() { return preferences.getBoolean("premium", false); }
    public static void setPremium(Boolean premium) { put("premium", premium); }

    public static boolean isTrial() { return preferences.getBoolean("trial", false); }
    public static void setTrial(Boolean trial) { put("trial", trial); }

    public static String getProductName() { return preferences.getString("product_name", null); }
    public static void setProductName(String productName) { put("product_name", productName); }

    public static Date getExpireDate() {
        // contains separates an absent date from a stored 0, which would read as the epoch.
        return preferences.contains("expire_date") ? new Date(preferences.getLong("expire_date", 0)) : null;
    }
    public static void setExpireDate(Date expireDate) { put("expire_date", expireDate == null ? null : expireDate.getTime()); }

    public static String getVpnUsername() { return preferences.getString("vpn_username", null); }
    public static void setVpnUsername(String vpnUsername) { put("vpn_username", vpnUsername); }

    public static String getVpnPassword() { return preferences.getString("vpn_password", null); }
    public static void setVpnPassword(String vpnPassword) { put("vpn_password", vpnPassword); }

    public static String getVpnConfig() { return preferences.getString("vpn_config", null); }
    public static void setVpnConfig(String vpnConfig) { put("vpn_config", vpnConfig); }

    public static List<Server> getServers() {
        // Each call parses a new list, so editing the result changes nothing stored until
        // setServers; an absent key parses as an empty array.
        List<Server> servers = gson.fromJson(preferences.getString("servers", "[]"),
                new TypeToken<List<Server>>() {}.getType());
        // Gson can return null, for example for a stored "null", so callers always get a list.
        return servers != null ? servers : new ArrayList<>();
    }
    public static void setServers(List<Server> servers) { put("servers", servers == null ? null : gson.toJson(servers)); }

    /**
     * A parsed copy, not an element of getServers, so servers are compared by id, as selectServer
     * does; null when nothing is selected.
     */
    public static Server getSelectedServer() { return gson.fromJson(preferences.getString("selected_server", null), Server.class); }
    public static void setSelectedServer(Server server) { put("selected_server", server == null ? null : gson.toJson(server)); }

    /** Made once and kept, so the API and Countly see the same device across restarts. */
    public static String getDeviceID() {
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            put("device_id", deviceId);
        }
        return deviceId;
    }

    /**
     * Keeps the selected server while the current list still offers it with status 1 to this
     * user, refreshing its fields from the list; otherwise selects the first such server. A free
     * user is only offered free servers.
     */
    public static void selectServer() {
        Server selected = getSelectedServer();
        Server first = null;
        for (Server server : getServers()) {
            // Trace with servers 3 (premium), 1, 4 (premium), 2 and 5 (status 0) in that order: a
            // free user with 4 selected skips 3, sets first to 1, skips 4, never matches and ends
            // on 1; a premium user with nothing selected takes 3.
            if (server.status != 1 || (server.premium && !isPremium())) {
                continue;
            }
            if (selected != null && server.id == selected.id) {
                // Storing the listed copy refreshes the name, config and other fields that may
                // have changed since it was selected.
                setSelectedServer(server);
                return;
            }
            if (first == null) {
                first = server;
            }
        }
        // When nothing is eligible, for example with an empty list, the old selection is kept as
        // it is.
        if (first != null) {
            setSelectedServer(first);
        }
    }

    public static Bundle getEventParametersBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : getEventParametersHashMap().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * The extra pair is put last, so a key like "user_id" replaces the common value.
     */
    public static Bundle getEventParametersBundle(String key, String value) {
        Bundle bundle = getEventParametersBundle();
        bundle.putString(key, value);
        return bundle;
    }

    /** The parameters every analytics event carries: the account and this device. */
    public static HashMap<String, String> getEventParametersHashMap() {
        HashMap<String, String> parameters = new HashMap<>();
        // Values are strings: user_id is "0" without an account, and premium and trial are "true"
        // or "false".
        parameters.put("user_id", String.valueOf(getUserId()));
        parameters.put("premium", String.valueOf(isPremium()));
        parameters.put("trial", String.valueOf(isTrial()));
        // If no earlier call has created the ID, getDeviceID creates and stores it here.
        parameters.put("device_id", getDeviceID());
        return parameters;
    }

    public static HashMap<String, String> getEventParametersHashMap(String key, String value) {
        HashMap<String, String> parameters = getEventParametersHashMap();
        parameters.put(key, value);
        return parameters;
    }
}
