/*
 * Robolectric tests of recorded-video playback on FullscreenCameraActivity, each run against one
 * StandInServer. open starts the server and the app once, then opens a camera screen from a drawer
 * cell. play works the playback picker's date and time dialogs, presses Go, and waits for the
 * first frame or a toast. Tests check the timestamp label (parsed by shown), the speed label, the
 * codes and controls the server records, and bitmaps taken from the camera surface and the
 * timeline. After each test, stop ends timers, leaves the screen and stops the server, in that
 * order.
 */
package com.qualevan.vimobileplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recorded video on the camera screen: the picker, the player buttons, the timeline and back to live. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    /**
     * Created lazily by the first open call in a test and stopped in stop.
     */
    private StandInServer server;
    /**
     * Kept so a test can pause, stop, restart and resume the same camera screen.
     */
    private ActivityController<FullscreenCameraActivity> controller;
    private FullscreenCameraActivity camera;
    /**
     * Kept so later open calls reuse the running app instead of starting another.
     */
    private Activity_Main main;

    @After
    public void stop() {
        // Timers end before the screen is left and the server stops.
        Host.endCameraScreenTimers();
        // camera is still null if a test failed before opening a screen, and leave needs it.
        if (camera != null) {
            leave();
        }
        if (server != null) {
            server.stop();
        }
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void playbackFromThePickerDrawsRecordedFramesWhoseTimeTheLabelFollows() throws Exception {
        open("Front Entrance");
        Calendar when = yesterdayAt(10, 30);
        play(when);
        // Both codes must have reached the server; on failure the message shows every code
        // received.
        assertTrue(server.commands().toString(), server.commands().containsAll(List.of(50037, 50017)));
        Date first = shown();
        // Only hour and minute are picked, so the first frame need only fall within a minute of
        // the picked time.
        assertTrue("plays the picked minute: " + first, Math.abs(first.getTime() - when.getTimeInMillis()) < 60000);
        // The label moves forward as recorded frames play.
        Host.waitFor("the label to follow the recorded time", () -> shown().after(first), 4000);
        assertTrue("footers shown", visible(R.id.camera_footer) && visible(R.id.camera_footer2));
        // An empty action: blank the surface, then wait only for the next frame.
        assertFrameDrawn(() -> { });
        // A short idle before the snapshot is saved.
        Host.idleFor(100);
        Host.save(camera, "playback");
    }

    @Test
    public void recordsWhoseHeaderArrivesSplitAreStillDrawn() throws Exception {
        open("Front Entrance");
        server.splitPlaybackRecords(6);
        play(yesterdayAt(10, 30));
        assertFrameDrawn(() -> { });
    }

    @Test
    public void aStreamThatSwitchesFromACodecToMjpgDrawsItsFrames() throws Exception {
        open("Front Entrance");
        // The first playback record carries this fourcc; the test name says the stream then
        // switches to MJPG.
        server.setFirstPlaybackFourCC(0x34363248); // H.264
        play(yesterdayAt(10, 30));
        assertFrameDrawn(() -> { });
    }

    @Test
    public void aDayWithoutRecordingSaysSoAndPlaysNothing() throws Exception {
        open("Front Entrance");
        Calendar when = yesterdayAt(12, 0);
        // Ten days back in all, a day the test expects to have no recording.
        when.add(Calendar.DAY_OF_MONTH, -9);
        play(when);
        String message = camera.getString(R.string.playback_no_video);
        Host.waitFor("the no-video toast", () -> message.equals(ShadowToast.getTextOfLatestToast()), 4000);
        // On a day with no recording, 50017 is never sent.
        assertFalse(server.commands().contains(50017));
    }

    @Test
    public void aCameraWithoutPlaybackPermissionHasNoPlaybackItem() throws Exception {
        open("Parking Lot");
        // Playback is hidden for this camera while Live stays visible.
        assertFalse(shadowOf(camera).getOptionsMenu().findItem(R.id.menu_playback).isVisible());
        assertTrue(shadowOf(camera).getOptionsMenu().findItem(R.id.menu_live).isVisible());
    }

    @Test
    public void goPlaysTheTimeThePickerShowsWhenItOpensOnThePlayedTime() throws Exception {
        open("Front Entrance");
        play(yesterdayAt(10, 30));
        // Let it play 1.5 s, so the played time moves away from the picked one.
        Host.idleFor(1500);
        Date played = shown();
        AlertDialog picker = openPicker();
        String labels = Host.texts(picker.getWindow().getDecorView());
        // The reopened picker shows the played date and time, in the device's date and time
        // formats.
        assertTrue(labels, labels.contains(android.text.format.DateFormat.getMediumDateFormat(camera).format(played)));
        assertTrue(labels, labels.contains(android.text.format.DateFormat.getTimeFormat(camera).format(played)));
        go(picker);
        Host.idleFor(1500);
        // Go replays within two minutes of the shown time, not the current time.
        assertTrue("replays the time shown, not now: " + shown(), Math.abs(shown().getTime() - played.getTime()) < 120000);
    }

    @Test
    public void playPauseSendsForcePauseAndContinueAndTheServerObeys() throws Exception {
        open("Front Entrance");
        play(yesterdayAt(10, 30));
        tap(R.id.ctrl_play);
        assertEquals("Paused", speed());
        // controls lists the control strings the server received, in order.
        Host.waitFor("the pause", () -> server.controls().contains("8"), 2000);
        Host.idleFor(600);
        Date paused = shown();
        Host.idleFor(1500);
        // The label is unchanged after 1.5 s, so no frames arrived while paused.
        assertEquals("no frames while paused", paused, shown());
        tap(R.id.ctrl_play);
        // The speed label is empty again at normal speed.
        assertEquals("", speed());
        Host.waitFor("play", () -> shown().after(paused), 4000);
        // Exactly these three controls, in this order, with none repeated.
        assertEquals(List.of("8", "9", "3 1"), server.controls());
    }

    @Test
    public void fastForwardAndRewindDoubleTheSpeedUpTo16AndTheServerObeys() throws Exception {
        open("Front Entrance");
        play(yesterdayAt(10, 30));
        // Each forward tap doubles the speed, starting from 1x.
        for (String label : new String[] {"2x", "4x", "8x", "16x"}) {
            tap(R.id.ctrl_forward);
            assertEquals(label, speed());
        }
        Host.waitFor("16x", () -> server.controls().contains("3 16"), 2000);
        Host.idleFor(300);
        Date fast = shown();
        Host.idleFor(2000);
        long gained = shown().getTime() - fast.getTime();
        // Worked example: at 16x, 2 s plays 32 s of recording; the 8000 ms floor leaves room for
        // slow runs.
        assertTrue("16x gained " + gained + " ms in 2 s", gained >= 8000);
        tap(R.id.ctrl_rewind);
        // Rewinding from 16x starts at -2x rather than halving the speed.
        assertEquals("-2x", speed());
        tap(R.id.ctrl_rewind);
        assertEquals("-4x", speed());
        Host.waitFor("-4x", () -> server.controls().contains("3 -4"), 2000);
        Host.idleFor(300);
        Date back = shown();
        Host.waitFor("rewinding", () -> shown().before(back), 3000);
        // "9" comes before the first forward speed and again before the first rewind speed.
        assertEquals(List.of("9", "3 2", "3 4", "3 8", "3 16", "9", "3 -2", "3 -4"), server.controls());
    }

    @Test
    public void nextAndPreviousFrameStepOneFrameEachWhilePaused() throws Exception {
        open("Front Entrance");
        play(yesterdayAt(10, 30));
        // Playback is paused first, because stepping is tested while paused.
        tap(R.id.ctrl_play);
        tap(R.id.ctrl_next);
        // One step, then 800 ms for its frame to settle; that frame's time is the start.
        Host.idleFor(800);
        Date start = shown();
        for (int i = 0; i < 5; i++) { // 5 fps: five frames are one second
            tap(R.id.ctrl_next);
            Host.idleFor(150);
        }
        // Exact equality: five steps at 5 fps move exactly 1000 ms.
        Host.waitFor("five steps forward", () -> shown().getTime() == start.getTime() + 1000, 3000);
        for (int i = 0; i < 10; i++) {
            tap(R.id.ctrl_previous);
            Host.idleFor(150);
        }
        // Ten steps back from start + 1000 land at start − 1000.
        Host.waitFor("ten steps back", () -> shown().getTime() == start.getTime() - 1000, 3000);
        // One more step must draw a frame on the blanked surface.
        assertFrameDrawn(() -> tap(R.id.ctrl_next));
        // Worked example: one pause, six forward steps (the first plus five), ten back steps, then
        // the final forward step.
        assertEquals(List.of("8", "14", "14", "14", "14", "14", "14", "15", "15", "15", "15", "15", "15", "15", "15", "15", "15", "14"),
                server.controls());
    }

    @Test
    public void theTimelineDrawsTheDaysRecordingAndMotionAroundItsCentreLine() throws Exception {
        open("Front Entrance");
        play(yesterdayAt(4, 10)); // 03:00-04:00 has no recording
        Host.idleFor(1000);
        // After a second of playback, code 50020 has been sent exactly three times.
        assertEquals(3, server.commands().stream().filter(c -> c == 50020).count());
        Bitmap line = drawn(R.id.timeline_view);
        // The row 2 px below the middle holds the recording and motion bands.
        int cx = line.getWidth() / 2, y = line.getHeight() / 2 + 2;
        // An orange pixel at row 2 of the middle column is the centre line, marking the played
        // time.
        assertEquals("centre line", Color.parseColor("#FFA500"), line.getPixel(cx, 2));
        // Worked example: at 2 px a minute, cx+10 is 04:15, which is recorded.
        assertEquals("recorded after 04:00", Color.parseColor("#005AFF"), line.getPixel(cx + 10, y));
        // cx−30 is 03:40, inside the hour that has no recording.
        assertNotEquals("nothing before 04:00", Color.parseColor("#005AFF"), line.getPixel(cx - 30, y));
        boolean motion = false;
        for (int x = cx; x < line.getWidth(); x++) {
            // Any orange pixel right of centre on the band row counts as motion.
            motion |= line.getPixel(x, y) == Color.parseColor("#FFA500");
        }
        assertTrue("motion minutes drawn", motion);
        Host.idleFor(100);
        Host.save(camera, "timeline");
    }

    @Test
    public void aDayWhoseTimelineFailedToLoadIsAskedForAgainOnTheNextPlayback() throws Exception {
        open("Front Entrance");
        // The server is set to reset timeline requests, with the count 3.
        server.resetTimelines(3);
        play(yesterdayAt(4, 10));
        Host.idleFor(1000);
        Bitmap line = drawn(R.id.timeline_view);
        // Five minutes after the played time, at 2 px a minute.
        int x = line.getWidth() / 2 + 10, y = line.getHeight() / 2 + 2;
        assertNotEquals("nothing drawn after a reset", Color.parseColor("#005AFF"), line.getPixel(x, y));
        // A second play must ask for the day again and fill in the band.
        play(yesterdayAt(4, 10));
        Host.idleFor(1000);
        assertEquals("recorded after 04:00", Color.parseColor("#005AFF"), drawn(R.id.timeline_view).getPixel(x, y));
    }

    @Test
    public void draggingTheTimelinePeeksAndReleasingSeeksThere() throws Exception {
        open("Front Entrance");
        play(yesterdayAt(10, 30));
        Host.idleFor(1000);
        Date before = shown();
        View timeline = camera.findViewById(R.id.timeline_view);
        // Touches start at the centre line, the played time.
        float x = timeline.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(timeline, down, MotionEvent.ACTION_DOWN, x);
        for (int i = 1; i <= 4; i++) { // 30 px a move at 2 px a minute: one hour later in all
            Host.idleFor(150);
            touch(timeline, down, MotionEvent.ACTION_MOVE, x - 30 * i);
        }
        // A control starting with "7 " is sent while the drag is still going.
        Host.waitFor("a peek", () -> server.controls().stream().anyMatch(c -> c.startsWith("7 ")), 2000);
        touch(timeline, down, MotionEvent.ACTION_UP, x - 120);
        // Releasing sends a control starting with "13 ".
        Host.waitFor("the seek", () -> server.controls().stream().anyMatch(c -> c.startsWith("13 ")), 2000);
        long moved = shown().getTime() - before.getTime();
        // Dragging left 120 px moves 3600000 ms later, within a minute.
        assertTrue("moved " + moved, Math.abs(moved - 3600000) < 60000);
        tap(R.id.ctrl_play);
        Host.idleFor(1500);
        long played = shown().getTime() - before.getTime();
        // Playback continues from the sought time, not from the old one.
        assertTrue("plays from the new time: " + played, Math.abs(played - 3600000) < 60000);
        Host.idleFor(100);
        Host.save(camera, "timeline-seek");
    }

    @Test
    public void pinchingTheTimelineZoomsIt() throws Exception {
        open("Front Entrance");
        play(yesterdayAt(10, 30));
        View timeline = camera.findViewById(R.id.timeline_view);
        // The spacing between hour bands before zooming.
        int hour = toNextHour(drawn(R.id.timeline_view));
        float x = timeline.getWidth() / 2f, y = timeline.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // One finger goes down at the centre; span is ignored for one finger.
        timeline.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, x, y, 0, 1));
        // 1 << 8 puts pointer index 1 into the action. The fingers sit ±90 px from centre, 180
        // apart.
        timeline.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), x, y, 90, 2));
        // Spans of 100 to 200 in steps of 20 end with the fingers 400 px apart.
        for (int span = 100; span <= 200; span += 20) {
            timeline.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, x, y, span, 2));
        }
        timeline.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << 8), x, y, 200, 2));
        timeline.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, x, y, 0, 1));
        int zoomed = toNextHour(drawn(R.id.timeline_view));
        // The fingers end 400/180 ≈ 2.2 times as far apart, and the test requires the hour spacing
        // to grow more than 1.5 times.
        assertTrue(hour + " -> " + zoomed, zoomed > hour * 3 / 2);
    }

    @Test
    public void liveMenuGoesBackToLiveWithItsControlsAndStaysLiveAfterLeavingAndComingBack() throws Exception {
        // Cell 4 is the doors cell, which opens Front Door's camera screen.
        open(4, "Front Door");
        play(yesterdayAt(10, 30));
        // The door panel is hidden during playback and shown again with live.
        assertFalse("door panel hidden in playback", visible(R.id.doorControls));
        Host.idleFor(1000);
        shadowOf(camera).clickMenuItem(R.id.menu_live);
        Host.idleFor(1000);
        assertFalse("footers hidden", visible(R.id.camera_footer) || visible(R.id.camera_footer2));
        assertTrue("door panel back", visible(R.id.doorControls));
        // Counts 50037 before leaving, so a later rise would show playback starting again.
        int lookups = count(50037);
        leave();
        // Restart and resume bring the same activity back, so its surfaces must be created again.
        camera = controller.restart().resume().get();
        Host.createSurfaces(camera.getWindow().getDecorView());
        Host.idleFor(1500);
        assertEquals("no playback after coming back", lookups, count(50037));
        assertFalse("footers hidden", visible(R.id.camera_footer) || visible(R.id.camera_footer2));
        assertFrameDrawn(() -> { });
        Host.idleFor(100);
        Host.save(camera, "back-to-live");

        leave();
        open(1, "Lobby PTZ");
        play(yesterdayAt(10, 30));
        assertFalse("PTZ hidden in playback", visible(R.id.ptzControls));
        shadowOf(camera).clickMenuItem(R.id.menu_live);
        Host.idleFor(1000);
        assertTrue("PTZ back", visible(R.id.ptzControls));
        // Presets (50009) are asked for once and not again on the return to live.
        assertEquals("presets not asked for again", 1, count(50009));
        View right = camera.findViewById(R.id.imgPtzRight);
        long down = SystemClock.uptimeMillis();
        // Pressing the right arrow sends code 1; releasing it sends code 1 again, for a count of
        // 2.
        touch(right, down, MotionEvent.ACTION_DOWN, 20);
        Host.waitFor("the move", () -> count(1) == 1, 5000);
        touch(right, down, MotionEvent.ACTION_UP, 20);
        Host.waitFor("the stop", () -> count(1) == 2, 5000);
        Host.save(camera, "back-to-live-ptz");
    }

    // ------------------------------------------------------------------ helpers

    private void open(String name) throws Exception {
        // Cell 1 is the cameras cell.
        open(1, name);
    }

    /** Starts the stand-in and the app once, taps the row in the drawer cell (cameras or doors) and opens its camera screen. */
    private void open(int cell, String name) throws Exception {
        // Only the first call in a test starts the server and the app; later calls reuse both.
        if (server == null) {
            server = new StandInServer(0, 0);
            server.start();
            // The connection is saved before Host.start, so the app finds it when it starts.
            Host.saveConnection(server, "Guest", "View");
            main = Host.start();
        }
        ListView list = Host.openCell(main, cell);
        List<String> rows = Host.rows(list);
        int row = 0;
        // Rows are matched by prefix; if no row matches, get throws once row runs past the list.
        while (!rows.get(row).startsWith(name)) {
            row++;
        }
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Intent[] next = new Intent[1];
        // Polls for up to 5000 ms until main has started the camera screen.
        Host.waitFor("the camera screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 5000);
        // Built from the captured intent, so the camera id and any door id reach the screen.
        controller = Robolectric.buildActivity(FullscreenCameraActivity.class, next[0]).setup();
        camera = controller.get();
        Host.createSurfaces(camera.getWindow().getDecorView());
    }

    /** Leaves the screen: its surface goes, as on a phone, and the activity stops. */
    private void leave() {
        SurfaceView view = camera.findViewById(R.id.camera_view);
        // Calls every registered surfaceDestroyed callback before the pause and stop, as when a
        // phone's surface goes away.
        for (SurfaceHolder.Callback callback : ((Host.Holder) view.getHolder()).getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
        controller.pause().stop();
    }

    private static Calendar yesterdayAt(int hour, int minute) {
        // Seconds and milliseconds keep the current time's values; only day, hour and minute are
        // set.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, -1);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    private AlertDialog openPicker() {
        shadowOf(camera).clickMenuItem(R.id.menu_playback);
        // The picker is a fragment shown under this tag, and the wait gives it up to 2 s.
        Host.waitFor("the picker", () -> camera.getFragmentManager().findFragmentByTag("DateTimePickerDialogFragment") != null, 2000);
        return (AlertDialog) ((DialogFragment) camera.getFragmentManager().findFragmentByTag("DateTimePickerDialogFragment")).getDialog();
    }

    private void go(AlertDialog picker) {
        // Go is the picker's positive button.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the picker to close", () -> !picker.isShowing(), 2000);
    }

    /** Menu Playback, the date and time buttons with their pickers, then Go; waits for the first frame or the message. */
    private void play(Calendar when) {
        AlertDialog picker = openPicker();
        picker.findViewById(R.id.date_btn).performClick();
        // The date button has just opened this dialog, so it is the latest one.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the click handlers run before the next dialog opens.
        Host.idleFor(50);
        picker.findViewById(R.id.time_btn).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(50);
        go(picker);
        // Either the label gets text or a toast appears, whichever comes first, within 4 s.
        Host.waitFor("the first recorded frame or the no-video message",
                () -> label().length() > 0 || ShadowToast.getTextOfLatestToast() != null, 4000);
    }

    private void tap(int id) {
        camera.findViewById(id).performClick();
        // The idle lets the click's work run before the test reads any result.
        Host.idleFor(50);
    }

    private String label() {
        return ((TextView) camera.findViewById(R.id.timestamp_textview)).getText().toString();
    }

    private String speed() {
        return ((TextView) camera.findViewById(R.id.camera_playback_speed)).getText().toString();
    }

    /** The recorded time the label shows. */
    private Date shown() {
        try {
            // Parsed with the default date-time format; if the label's text does not fit it, the
            // test fails with that text.
            return DateFormat.getDateTimeInstance().parse(label());
        } catch (Exception e) {
            throw new AssertionError("label " + label(), e);
        }
    }

    private boolean visible(int id) {
        return camera.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int count(int code) {
        return (int) server.commands().stream().filter(c -> c == code).count();
    }

    /** Blanks the camera surface, does the action and waits for a frame to be drawn on it. */
    private void assertFrameDrawn(Runnable action) {
        Bitmap surface = Host.surfaceBitmap(camera.findViewById(R.id.camera_view));
        int cx = surface.getWidth() / 2, cy = surface.getHeight() / 2;
        // The bitmap is erased under its lock, so the erase cannot interleave with other code
        // holding the same lock.
        synchronized (surface) {
            surface.eraseColor(Color.BLACK);
        }
        action.run();
        // Any non-black centre pixel counts as a drawn frame.
        Host.waitFor("a frame on the surface", () -> surface.getPixel(cx, cy) != Color.BLACK, 3000);
    }

    private Bitmap drawn(int id) {
        View view = camera.findViewById(id);
        // The view is drawn into a fresh bitmap of its own size, so it must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels from the timeline's centre line to the next hour's band. */
    private static int toNextHour(Bitmap timeline) {
        // Samples row 12: band is the colour 3 px left of centre. The walk starts 3 px right of
        // centre, clear of the centre line, and moves right until the colour changes.
        int cx = timeline.getWidth() / 2, x = cx + 3, band = timeline.getPixel(cx - 3, 12);
        while (timeline.getPixel(x, 12) == band) {
            x++;
        }
        return x - cx;
    }

    private static void touch(View view, long down, int action, float x) {
        // A single pointer at the view's vertical middle.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Each event is recycled once it has been dispatched.
        event.recycle();
    }

    /** A one- or two-finger event, the fingers span apart around (x, y). */
    private static MotionEvent pinch(long down, int action, float x, float y, float span, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // With two fingers, they sit at x − span and x + span, so they are 2 × span apart.
            coords[i].x = fingers == 1 ? x : x + (i == 0 ? -span : span);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
