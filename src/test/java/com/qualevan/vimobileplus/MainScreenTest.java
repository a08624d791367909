/*
 * Robolectric tests that drive Activity_Main through its options menu, dialogs, context menus and
 * list cells, against StandInServer instances from the StandIns rule. Each test checks both what
 * the screen shows and what was persisted, reading the store back through DataLoaderImpl. Most
 * tests follow one order: start a server, launch the activity with Host.start, open the connection
 * dialog from a menu item, fill and confirm it, then poll with Host.waitFor until the expected row
 * appears. Settings tests change preferences in SettingsActivity and finish it before returning to
 * the main activity. The private helpers at the bottom share that polling approach.
 */
package com.qualevan.vimobileplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.qualevan.vimobileplus.data.ConnectionInfo;
import com.qualevan.vimobileplus.data.DataLoaderImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs: server connections, sibling import, refresh, settings, about, help, actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * JUnit runs this rule around every test, and each test gets its servers from it through start
     * with an integer and a display name.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void addServerShowsItsItemsAndTheNextStartLoadsIt() throws Exception {
        // The server has to be running before the dialog is confirmed, because confirming connects
        // straight away.
        StandInServer a = standIns.start(1, "Stand-in Server");
        Activity_Main main = Host.start();
        AlertDialog dialog = addServerDialog(main);
        // Before anything is typed, the dialog must already show this user name and the command
        // port 4011.
        assertEquals("Administrator", field(dialog, R.id.user));
        assertEquals("4011", field(dialog, R.id.lan_cmd_port));
        fill(dialog, "127.0.0.1", a, "Guest", "View");
        Host.save(dialog.getWindow().getDecorView(), "connection_dialog");
        connect(dialog);
        // Server rows read as the name, a slash and the camera count, so this wait ends only after
        // the cameras have loaded.
        waitForRow(main, "Stand-in Server / 3 cameras");
        Host.save(main, "servers_after_add");
        // Exactly one entry in the store shows that a successful add persists the connection once.
        assertEquals(List.of("Stand-in Server"), savedNames());
        List<String> cameras = Host.rows(Host.openCell(main, 1));
        // With the default sorting, Front Entrance comes first even though the server sends Lobby
        // PTZ first.
        assertTrue(cameras.toString(), cameras.get(0).startsWith("Front Entrance"));
        // Cells 2 to 5 each hold two rows from this one server.
        for (int cell = 2; cell < 6; cell++) {
            assertEquals("cell " + cell, 2, Host.openCell(main, cell).getCount());
        }

        // A fresh activity has nothing in memory, so its row can only come from the stored
        // connection.
        Activity_Main next = Host.start();
        assertEquals(List.of("Stand-in Server / 3 cameras"), Host.rows(Host.cellList(next)));
    }

    @Test
    public void aFailedConnectSaysCouldNotConnectAndOkReopensTheDialogWithDefaultPorts() {
        Activity_Main main = Host.start();
        AlertDialog dialog = addServerDialog(main);
        set(dialog, R.id.lan_ip, "127.0.0.1");
        set(dialog, R.id.lan_cmd_port, "");
        set(dialog, R.id.lan_data_port, "");
        set(dialog, R.id.user, "Guest");
        set(dialog, R.id.password, "wrong");
        connect(dialog);
        // The null check runs before shadowOf, so polling before any alert exists does not throw.
        Host.waitFor("Could Not Connect", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Could Not Connect".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 15000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing the closed dialog makes the helper wait for a different instance, so the
        // reopened dialog is returned and not the old one.
        AlertDialog again = connectDialog(main, dialog);
        assertEquals("127.0.0.1", field(again, R.id.lan_ip));
        // The ports left blank come back as the defaults 4011 and 4010, while the typed address
        // and password are kept.
        assertEquals("4011", field(again, R.id.lan_cmd_port));
        assertEquals("4010", field(again, R.id.lan_data_port));
        assertEquals("wrong", field(again, R.id.password));
        // A failed connect must leave the store empty.
        assertTrue(savedNames().isEmpty());
    }

    @Test
    public void aPortThatIsNoWholeNumberIsReportedAndNothingConnects() {
        Activity_Main main = Host.start();
        AlertDialog dialog = addServerDialog(main);
        set(dialog, R.id.lan_ip, "127.0.0.1");
        set(dialog, R.id.lan_cmd_port, "40110000000");
        connect(dialog);
        // The wait here is only 2 seconds because the input is rejected without any network I/O.
        Host.waitFor("Invalid Port", () -> "Invalid Port".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 2000);
        assertTrue(savedNames().isEmpty());
    }

    @Test
    public void modifyWithAChangedAddressReplacesTheServerInTheListsAndTheStore() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        // The connection is stored before launch, so the activity lists it when it starts.
        Host.saveConnection(a, "Guest", "View");
        Activity_Main main = Host.start();
        serverMenu(main, 0, "Modify");
        // The Modify entry opens the dialog without a menu item, so a null old dialog accepts
        // whichever one shows.
        AlertDialog dialog = connectDialog(main, null);
        assertEquals("127.0.0.1", field(dialog, R.id.lan_ip));
        assertEquals(String.valueOf(a.commandPort()), field(dialog, R.id.lan_cmd_port));
        assertEquals("Guest", field(dialog, R.id.user));
        set(dialog, R.id.lan_ip, "localhost");
        connect(dialog);
        // One server whose address is now localhost shows the entry was replaced and not added
        // next to the old one.
        Host.waitFor("the modified server", () -> App.getDataManager().getServers().size() == 1
                && "localhost".equals(App.getDataManager().getServers().get(0).getConnectionInfo().getAddress()), 10000);
        List<ConnectionInfo> saved = saved();
        assertEquals(1, saved.size());
        assertEquals("localhost", saved.get(0).getAddress());

        // A new launch must load the modified entry from the store and list it the same way.
        Activity_Main next = Host.start();
        assertEquals(List.of("Stand-in Server / 3 cameras"), Host.rows(Host.cellList(next)));
    }

    @Test
    public void deleteRemovesTheServerFromEveryListAndTheStore() throws Exception {
        Host.saveConnection(standIns.start(1, "Stand-in Server"), "Guest", "View");
        Activity_Main main = Host.start();
        serverMenu(main, 0, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation title is "Remove " followed by the server name.
        assertEquals("Remove Stand-in Server", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cells 1 to 5 must all empty out together with the servers list.
        Host.waitFor("an empty server list", () -> Host.cellList(main).getCount() == 0, 5000);
        for (int cell = 1; cell < 6; cell++) {
            assertEquals("cell " + cell, 0, Host.openCell(main, cell).getCount());
        }
        assertTrue(savedNames().isEmpty());
    }

    @Test
    public void importAddsTheSiblingAndSavesItWithoutOverwritingAnotherConnection() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        StandInServer b = standIns.start(2, "Second Server");
        // The sibling points at server b through localhost and b's own ports, so importing it
        // makes a second real connection.
        a.addSibling("Second Server", 2, "localhost", b.dataPort(), b.commandPort());
        saveUnreachable("Old Server");        // row 1; the added server takes row 2, the sibling's remote ID
        Activity_Main main = Host.start();
        AlertDialog dialog = addServerDialog(main);
        fill(dialog, "127.0.0.1", a, "Guest", "View");
        connect(dialog);
        // String.valueOf keeps a null title from throwing while polling.
        Host.waitFor("Additional Servers Found", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Additional Servers Found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Second Server", String.valueOf(shadowOf(found).getItems()[0]));
        Host.save(found.getWindow().getDecorView(), "import_dialog");
        // The first item is checked before OK, so exactly Second Server is imported.
        shadowOf(found).clickOnItem(0);
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRow(main, "Second Server / 3 cameras");
        // Cell 1 now has six rows, three cameras from each server.
        assertEquals(6, Host.openCell(main, 1).getCount());
        // All three names are in the store in insertion order, so the sibling got its own entry
        // and did not replace the one sharing its ID.
        assertEquals(List.of("Old Server", "Stand-in Server", "Second Server"), savedNames());
    }

    @Test
    public void refreshReloadsEverythingThroughTheStartScreen() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        Host.saveConnection(a, "Guest", "View");
        Activity_Main main = Host.start();
        // Counts code 50002 in the server's command log before the refresh, so the later check can
        // require exactly one more.
        int serverInfoRequests = count(a.commands(), 50002);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Refresh closes the main activity instead of reloading it in place.
        assertTrue(main.isFinishing());
        // Control passes to Activity_Initialize and then to a new Activity_Main, with up to 60
        // seconds for the reload.
        Activity_Initialize splash = Host.follow(main, Activity_Initialize.class, 5000);
        Activity_Main reloaded = Host.follow(splash, Activity_Main.class, 60000);
        assertNotSame(main, reloaded);
        assertEquals(List.of("Stand-in Server / 3 cameras"), Host.rows(Host.cellList(reloaded)));
        // Exactly one more 50002 after the reload.
        assertEquals(serverInfoRequests + 1, count(a.commands(), 50002));
    }

    @Test
    public void settingsShowThePreferencesAndTheMasterAccountPrefillsTheAddDialog() {
        Activity_Main main = Host.start();
        SettingsActivity settings = openSettings(main);
        editText(settings, "pref_key_master_account_name", "Administrator");
        editText(settings, "pref_key_master_account_password", "admin123");
        String shown = Host.texts(settings.findViewById(android.R.id.list));
        // The summary text shows the name and its label, then a masked password and its label.
        assertTrue(shown, shown.contains("Administrator / Account Name / •••••••• / Account Password"));
        assertTrue(shown, shown.contains("Import servers automatically") && shown.contains("Sort lists")
                && shown.contains("Hardware acceleration") && shown.contains("Use master account"));
        Host.save(settings, "settings");
        // Finishing settings brings the main activity back to the front for the next menu call.
        settings.finish();

        AlertDialog dialog = addServerDialog(main);
        assertEquals("Administrator", field(dialog, R.id.user));
        assertEquals("admin123", field(dialog, R.id.password));
        // Cancelling saves nothing, so the master account stays the only source of the prefilled
        // fields.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The earlier prefill shows the master account was in use, so one toggle switches it off.
        toggle(openSettings(main), "pref_key_use_master_account");
        // The cancelled dialog is passed as the old one, so only a newly shown dialog is accepted.
        AlertDialog blank = connectDialog(main, dialog, R.id.menu_add_server);
        assertEquals("", field(blank, R.id.user));
        assertEquals("", field(blank, R.id.password));
    }

    @Test
    public void theLastUsedCredentialsPrefillTheNextAddDialog() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        Activity_Main main = Host.start();
        AlertDialog dialog = addServerDialog(main);
        fill(dialog, "127.0.0.1", a, "Administrator", "admin123");
        connect(dialog);
        waitForRow(main, "Stand-in Server / 3 cameras");
        // No master account is set here, so the prefilled values can only come from the connect
        // that just succeeded.
        AlertDialog next = connectDialog(main, dialog, R.id.menu_add_server);
        assertEquals("Administrator", field(next, R.id.user));
        assertEquals("admin123", field(next, R.id.password));
    }

    @Test
    public void withSortingOffAnAddKeepsTheServersOrder() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        Activity_Main main = Host.start();
        // Toggles the list sorting preference from its default.
        toggle(openSettings(main), "pref_key_list_sort");
        AlertDialog dialog = addServerDialog(main);
        fill(dialog, "127.0.0.1", a, "Guest", "View");
        connect(dialog);
        waitForRow(main, "Stand-in Server / 3 cameras");
        List<String> cameras = Host.rows(Host.openCell(main, 1));
        // The server's order: Lobby PTZ, Front Entrance, Parking Lot; sorting would put Front Entrance first.
        assertTrue(cameras.toString(), cameras.get(0).startsWith("Lobby PTZ"));
    }

    @Test
    public void withAutoImportOffNoSiblingsAreLookedFor() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        // The sibling's ports are 1 and 1, and the assertions require that it is never asked
        // about.
        a.addSibling("Second Server", 2, "localhost", 1, 1);
        Activity_Main main = Host.start();
        toggle(openSettings(main), "pref_key_auto_import");
        AlertDialog dialog = addServerDialog(main);
        fill(dialog, "127.0.0.1", a, "Guest", "View");
        connect(dialog);
        waitForRow(main, "Stand-in Server / 3 cameras");
        // Idling half a second leaves time for a late request or alert before the negative checks
        // run.
        Host.idleFor(500);
        // Code 50014 must never appear in the server's command log.
        assertFalse(a.commands().contains(50014));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || !"Additional Servers Found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void withHardwareAccelerationOffACameraPlaysLiveAsMjpeg() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        Host.saveConnection(a, "Guest", "View");
        Activity_Main main = Host.start();
        // Toggles the hardware acceleration preference before a camera is opened.
        toggle(openSettings(main), "pref_key_hardware_acceleration");
        ListView cameras = Host.openCell(main, 1);
        // Clicking the first camera row starts FullscreenCameraActivity from the main activity.
        cameras.performItemClick(cameras.getChildAt(0), 0, cameras.getItemIdAtPosition(0));
        FullscreenCameraActivity camera = Host.follow(main, FullscreenCameraActivity.class, 5000);
        // The camera's view surfaces are created through Host before waiting for the server
        // request.
        Host.createSurfaces(camera.getWindow().getDecorView());
        // The test passes once code 50015 shows up in the server's command log.
        Host.waitFor("a 50015 live request", () -> a.commands().contains(50015), 10000);
        camera.finish();
    }

    @Test
    public void aboutShowsOncePerVersionAndFromTheMenu() {
        Activity_Main main = Host.start();
        // On the first launch the about dialog opens by itself, tagged AboutDialogFragment.
        assertEquals("Version 1.0", aboutVersion(main, "AboutDialogFragment", R.id.tv_about_version));
        Host.save(((DialogFragment) main.getFragmentManager().findFragmentByTag("AboutDialogFragment")).getDialog().getWindow().getDecorView(), "about");

        // The second launch shows the same version, so no about fragment may appear until the menu
        // asks for it.
        Activity_Main second = Host.start();
        assertTrue(second.getFragmentManager().findFragmentByTag("AboutDialogFragment") == null);
        second.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        assertEquals("Version 1.0", aboutVersion(second, "AboutDialogFragment", R.id.tv_about_version));
    }

    @Test
    public void helpShowsTheBuildVersion() {
        Activity_Main main = Host.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        // The help dialog shows the build as "Build 1.0".
        assertEquals("Build 1.0", aboutVersion(main, "HelpDialogFragment", R.id.tv_help_version));
        Host.save(((DialogFragment) main.getFragmentManager().findFragmentByTag("HelpDialogFragment")).getDialog().getWindow().getDecorView(), "help");
    }

    @Test
    public void anActionButtonSendsItsTaskToItsServer() throws Exception {
        StandInServer a = standIns.start(1, "Stand-in Server");
        Host.saveConnection(a, "Guest", "View");
        Activity_Main main = Host.start();
        // Cell 5 holds the action buttons; a row's text begins with the action name followed by "
        // / ".
        ListView actions = Host.openCell(main, 5);
        String row = Host.rows(actions).get(0);
        String name = row.substring(0, row.indexOf(" / "));
        actions.performItemClick(actions.getChildAt(0), 0, actions.getItemIdAtPosition(0));
        // The toast reads the action name followed by " triggered".
        Host.waitFor("the toast", () -> (name + " triggered").equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The server must have recorded exactly this one action.
        assertEquals(List.of(name), a.triggered());
    }

    // ----------------------------------------------------------------- helpers

    /** Long-presses a row of the servers list and picks an entry of its context menu. */
    private static void serverMenu(Activity_Main main, int row, String entry) {
        // Keeps the dialog that is showing now, so the wait below ends only when a new one, the
        // context menu, appears.
        Dialog before = ShadowDialog.getLatestDialog();
        // getChildAt takes the index among laid-out children, so the row has to be on screen.
        Host.cellList(main).getChildAt(row).performLongClick();
        Host.waitFor("the context menu", () -> ShadowDialog.getLatestDialog() != before, 2000);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their string value, so the text must match exactly.
            if (entry.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                // A short idle lets the chosen menu action run before the caller goes on.
                Host.idleFor(50);
                return;
            }
        }
        // Fails the test by name when the entry is missing, instead of silently doing nothing.
        throw new AssertionError("no " + entry + " in the context menu");
    }

    private static AlertDialog addServerDialog(Activity_Main main) {
        // Passing null as the old dialog accepts any showing connection dialog.
        return connectDialog(main, null, R.id.menu_add_server);
    }

    private static AlertDialog connectDialog(Activity_Main main, Dialog old, int menuItem) {
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        return connectDialog(main, old);
    }

    /** The connection dialog on the main screen, once it is another than the old one. */
    private static AlertDialog connectDialog(Activity_Main main, Dialog old) {
        // A one-element array carries the dialog out of the lambda, because a lambda can only
        // capture effectively final locals.
        Dialog[] d = new Dialog[1];
        Host.waitFor("the connection dialog", () -> {
            DialogFragment f = (DialogFragment) main.getFragmentManager().findFragmentByTag("ConnectDialogFragment");
            d[0] = f == null ? null : f.getDialog();
            // The dialog must be present, different from the old one and showing, so a dismissed
            // or stale instance is never returned.
            return d[0] != null && d[0] != old && d[0].isShowing();
        }, 5000);
        // The cast assumes the fragment builds an AlertDialog; the callers need its buttons.
        return (AlertDialog) d[0];
    }

    /**
     * Takes both ports from the given server, so the dialog targets that server's actual sockets.
     */
    private static void fill(AlertDialog dialog, String ip, StandInServer server, String user, String password) {
        set(dialog, R.id.lan_ip, ip);
        set(dialog, R.id.lan_cmd_port, String.valueOf(server.commandPort()));
        set(dialog, R.id.lan_data_port, String.valueOf(server.dataPort()));
        set(dialog, R.id.user, user);
        set(dialog, R.id.password, password);
    }

    /**
     * The positive button is the one that starts the connect.
     */
    private static void connect(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitForRow(Activity_Main main, String row) {
        // Waits up to 15 seconds for the row, which covers connecting and loading the cameras.
        Host.waitFor(row, () -> Host.rows(Host.cellList(main)).contains(row), 15000);
    }

    private static String field(Dialog d, int id) {
        // The view must be an EditText, or the cast throws.
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    private static void set(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static SettingsActivity openSettings(Activity_Main main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        SettingsActivity settings = Host.follow(main, SettingsActivity.class, 5000);
        // Waits until the list has laid out at least one child, because tap reaches rows through
        // getChildAt.
        Host.waitFor("the preferences", () -> settings.findViewById(android.R.id.list) != null
                && ((ListView) settings.findViewById(android.R.id.list)).getChildCount() > 0, 5000);
        return settings;
    }

    /** Taps the preference with this key in the settings list. */
    private static void tap(SettingsActivity settings, String key) {
        // Searches adapter items for the Preference with this key, so the key has to exist in the
        // settings.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Adapter position minus first visible position gives the child index; position 5
                // with the list scrolled to 2 is child 3, so only visible rows work.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                // Idles briefly so the click's effect, such as a toggle or an opened dialog, takes
                // place.
                Host.idleFor(50);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Taps once and finishes, so a second call on the same key switches the value back.
     */
    private static void toggle(SettingsActivity settings, String key) {
        tap(settings, key);
        // Finishing returns to the main activity, which the callers use next.
        settings.finish();
    }

    /** Taps a text preference, types the text into its dialog and presses OK. */
    private static void editText(SettingsActivity settings, String key, String text) {
        // Keeps the showing dialog so the wait can see when the preference's own dialog opens.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(settings, key);
        Host.waitFor("the " + key + " dialog", () -> ShadowDialog.getLatestDialog() != before, 2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the value be saved and the summary updated before the list text is read.
        Host.idleFor(50);
    }

    private static String aboutVersion(Activity_Main main, String tag, int versionView) {
        // The fragment can exist before its dialog is created, so both are awaited.
        Host.waitFor(tag, () -> main.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog() != null, 5000);
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
        // Requires the dialog to be visible, not only created.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(versionView)).getText().toString();
    }

    private static void saveUnreachable(String name) {
        // Writes straight to the store before any activity starts, so this entry takes the first
        // row.
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        loader.saveConnection(new ConnectionInfo(0, name, "127.0.0.1", 1, 1, "", 0, 0, "Guest", "View"));
        // Each helper opens its own loader and closes it after a single call.
        loader.close();
    }

    private static List<ConnectionInfo> saved() {
        // A new loader reads whatever the app has written so far.
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        List<ConnectionInfo> all = loader.getConnections();
        loader.close();
        return all;
    }

    /**
     * Keeps the store order, so tests can check where each entry went.
     */
    private static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        for (ConnectionInfo c : saved()) {
            names.add(c.getName());
        }
        return names;
    }

    private static int count(List<Integer> codes, int code) {
        int n = 0;
        // Counts the matching codes; for [50002, 7, 50002] and 50002 the result is 2.
        for (int c : codes) {
            n += c == code ? 1 : 0;
        }
        return n;
    }
}
