/*
 * Robolectric tests that run the app against StandInServer instances started through the standIns
 * rule. They reach server info through the main screen's long-press menu, log screens through
 * activity menus, and the door panel through a camera cell. All navigation goes through Host,
 * which runs the main looper while network work finishes. Screens are built from the Intents they
 * asked to start, and camera screens draw into bitmaps through Host.CanvasSurfaceView. Assertions
 * read shown texts and the command codes each server received. Log screens are ViewPagers of day
 * pages; the tests treat page 89 as today and 88 as the day before.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.qualevan.vimobileplus.data.Camera;
import com.qualevan.vimobileplus.data.DataManager;
import com.qualevan.vimobileplus.data.ServerLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server info, the system, alarm, motion and door logs, and the door panel, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoLogDoorTest {

    @Rule
    public final StandIns standIns = new StandIns();

    // ------------------------------------------------------------------ jobs

    @Test
    public void serverInfoShowsTheServerAndRefreshesWhileShown() throws Exception {
        StandInServer server = standIns.startSaved(1, "Stand-in Server");
        ServerInfoActivity info = openInfo(Host.start());
        // The status text is empty until the first answer arrives, so its prefix is awaited before
        // any exact value is checked.
        Host.waitFor("server info", () -> text(info, R.id.connection_status).startsWith("Connected to"), 10000);
        assertEquals("Connected to 127.0.0.1", text(info, R.id.connection_status));
        assertEquals("6.0.0.0", text(info, R.id.software_version));
        assertEquals(View.GONE, info.findViewById(R.id.iv_version_warning).getVisibility());
        // CPU and memory values vary, so only their units are checked. The message argument shows
        // the actual text on failure.
        assertTrue(text(info, R.id.cpu_usage), text(info, R.id.cpu_usage).endsWith("%"));
        assertTrue(text(info, R.id.memory_total), text(info, R.id.memory_total).endsWith(" GB"));
        assertTrue(text(info, R.id.memory_usage), text(info, R.id.memory_usage).endsWith(" GB"));
        assertEquals("16", text(info, R.id.max_cameras));
        assertEquals("13", text(info, R.id.available_licenses));
        assertTrue(text(info, R.id.serial_number), text(info, R.id.serial_number).startsWith("SI-0001-"));
        Host.save(info, "server_info");

        // Counts code 50002 now, then expects at least two more after 3 s of looper and real time,
        // for example 1 before and 3 or more after.
        int polls = count(server.commands(), 50002);
        Host.idleFor(3000);
        assertTrue("polled again while shown", count(server.commands(), 50002) >= polls + 2);

        // The connection dialog is found by its fragment tag once the transaction has run on the
        // looper.
        info.findViewById(R.id.network_connection).performClick();
        Host.waitFor("connection dialog", () -> info.getFragmentManager().findFragmentByTag("ConnectDialogFragment") != null, 2000);
        DialogFragment dialog = (DialogFragment) info.getFragmentManager().findFragmentByTag("ConnectDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(Host.texts(dialog.getDialog().getWindow().getDecorView()).contains("127.0.0.1"));
    }

    @Test
    public void serverInfoOfAServerNoLongerLoadedOpensWithoutItsTitle() {
        // The id 7 is not held by the data manager set below, which has seven empty lists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerInfoActivity.class).putExtra("ENTERPRISE_ID", 7);
        App.setDataManager(new DataManager(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        ServerInfoActivity info = Robolectric.buildActivity(ServerInfoActivity.class, intent).setup().get();
        // With no server for the id, the screen must still open and leave the status blank.
        assertEquals("", text(info, R.id.connection_status));
    }

    @Test
    public void leavingALogWhileItsDaysLoadTakesItsLoadingDialogAlong() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        ServerInfoActivity info = openInfo(Host.start());
        // Both log screens are checked in turn from the same info screen. Each is built from the
        // Intent's own class name, so no expected class is needed.
        for (int item : new int[] {R.id.menu_alarm_log, R.id.menu_system_log}) {
            shadowOf(info).clickMenuItem(item);
            Intent intent = shadowOf(info).getNextStartedActivity();
            ActivityController<? extends Activity> log = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // Right after setup, the latest dialog is the one the log shows while its days load.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue("loading", loading.isShowing());
            // Destroying the screen before loading ends must dismiss that dialog. The idle
            // afterwards lets the background load finish before the next round.
            log.pause().stop().destroy();
            assertFalse("dismissed with its screen", loading.isShowing());
            Host.idleFor(1000);
        }
    }

    @Test
    public void anOldServerShowsTheUpdateWarningAndTheVersionRowExplainsIt() throws Exception {
        standIns.startSaved(1, "Stand-in Server").setVersion("5.5.10.0");
        ServerInfoActivity info = openInfo(Host.start());
        Host.waitFor("server info", () -> text(info, R.id.software_version).length() > 0, 10000);
        assertEquals(View.VISIBLE, info.findViewById(R.id.iv_version_warning).getVisibility());
        // The version text starts with the version and a space; further text follows.
        assertTrue(text(info, R.id.software_version), text(info, R.id.software_version).startsWith("5.5.10.0 "));
        Host.save(info, "server_info_old_version");

        info.findViewById(R.id.ll_version).performClick();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(box.isShowing());
        // The explanation must name 5.5.20.4.
        assertTrue(shadowOf(box).getMessage().toString(), shadowOf(box).getMessage().toString().contains("5.5.20.4"));
    }

    @Test
    public void systemLogShowsTheDayByHourWithItsEntries() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        ServerInfoActivity info = openInfo(Host.start());
        shadowOf(info).clickMenuItem(R.id.menu_system_log);
        ExpandableLogViewerActivity log = Host.follow(info, ExpandableLogViewerActivity.class, 5000);
        ViewPager pager = log.findViewById(R.id.log_pager);
        // loadedPage waits for page 89's list to get an adapter and at least one row.
        ExpandableListView today = loadedPage(pager, 89);
        // One group per hour of the day.
        assertEquals(24, today.getExpandableListAdapter().getGroupCount());
        // The stand-in logs one entry every three hours.
        assertEquals(hour(log, 0) + " (1 entry)", groupText(today, 0));
        // An hour with no entries shows only its hour label, with no count suffix.
        assertEquals(hour(log, 1), groupText(today, 1));
        assertEquals(hour(log, 3) + " (1 entry)", groupText(today, 3));
        List<String> entries = expand(today, 3);
        assertEquals(1, entries.size());
        // Hour 3's only entry names a camera and carries a time at 03.
        assertTrue(entries.get(0), entries.get(0).startsWith("Camera '") && entries.get(0).contains(" 03:"));
        Host.save(log, "system_log");

        // Jumps to page 88 without a scroll animation.
        pager.setCurrentItem(88, false);
        ExpandableListView yesterday = loadedPage(pager, 88);
        assertEquals(hour(log, 21) + " (1 entry)", groupText(yesterday, 21));
        // The first entry on page 88 is dated one day back, which ties that page to the previous
        // day.
        assertTrue(expand(yesterday, 0).get(0).contains(day(-1) + " 00:"));
    }

    @Test
    public void serverAlarmLogListsTheServersAlarmsOfTheChosenDay() throws Exception {
        StandInServer server = standIns.startSaved(1, "Stand-in Server");
        ServerInfoActivity info = openInfo(Host.start());
        shadowOf(info).clickMenuItem(R.id.menu_alarm_log);
        AlarmLogViewerActivity log = Host.follow(info, AlarmLogViewerActivity.class, 5000);
        ViewPager pager = log.findViewById(R.id.pager);
        // Page 88 is the day before. page() waits for the list tagged with 88.
        pager.setCurrentItem(88, false);
        ListView list = (ListView) page(pager, R.id.listViewLog, 88);
        Host.waitFor("alarm log", () -> list.getAdapter() != null && list.getChildCount() > 0, 10000);
        // Loading the page must have sent code 50034 to the server.
        assertTrue(server.commands().contains(50034));
        // Five motion events on each of three cameras, three entries and two alarms on each of two doors.
        assertEquals(25, list.getAdapter().getCount());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Locale.US fixes the month names, so each row must begin with the day before in US form,
        // for example a month abbreviation, day and year followed by a space.
        String day = new SimpleDateFormat("MMM d yyyy ", Locale.US).format(yesterday.getTime());
        // Only rows laid out on screen are checked, since Host.rows reads laid-out children.
        for (String row : Host.rows(list)) {
            assertTrue(row, row.startsWith(day) && row.contains(" seconds, "));
        }
        Host.save(log, "server_alarm_log");
    }

    @Test
    public void cameraMotionLogEntryReturnsToTheCameraPlayingFromItsTime() throws Exception {
        StandInServer server = standIns.startSaved(1, "Stand-in Server");
        // Cell 1, row 0 opens the camera screen with its surface already created.
        ActivityController<FullscreenCameraActivity> camera = open(Host.start(), 1, 0); // Front Entrance
        shadowOf(camera.get()).clickMenuItem(R.id.menu_alarm_log);
        ExpandableAlarmLogViewerActivity log = Host.follow(camera.get(), ExpandableAlarmLogViewerActivity.class, 5000);
        // The log now covers the camera screen, so the camera is paused, stopped and loses its
        // surface, as on a phone.
        cover(camera);
        ViewPager pager = log.findViewById(R.id.log_pager);
        pager.setCurrentItem(88, false);
        ExpandableListView yesterday = loadedPage(pager, 88);
        assertTrue(server.commands().contains(50040));
        // The stand-in's five motion events of this camera fall at 3, 7, 11, 15 and 19 o'clock.
        assertEquals(hour(log, 7) + " (1 entry)", groupText(yesterday, 7));
        // Hour 8 has no entry and shows only its label.
        assertEquals(hour(log, 8), groupText(yesterday, 8));
        List<String> entries = expand(yesterday, 7);
        assertEquals(1, entries.size());
        Host.save(log, "camera_motion_log");

        // Tapping the entry must close the log with its time, and the camera must then play from
        // hour 7.
        tapEntry(yesterday, 7, 0);
        assertPlaysFrom(camera, log, server, 7);
    }

    @Test
    public void doorPanelShowsTheDoorStatePolledEverySecond() throws Exception {
        StandInServer server = standIns.startSaved(1, "Stand-in Server");
        // Cell 4, row 0 opens a camera whose screen shows the door controls.
        FullscreenCameraActivity camera = open(Host.start(), 4, 0).get(); // Front Door
        assertEquals(View.VISIBLE, camera.findViewById(R.id.doorControls).getVisibility());
        Host.waitFor("door state", () -> "Closed, Locked".equals(text(camera, R.id.tvDoorState)), 5000);
        // Over 2.6 s code 61020 must arrive at least twice more, which a poll every second gives.
        int polls = count(server.commands(), 61020);
        Host.idleFor(2600);
        assertTrue("polled every second", count(server.commands(), 61020) >= polls + 2);
        Host.save(camera, "door_panel");
    }

    @Test
    public void doorActionsChangeTheDoorAndThePanelShowsItOnTheNextPoll() throws Exception {
        StandInServer server = standIns.startSaved(1, "Stand-in Server");
        FullscreenCameraActivity camera = open(Host.start(), 4, 0).get(); // Front Door
        Host.waitFor("door state", () -> "Closed, Locked".equals(text(camera, R.id.tvDoorState)), 5000);

        // Each action is confirmed only through the state shown after a later poll; 3 s leaves
        // room for two or three polls.
        doorAction(camera, "Unlock");
        Host.waitFor("unlocked", () -> "Closed, Unlocked".equals(text(camera, R.id.tvDoorState)), 3000);
        doorAction(camera, "Lock");
        Host.waitFor("locked", () -> "Closed, Locked".equals(text(camera, R.id.tvDoorState)), 3000);
        doorAction(camera, "Admit");
        Host.waitFor("admitted", () -> "Open / Unlocked".equals(text(camera, R.id.tvDoorState)), 3000);
        // Three actions give three 61010 commands, so each action sends one and none repeats.
        assertEquals(3, count(server.commands(), 61010));
        Host.save(camera, "door_admitted");
    }

    @Test
    public void doorLogsListTheDaysDoorEventsAndAnEntryReturnsToTheCameraPlaying() throws Exception {
        StandInServer server = standIns.startSaved(1, "Stand-in Server");
        ActivityController<FullscreenCameraActivity> camera = open(Host.start(), 4, 0); // Front Door
        shadowOf(camera.get()).clickMenuItem(R.id.menu_door_entry_log);
        ExpandableDoorLogViewerActivity entries = Host.follow(camera.get(), ExpandableDoorLogViewerActivity.class, 5000);
        ExpandableListView today = loadedPage((ViewPager) entries.findViewById(R.id.log_pager), 89);
        // Today hour 8 holds the one entry and hour 2 none; the alarm log below reverses these two
        // hours for the day before.
        assertEquals(hour(entries, 8) + " (1 entry)", groupText(today, 8));
        assertEquals(hour(entries, 2), groupText(today, 2));
        String entry = expand(today, 8).get(0);
        assertTrue(entry, entry.startsWith("Front Door : Card 1041 - Access Granted / "));
        Host.save(entries, "door_entry_log");
        // Home in the action bar must finish the entry log, leaving the camera screen to open the
        // alarm log from.
        shadowOf(entries).clickMenuItem(android.R.id.home);
        assertTrue(entries.isFinishing());

        shadowOf(camera.get()).clickMenuItem(R.id.menu_door_alarm_log);
        ExpandableDoorLogViewerActivity alarms = Host.follow(camera.get(), ExpandableDoorLogViewerActivity.class, 5000);
        // Only the alarm log is treated as covering the camera, since it is the one whose result
        // the camera receives below.
        cover(camera);
        ViewPager pager = alarms.findViewById(R.id.log_pager);
        pager.setCurrentItem(88, false);
        ExpandableListView yesterday = loadedPage(pager, 88);
        assertEquals(hour(alarms, 2) + " (1 entry)", groupText(yesterday, 2));
        assertEquals(hour(alarms, 8), groupText(yesterday, 8));
        String alarm = expand(yesterday, 2).get(0);
        assertTrue(alarm, alarm.startsWith("Front Door : Door Forced Open / "));
        Host.save(alarms, "door_alarm_log");

        tapEntry(yesterday, 2, 0);
        assertPlaysFrom(camera, alarms, server, 2);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void cachedLogsOfOneCameraAndDayAreNotShownForAnother() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        standIns.startSaved(2, "Second Server");
        Host.start();
        Camera first = App.getDataManager().getCamera(102);
        Camera second = App.getDataManager().getCamera(1102);
        // Day 11 with camera 102 and day 1 with camera 1102: both past days, so both are cached.
        Calendar day11 = Calendar.getInstance();
        // Calendar.set changes only the date and keeps the current time of day.
        day11.set(2026, Calendar.JANUARY, 11);
        Calendar day1 = Calendar.getInstance();
        day1.set(2026, Calendar.JANUARY, 1);
        android.content.Context context = RuntimeEnvironment.getApplication();

        // Camera and day alternate between the calls, so results cached for one pair must not come
        // back for the other. Each first entry must carry the id of the camera asked for.
        assertEquals(102, ServerLoader.getMotionLog(serverOf(first), first, day11, context).get(0).getCameraID());
        assertEquals(1102, ServerLoader.getMotionLog(serverOf(second), second, day1, context).get(0).getCameraID());
        assertEquals(102, ServerLoader.getVideoLog(serverOf(first), first, day11, context, 3).get(0).getCameraID());
        assertEquals(1102, ServerLoader.getVideoLog(serverOf(second), second, day1, context, 3).get(0).getCameraID());
    }

    // ------------------------------------------------------------------ helpers

    private static ServerInfoActivity openInfo(Activity_Main main) {
        // Long-pressing the first server row opens its menu. The item is picked by its text, not
        // its position.
        ListView servers = Host.cellList(main);
        View row = servers.getChildAt(0);
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        int information = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if ("Information".equals(items.getItemAtPosition(i).toString())) {
                information = i;
            }
        }
        // The dialog's list lays out its rows later, so it waits for a child to exist before
        // clicking one.
        Host.waitFor("menu rows", () -> items.getChildCount() > 0, 2000);
        items.performItemClick(items.getChildAt(information), information, information);
        return Host.follow(main, ServerInfoActivity.class, 5000);
    }

    private static com.qualevan.vimobileplus.data.Server serverOf(Camera camera) {
        return App.getDataManager().getServer(camera.getServerID());
    }

    /** Taps a row of a main-screen cell and shows the camera screen it opens, with its video surface. */
    private static ActivityController<FullscreenCameraActivity> open(Activity_Main main, int cell, int row) {
        ListView list = Host.openCell(main, cell);
        // The row id comes from the adapter, as a real tap passes it.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // Polls the Intent as Host.follow does, but keeps the controller so tests can pause, stop
        // and restart the camera screen later.
        Intent[] next = new Intent[1];
        Host.waitFor("camera screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 5000);
        ActivityController<FullscreenCameraActivity> camera =
                Robolectric.buildActivity(FullscreenCameraActivity.class, next[0]).setup().visible();
        // The surface can only be created once camera_view has a size, because createSurfaces
        // skips zero-size views.
        Host.waitFor("layout", () -> camera.get().findViewById(R.id.camera_view).getWidth() > 0, 2000);
        Host.createSurfaces(camera.get().getWindow().getDecorView());
        return camera;
    }

    /** What the phone does to the camera screen when another screen covers it: pause, stop, surface gone. */
    private static void cover(ActivityController<FullscreenCameraActivity> camera) {
        // Pause and stop first, then surfaceDestroyed for every callback, the order a phone
        // follows when another screen covers this one.
        camera.pause().stop();
        SurfaceView view = camera.get().findViewById(R.id.camera_view);
        // The callbacks are copied to an array, so one that removes itself does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : ((Host.Holder) view.getHolder()).getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    /** The log screen closed with the tapped entry's time; back on the camera screen, it plays from that time. */
    private static void assertPlaysFrom(ActivityController<FullscreenCameraActivity> camera, Activity log,
            StandInServer server, int hour) throws Exception {
        assertTrue(log.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
        // SELECTED_DATE holds the tapped entry's time in milliseconds; its hour in the default
        // zone must equal the hour group tapped.
        long selected = shadowOf(log).getResultIntent().getLongExtra("SELECTED_DATE", 0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(selected);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));

        // Restart, then deliver the log's result, then resume, which mirrors a return to the
        // camera screen. Surfaces are recreated because cover destroyed them.
        camera.restart();
        shadowOf(camera.get()).receiveResult(log.getIntent(), shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        camera.resume();
        Host.createSurfaces(camera.get().getWindow().getDecorView());
        // The time label stays empty until playback starts; by then the server must have received
        // 50037.
        Host.waitFor("playback time", () -> text(camera.get(), R.id.timestamp_textview).length() > 0, 10000);
        assertTrue(server.commands().contains(50037));
        long shown = DateFormat.getDateTimeInstance().parse(text(camera.get(), R.id.timestamp_textview)).getTime();
        // The shown time is parsed in the default date-time format. It must fall within 10 s after
        // the selected time: a selection at 07:00:00 allows up to 07:00:09.
        assertTrue(new Date(selected) + " vs " + new Date(shown), shown >= selected && shown < selected + 10000);
        Host.save(camera.get(), "camera_playing_from_log_" + log.getClass().getSimpleName());
    }

    /** Menu Door actions, then the action's row in its list. */
    private static void doorAction(Activity camera, String action) {
        shadowOf(camera).clickMenuItem(R.id.menu_door_actions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Waits for all four action rows to lay out before matching by text; an action not found
        // fails the test.
        Host.waitFor("action rows", () -> items.getChildCount() == 4, 2000);
        for (int i = 0; i < items.getCount(); i++) {
            if (action.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String hour(Activity activity, int h) {
        // Labels come from the app's own localized hour array, so the expectations follow the
        // device locale.
        return Utils.getLocalizedHourArray(activity)[h];
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Default-locale yyyy-MM-dd, the form checked inside log entries.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** The view with the id on the pager's page for the position (lists carry their position as tag). */
    private static View page(ViewPager pager, int id, int position) {
        // A page is recognised by its view's tag equal to its position, because the pager holds
        // several pages as children at once.
        Host.waitFor("page " + position, () -> find(pager, id, position) != null, 5000);
        return find(pager, id, position);
    }

    private static View find(ViewPager pager, int id, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(id);
            // Integer.valueOf(...).equals rejects a null tag or a tag of another type without
            // throwing.
            if (v != null && Integer.valueOf(position).equals(v.getTag())) {
                return v;
            }
        }
        return null;
    }

    private static ExpandableListView loadedPage(ViewPager pager, int position) {
        ExpandableListView list = (ExpandableListView) page(pager, R.id.elv1, position);
        // Ready once an adapter is set and at least one row is laid out; up to 10 s because the
        // day comes from the server.
        Host.waitFor("log of page " + position, () -> list.getExpandableListAdapter() != null && list.getChildCount() > 0, 10000);
        return list;
    }

    private static String groupText(ExpandableListView list, int group) {
        // Group views are built fresh from the adapter, so groups scrolled off screen can be read
        // as well.
        return Host.texts(list.getExpandableListAdapter().getGroupView(group, false, null, list));
    }

    /** Taps the hour's group, as a user does, and returns the texts of its entries. */
    private static List<String> expand(ExpandableListView list, int group) {
        // Selecting the group scrolls its row into view, so it exists to be clicked.
        list.setSelectedGroup(group);
        Host.waitFor("group " + group, () -> childAt(list, ExpandableListView.getPackedPositionForGroup(group)) != null, 2000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // The click goes through the list, so it expands the group as a tap would. Children are
        // then built from the adapter, so all of them are read, including rows off screen.
        list.performItemClick(childAt(list, ExpandableListView.getPackedPositionForGroup(group)), flat, 0);
        Host.waitFor("expanded", () -> list.isGroupExpanded(group), 2000);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(group); c++) {
            out.add(Host.texts(adapter.getChildView(group, c, false, null, list)));
        }
        return out;
    }

    /** Taps an entry of an expanded hour, as a user does. */
    private static void tapEntry(ExpandableListView list, int group, int child) {
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        // The child row must be laid out before it can be clicked.
        Host.waitFor("entry", () -> childAt(list, packed) != null, 2000);
        list.performItemClick(childAt(list, packed), list.getFlatListPosition(packed), 0);
    }

    private static View childAt(ExpandableListView list, long packed) {
        // Subtracting the first visible position turns the flat position into a child index: flat
        // 12 with first visible 10 is child 2. A row scrolled off gives null.
        int flat = list.getFlatListPosition(packed) - list.getFirstVisiblePosition();
        return flat >= 0 && flat < list.getChildCount() ? list.getChildAt(flat) : null;
    }

    /**
     * How often code appears among the commands a server received, duplicates included.
     */
    private static int count(List<Integer> codes, int code) {
        int n = 0;
        for (int c : codes) {
            n += c == code ? 1 : 0;
        }
        return n;
    }
}
