/*
 * Each test gets a fresh MockWebServer and Host: startServer points HttpApi at the server and
 * fills default answers for the start-up calls. Tests replace answers, drive screens through Host,
 * then read back request bodies and dialogs. stopServer closes the app before the server.
 */
package com.raltenor.kazilavpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenor.kazilavpn.api.HttpApi;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app through Host against the test's own API server, which answers each path with the
 * JSON in {@code answers} (a number there is an HTTP status).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ACCOUNT = "{\"user_id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"premium\":false,"
            + "\"trial\":false,\"product_name\":null,\"expire_date\":null}";
    static final String PREMIUM_ACCOUNT = "{\"user_id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"premium\":true,"
            + "\"trial\":false,\"product_name\":\"Premium Yearly\",\"expire_date\":\"2027-01-31\"}";
    /**
     * Listed out of id order with premium 3 first, so a free user's first eligible server is 1 and
     * a premium user's is 3; server 5 has status 0 and is never eligible.
     */
    static final String SERVERS = "[" + server(3, "United Kingdom", "gb", true, 1) + "," + server(1, "United States", "us", false, 1)
            + "," + server(4, "Japan", "jp", true, 1) + "," + server(2, "Germany", "de", false, 1)
            + "," + server(5, "Singapore", "sg", false, 0) + "]";

    /**
     * Keyed by request path including any query; a path with no entry answers 404.
     */
    final Map<String, String> answers = new HashMap<>();
    /**
     * Copy-on-write because the dispatcher appends from the server's thread while body() iterates
     * on the test thread.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    final MockWebServer server = new MockWebServer();
    Host host;

    static String server(int id, String name, String code, boolean premium, int status) {
        // Each server gets its own port, 1190 plus its id, for example 1193 for id 3, in a config
        // Base64-encoded below as config_base64.
        String config = "client\ndev tun\nremote 127.0.0.1 " + (1190 + id) + " udp\nauth-user-pass\n";
        return String.format("{\"id\":%d,\"name\":\"%s\",\"country_code\":\"%s\",\"premium\":%b,\"status\":%d,\"config_base64\":\"%s\"}",
                id, name, code, premium, status, Base64.getEncoder().encodeToString(config.getBytes()));
    }

    static String success(String message, String data) {
        // message and data are spliced in unescaped, so they must already be valid JSON text; data
        // may be "null".
        return "{\"result\":\"success\",\"message\":\"" + message + "\",\"data\":" + data + "}";
    }

    static String rejected(String message) {
        return "{\"result\":\"error\",\"message\":\"" + message + "\",\"data\":null}";
    }

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String answer = answers.getOrDefault(request.getPath(), "404");
                // An answer made only of digits, such as "500", becomes that status with an empty
                // body; anything else is a 200 with the text as its body.
                return answer.matches("\\d+") ? new MockResponse().setResponseCode(Integer.parseInt(answer))
                        : new MockResponse().setBody(answer);
            }
        });
        server.start();
        // server.url("/") ends with a slash as Retrofit needs, and setBaseUrl drops any service
        // built for an earlier test's server.
        HttpApi.setBaseUrl(server.url("/").toString());
        answers.put("/servers", success("", SERVERS));
        answers.put("/login", success("", ACCOUNT));
        answers.put("/device", success("", "null"));
        host = new Host();
    }

    @After
    public void stopServer() throws Exception {
        host.stop();
        server.shutdown();
    }

    /** From a fresh start, logs in on the Login screen with the account that /login answers. */
    Activity logIn() {
        host.launch();
        type(R.id.email_edit, "ann@example.org");
        type(R.id.password_edit, "secret123");
        return host.click(R.id.login_button);
    }

    /** From the Main screen of a free user: Connect, OK on the upgrade dialog, then the ad and the VPN run. */
    Activity connect() {
        answers.put("/credential", success("", "{\"premium\":false,\"vpn_username\":\"vpn7\",\"vpn_password\":\"pw7\"}"));
        host.click(R.id.connect_button);
        return host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
    }

    /** The form body of the last request to a path, or null when none was made. */
    String body(String path) {
        String body = null;
        for (RecordedRequest request : requests) {
            if (request.getPath().equals(path)) {
                // clone() reads a copy, so the recorded body stays readable; the loop keeps the
                // last match, overwriting earlier requests to the path.
                body = request.getBody().clone().readUtf8();
            }
        }
        return body;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes into the top activity's field directly, without key events.
     */
    void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    /** The dialog that is showing: its title, if any, and message. */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        CharSequence title = shadowOf(dialog).getTitle();
        // A dialog with an empty title reads as its message alone, otherwise as "title: message".
        return (title.length() > 0 ? title + ": " : "") + shadowOf(dialog).getMessage();
    }
}
