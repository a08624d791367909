/*
 * Robolectric tests of the app's start-up against a StandInServer. Each test starts the server,
 * saves a connection to it through Host, starts the app and reads the row texts of Activity_Main's
 * cells. The server's log of command codes shows what the app asked for. That log lets the tests
 * tell a load from the server apart from a load from the cache, and check that a rejected login
 * asks for nothing more.
 */
package com.qualevan.vimobileplus;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start-up load from the launcher, with and without the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.CanvasSurfaceView.class)
public class StartTest {

    /**
     * Set only by startServer, so it stays null in tests that start no server, which is why
     * stopServer checks it.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private StandInServer startServer() throws Exception {
        server = new StandInServer(0, 0);
        server.start();
        return server;
    }

    /**
     * Opens cells 0 to 5 in turn and keeps each one's rows, so two starts can be compared with a
     * single equals.
     */
    private static List<List<String>> everyCell(Activity_Main main) {
        List<List<String>> cells = new ArrayList<>();
        for (int cell = 0; cell < 6; cell++) {
            cells.add(Host.rows(Host.openCell(main, cell)));
        }
        return cells;
    }

    @Test
    public void withNoServerTheGuestServerIsNotConnected() {
        Activity_Main main = Host.start();
        assertEquals("Servers", main.getActionBar().getTitle().toString());
        List<String> rows = Host.rows(Host.cellList(main));
        // No connection is saved in this test, yet the list still holds one row, and that row must
        // read Not connected.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Not connected"));
    }

    @Test
    public void startUpLoadFillsEveryCellAndASecondStartLoadsTheSameFromCache() throws Exception {
        Host.saveConnection(startServer(), "Guest", "View");
        List<List<String>> first = everyCell(Host.start());
        assertEquals(List.of("Stand-in Server / 3 cameras"), first.get(0));
        assertTrue(first.get(1).toString(), first.get(1).contains("Front Entrance / Stand-in Server"));
        assertEquals(3, first.get(1).size());
        assertEquals(2, first.get(2).size());
        assertEquals(List.of("All Cameras / 4 camera view", "Entrance / 1 camera view"), first.get(3));
        assertEquals(2, first.get(4).size());
        assertEquals(2, first.get(5).size());
        // Counts the 50003 codes the server has logged so far; the second start must not raise
        // this count.
        int cameraRequests = count(server.commands(), 50003);

        List<List<String>> second = everyCell(Host.start());
        assertEquals(first, second);
        assertEquals("the second start read the cameras from the cache", cameraRequests, count(server.commands(), 50003));
    }

    @Test
    public void aPauseWhileLoadingLoadsEachServerOnce() throws Exception {
        Host.saveConnection(startServer(), "Guest", "View");
        // pause() and resume() come straight after setup(), while the start-up load can still be
        // running; follow then waits for Activity_Main, with a limit of 60000.
        Activity_Initialize splash = Robolectric.buildActivity(Activity_Initialize.class).setup().pause().resume().get();
        Activity_Main main = Host.follow(splash, Activity_Main.class, 60000);
        assertEquals(List.of("Stand-in Server / 3 cameras"), Host.rows(Host.cellList(main)));
        // Cell 1 has three rows, not six, which shows the cameras were not loaded twice.
        assertEquals(3, Host.openCell(main, 1).getCount());
    }

    @Test
    public void startUpSortingFollowsTheSortSetting() throws Exception {
        Host.saveConnection(startServer(), "Guest", "View");
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so both values are stored before Host.start reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_list_sort", false).putBoolean("pref_key_use_master_account", true).commit();
        List<String> cameras = Host.rows(Host.openCell(Host.start(), 1));
        // The server's order: Lobby PTZ, Front Entrance, Parking Lot; sorting would put Front Entrance first.
        assertTrue(cameras.toString(), cameras.get(0).startsWith("Lobby PTZ"));
    }

    @Test
    public void aWrongPasswordLeavesTheServerNotConnected() throws Exception {
        Host.saveConnection(startServer(), "Guest", "wrong");
        Activity_Main main = Host.start();
        List<String> rows = Host.rows(Host.cellList(main));
        assertTrue(rows.toString(), rows.get(0).contains("Not connected"));
        // With no 50003 in the log, the app never got as far as asking for cameras.
        assertFalse(server.commands().contains(50003));
    }

    /**
     * Counts how often code occurs; for example, [50003, 7, 50003] with 50003 gives 2, and an
     * empty list gives 0.
     */
    private static int count(List<Integer> codes, int code) {
        int n = 0;
        for (int c : codes) {
            n += c == code ? 1 : 0;
        }
        return n;
    }
}
