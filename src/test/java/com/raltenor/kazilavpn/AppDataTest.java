/*
 * Checks AppData.selectServer against the shared five-server list under Robolectric, which
 * supplies real SharedPreferences. Each case stores the list, the premium flag and a prior
 * selection, then reads back the chosen id.
 */
package com.raltenor.kazilavpn;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    private static int selectAfter(Integer selectedId, boolean premium, String servers) {
        List<AppData.Server> list = new Gson().fromJson(servers, new TypeToken<List<AppData.Server>>() {}.getType());
        AppData.setServers(list);
        AppData.setPremium(premium);
        AppData.setSelectedServer(null);
        for (AppData.Server server : list) {
            if (selectedId != null && server.id == selectedId) {
                AppData.setSelectedServer(server);
            }
        }
        AppData.selectServer();
        return AppData.getSelectedServer().id;
    }

    @Test
    public void selectServerKeepsAListedSelectionAndNeverGivesAFreeUserAPremiumOne() {
        // In list order 3, 1, 4, 2, 5, servers 3 and 4 are premium and 5 has status 0, so a free
        // user falls to 1 and a premium user to 3.
        String servers = AppTestBase.SERVERS;
        assertEquals(1, selectAfter(null, false, servers));
        assertEquals(3, selectAfter(null, true, servers));
        assertEquals(2, selectAfter(2, false, servers));
        assertEquals(4, selectAfter(4, true, servers));
        assertEquals(1, selectAfter(4, false, servers));
        assertEquals(1, selectAfter(5, false, servers));
        // With no stored servers nothing is eligible, so the previous selection, id 1, stays.
        AppData.setServers(null);
        AppData.selectServer();
        assertEquals(1, AppData.getSelectedServer().id);
    }
}
