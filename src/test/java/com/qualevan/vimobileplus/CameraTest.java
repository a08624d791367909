/*
 * Drives the app against a fresh StandInServer per test. start builds the server with a
 * test-specific ID and extra cameras, saves a Guest connection and launches the main screen. open
 * walks from the Cameras cell to FullscreenCameraActivity and creates its surfaces. Checks read
 * the server's recorded command codes through count and the camera view's pixels through frame,
 * lit and waitForNewFrame, while touch builds multi-pointer events. The After method ends the
 * screen's timers, destroys its surfaces and stops the server, in that order.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen (live video, PTZ, presets, digital zoom) and the camera pictures in lists and grids. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * Set by start and open; stop() tears down only what was set, since either may be null when a
     * test fails early.
     */
    private StandInServer server;
    private FullscreenCameraActivity screen;

    @After
    public void stop() {
        // Timers go first, then the surface with its video thread, then the server; each step is
        // skipped when the test never got that far.
        Host.endCameraScreenTimers();
        if (screen != null) { // leaving the screen destroys its surface, which ends the video thread
            for (SurfaceHolder.Callback c : ((Host.Holder) camera().getHolder()).getCallbacks()) {
                c.surfaceDestroyed(camera().getHolder());
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The cameras' list rows show the server name given here after each camera name, which open
     * relies on. Names in added become extra cameras before the server starts.
     */
    private Activity_Main start(int serverID, String... added) throws Exception {
        server = new StandInServer(0, 0, serverID, "Stand-in Server");
        for (String name : added) {
            server.addCamera(name);
        }
        server.start();
        Host.saveConnection(server, "Guest", "View");
        return Host.start();
    }

    /** Taps the camera in the Cameras cell and shows its screen with its surface created. */
    private FullscreenCameraActivity open(Activity_Main main, String name) {
        ListView list = Host.openCell(main, 1);
        // Rows read as camera / server, and indexOf gives -1 when the camera is absent.
        // getChildAt(at) matches position at only while the list is still scrolled to its top.
        int at = Host.rows(list).indexOf(name + " / Stand-in Server");
        list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
        // Waits up to 5 s for the tap to open the camera screen; the screen is kept in the field
        // so stop() can end its video.
        screen = Host.follow(main, FullscreenCameraActivity.class, 5000);
        Host.createSurfaces(screen.getWindow().getDecorView());
        return screen;
    }

    private CameraView camera() {
        return screen.findViewById(R.id.camera_view);
    }

    /** A copy of what the camera view shows now. */
    private Bitmap frame() {
        Bitmap b = Host.surfaceBitmap(camera());
        // The copy is made while holding the bitmap's monitor, so code that locks the same bitmap
        // cannot change it mid-copy; later comparisons use the frozen, immutable copy.
        synchronized (b) {
            return b.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private static boolean lit(Bitmap b) {
        int lit = 0;
        // Samples every eighth pixel in each direction; the mask drops alpha, so only a non-black
        // colour counts as lit.
        for (int x = 0; x < b.getWidth(); x += 8) {
            for (int y = 0; y < b.getHeight(); y += 8) {
                lit += (b.getPixel(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        // More than half the samples must be lit: for 640 by 480 that is 80 times 60 = 4800
        // samples, so at least 2401 lit.
        return lit > (b.getWidth() / 8) * (b.getHeight() / 8) / 2;
    }

    /** Waits until the view shows a picture that differs from the one given, i.e. new video frames. */
    private void waitForNewFrame(Bitmap before, long millis) {
        // Both conditions call frame() afresh. before is a copy, so sameAs compares pixels, and a
        // mostly black picture never passes.
        Host.waitFor("a new frame", () -> lit(frame()) && !frame().sameAs(before), millis);
    }

    private int count(int code) {
        int n = 0;
        // Counts how often the server has received the command code so far.
        for (int c : server.commands()) {
            n += c == code ? 1 : 0;
        }
        return n;
    }

    private static void touch(View view, int action, float[]... points) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer IDs are the array indexes 0, 1, and so on, and every event carries the same
            // down and event time.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after coords are meta state 0, button state 0, precision 1 on both axes,
        // device 0, edge flags 0, a touchscreen source and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static List<Drawable> pictures(AbsListView list, int imageID) {
        List<Drawable> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the children currently laid out are read, that is, the visible rows or cells.
            out.add(((ImageView) list.getChildAt(i).findViewById(imageID)).getDrawable());
        }
        return out;
    }

    private static boolean allBitmaps(List<Drawable> pictures) {
        for (Drawable d : pictures) {
            if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
                return false;
            }
        }
        // An empty list counts as not ready, so a wait does not pass before any row exists.
        return !pictures.isEmpty();
    }

    /** Each row or cell shows the picture the app keeps for the camera it shows now. */
    private static void eachShowsItsOwnCamera(AbsListView list, int imageID, String cacheKey) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(imageID);
            // assertSame demands the very bitmap object cached under the prefix plus the view's
            // tag, so a picture that arrived for a camera the row showed earlier fails it.
            assertSame("camera " + image.getTag(), App.getMemCache().get(cacheKey + image.getTag()),
                    ((BitmapDrawable) image.getDrawable()).getBitmap());
        }
    }

    /**
     * Fourteen extra cameras make the lists long enough to scroll two screens.
     */
    private static final String[] FOURTEEN_MORE = {"Dock 1", "Dock 2", "Dock 3", "Dock 4", "Dock 5", "Dock 6",
        "Dock 7", "Dock 8", "Dock 9", "Dock 10", "Dock 11", "Dock 12", "Dock 13", "Dock 14"};

    private AbsListView grid(Activity_Main main, int cell) {
        ListView list = Host.openCell(main, cell);
        // The first row of the chosen cell opens a LayoutActivity; cell 0 gives the server grid
        // and cell 3 a layout grid, as the saved picture names show.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity grid = Host.follow(main, LayoutActivity.class, 5000);
        AbsListView cells = grid.findViewById(R.id.gridView1);
        Host.waitFor("previews", () -> allBitmaps(pictures(cells, R.id.grid_item_image)), 10000);
        Host.save(grid, cell == 0 ? "thumbnails_server_grid" : "thumbnails_layout_grid");
        return cells;
    }

    @Test
    public void listsAndGridsShowCameraPicturesAndASecondLookComesFromTheCache() throws Exception {
        // A server of its own, so no picture of an earlier test sits in the app's memory cache.
        Activity_Main main = start(5);
        ListView cameras = Host.openCell(main, 1);
        Host.waitFor("thumbnails", () -> allBitmaps(pictures(cameras, R.id.iv_directory_item_icon)), 10000);
        // The first look sends command 370 exactly three times; the later checks compare against
        // this kind of count.
        assertEquals(3, count(370));
        Host.save(main, "thumbnails_cameras");

        ListView doors = Host.openCell(main, 4);
        Host.waitFor("door thumbnails", () -> allBitmaps(pictures(doors, R.id.iv_directory_item_icon)), 10000);
        Host.save(main, "thumbnails_doors");

        // The count is taken after the doors cell, so the comparison measures only the second look
        // at the cameras.
        int asked = count(370);
        ListView again = Host.openCell(main, 1);
        // No wait here: the pictures must be there at once, which only the memory cache can
        // supply.
        assertTrue(allBitmaps(pictures(again, R.id.iv_directory_item_icon)));
        assertEquals("the second look came from the cache", asked, count(370));

        grid(main, 0);
        asked = count(370);
        grid(main, 3);
        assertEquals("the layout grid took the server grid's previews from the cache", asked, count(370));
    }

    @Test
    public void rowsScrolledToOtherCamerasBeforeTheirPicturesCameShowTheirOwnCameras() throws Exception {
        ListView cameras = Host.openCell(start(6, FOURTEEN_MORE), 1);
        // Two screens down at once: the rows of the screen between went to other cameras before their pictures came.
        cameras.scrollListBy(cameras.getHeight());
        cameras.scrollListBy(cameras.getHeight());
        Host.waitFor("thumbnails", () -> allBitmaps(pictures(cameras, R.id.iv_directory_item_icon)), 10000);
        // Extra idle time lets late replies for the cameras the rows showed earlier arrive, so the
        // check below would catch one that overwrote a row.
        Host.idleFor(500);
        eachShowsItsOwnCamera(cameras, R.id.iv_directory_item_icon, "THUMBNAIL_CACHE_");
    }

    @Test
    public void gridCellsScrolledToOtherCamerasBeforeTheirPreviewsCameShowTheirOwnCameras() throws Exception {
        Activity_Main main = start(7, FOURTEEN_MORE);
        ListView servers = Host.openCell(main, 0);
        // Opens the first server's grid directly, without grid(), so no picture is saved and the
        // only wait comes after scrolling.
        servers.performItemClick(servers.getChildAt(0), 0, servers.getItemIdAtPosition(0));
        AbsListView cells = Host.follow(main, LayoutActivity.class, 5000).findViewById(R.id.gridView1);
        cells.scrollListBy(cells.getHeight()); // as above, two screens down at once
        cells.scrollListBy(cells.getHeight());
        Host.waitFor("previews", () -> allBitmaps(pictures(cells, R.id.grid_item_image)), 10000);
        Host.idleFor(500);
        eachShowsItsOwnCamera(cells, R.id.grid_item_image, "PREVIEW_CACHE_");
    }

    @Test
    public void liveViewWithHardwareAccelerationDrawsTheDataPortFrames() throws Exception {
        open(start(1), "Front Entrance");
        Bitmap first = frame();
        waitForNewFrame(first, 10000);
        // A second change within 3 s shows the video keeps moving instead of stopping at one
        // picture.
        waitForNewFrame(frame(), 3000);
        assertEquals("no MJPEG stream on the command port", 0, count(50015));
        Host.save(screen, "live_hardware_acceleration");
    }

    @Test
    public void liveViewOnTheDataPortDrawsFramesThatDoNotStartTheBuffer() throws Exception {
        Activity_Main main = start(1);
        // Set before open, so the live connection the screen makes already gets this setting.
        server.setLivePreamble(3);
        open(main, "Front Entrance");
        waitForNewFrame(frame(), 10000);
    }

    @Test
    public void liveViewWithoutHardwareAccelerationDrawsThe50015Frames() throws Exception {
        // commit is synchronous, so the setting is stored before open starts the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_hardware_acceleration", false).commit();
        open(start(1), "Front Entrance");
        waitForNewFrame(frame(), 10000);
        waitForNewFrame(frame(), 3000);
        // Exactly one 50015 request, made once for the stream however many frames are drawn.
        assertEquals(1, count(50015));
        Host.save(screen, "live_mjpeg");
    }

    @Test
    public void liveViewComesBackAfterTheServerDropsTheStream() throws Exception {
        open(start(1), "Front Entrance");
        waitForNewFrame(frame(), 10000);
        // The ports are saved so the new server listens where the app connects.
        int commandPort = server.commandPort(), dataPort = server.dataPort();
        server.stop(); // the server restarts: the live connection drops
        server = new StandInServer(commandPort, dataPort);
        server.start();
        // A short idle before waiting; the frame compared against is taken after it.
        Host.idleFor(300);
        waitForNewFrame(frame(), 10000);
    }

    @Test
    public void ptzButtonsSendTheMoveAndItsStopAndTheCameraTurns() throws Exception {
        open(start(1), "Lobby PTZ");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ptzControls).getVisibility());
        View right = screen.findViewById(R.id.imgPtzRight);
        touch(right, MotionEvent.ACTION_DOWN, new float[] {20, 20});
        // Each press and each release sends one command with code 1, so the count is 1 after the
        // press and 2 after the release.
        Host.waitFor("the move", () -> count(1) == 1, 5000);
        Host.idleFor(1000);
        touch(right, MotionEvent.ACTION_UP, new float[] {20, 20});
        Host.waitFor("the stop", () -> count(1) == 2, 5000);
        String moved = server.ptzState(101);
        // Pan 9 to 19 with tilt 0 and zoom 1x is accepted, which allows slack in how long the
        // button was actually held.
        assertTrue(moved, moved.matches("pan (9|1[0-9]) tilt 0 zoom 1x"));
        Host.idleFor(1000);
        // A second later the state is unchanged, so the release stopped the motion.
        assertEquals("the stop ended the move", moved, server.ptzState(101));
        waitForNewFrame(frame(), 3000);
        Host.save(screen, "ptz_panned_right");
    }

    @Test
    public void anOrdinaryCameraHidesThePtzButtonsAndThePresetsMenu() throws Exception {
        open(start(1), "Front Entrance");
        assertEquals(View.GONE, screen.findViewById(R.id.ptzControls).getVisibility());
        // For a camera without PTZ, the presets item stays hidden and the presets command is never
        // sent.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_presets).isVisible());
        assertEquals("no presets asked for", 0, count(50009));
    }

    @Test
    public void presetsMenuListsThePresetsAndChoosingOneMovesTheCamera() throws Exception {
        open(start(1), "Lobby PTZ");
        // The screen asks for presets once by itself; the idle lets the reply update the menu
        // before it is checked.
        Host.waitFor("the presets", () -> count(50009) == 1, 5000);
        Host.idleFor(300);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_presets).isVisible());
        shadowOf(screen).clickMenuItem(R.id.menu_presets);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            names.add(String.valueOf(items.getItemAtPosition(i)));
        }
        assertEquals(List.of("Entrance", "Reception Desk", "Stairs"), names);
        // Item 1 is Reception Desk; recalling it moves the server's camera to that preset's pan,
        // tilt and zoom.
        shadowOf(dialog).clickOnItem(1);
        Host.waitFor("the recall", () -> server.ptzState(101).equals("pan 30 tilt -20 zoom 3x"), 5000);
    }

    @Test
    public void pinchScalesTheVideoAndADragPansItOnlyWhileZoomed() throws Exception {
        open(start(1), "Front Entrance");
        View panel = screen.findViewById(R.id.digital_ptz_panel);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) camera().getLayoutParams();
        // Size at 1x, before any gesture.
        int width = params.width, height = params.height;

        touch(panel, MotionEvent.ACTION_DOWN, new float[] {100, 200});
        touch(panel, MotionEvent.ACTION_MOVE, new float[] {130, 220});
        touch(panel, MotionEvent.ACTION_UP, new float[] {130, 220});
        // At 1x the drag of 30 by 20 leaves the margin at 0.
        assertEquals("a drag at 1x does not pan", 0, params.leftMargin);

        float[][] from = {{110, 160}, {210, 310}};
        touch(panel, MotionEvent.ACTION_DOWN, from[0]);
        // POINTER_DOWN with index 1 shifted into the action bits adds the second finger.
        touch(panel, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        // The fingers start 100 by 150 apart; after 40 steps of 30 and 40 outward per finger they
        // are 2500 by 3350 apart, far past the cap.
        for (int step = 1; step <= 40; step++) { // the fingers end some 20 times as far apart
            touch(panel, MotionEvent.ACTION_MOVE, new float[] {110 - 30 * step, 160 - 40 * step},
                    new float[] {210 + 30 * step, 310 + 40 * step});
        }
        touch(panel, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {-10, 0}, new float[] {330, 470});
        touch(panel, MotionEvent.ACTION_UP, new float[] {-10, 0});
        params = (ViewGroup.MarginLayoutParams) camera().getLayoutParams();
        assertEquals("the zoom stops at 10x", 10 * width, params.width);
        // Height keeps the 1x aspect ratio: for 640 by 360, width 6400 gives height 3600.
        assertEquals(Math.round((float) height / width * params.width), params.height);

        int left = params.leftMargin, top = params.topMargin;
        touch(panel, MotionEvent.ACTION_DOWN, new float[] {100, 200});
        touch(panel, MotionEvent.ACTION_MOVE, new float[] {130, 220});
        touch(panel, MotionEvent.ACTION_UP, new float[] {130, 220});
        // Zoomed in, the same 30 by 20 drag moves the margins by exactly 30 and 20.
        assertEquals(left + 30, params.leftMargin);
        assertEquals(top + 20, params.topMargin);
    }
}
