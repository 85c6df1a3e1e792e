/*
 * Reads the stored server list after the launch has settled, so the output shows what the start-up
 * requests left in AppData as well as the screen.
 */
package com.raltenor.kazilavpn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher activity under Robolectric, against the API server that
 * HttpApi points at (the stub in stubs/server by default), and prints the screen it lands on once
 * it waits for the user. Run by the README's start command; its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host host = new Host();
        host.launch();
        // getSelectedServer parses the stored JSON on each call, so it is read twice here.
        System.out.println("Stored server list: " + AppData.getServers().size() + " servers, selected: "
                + (AppData.getSelectedServer() == null ? "none" : AppData.getSelectedServer().name));
        System.out.print(host.screen());
    }
}
