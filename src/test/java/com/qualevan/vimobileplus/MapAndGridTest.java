/*
 * Robolectric tests that open facility maps and camera grids from the main screen's cells, with
 * servers started through the StandIns rule, then check the views those screens build. openMap
 * taps a row in the maps cell and uses open to catch the started intent and build a MapActivity.
 * It then waits until overlay views appear, and markers and labelled read those overlays back out
 * of the map layout. touch, pinch and drag build finger gestures and send them to the map's zoom
 * view. The grid tests use waitForGrid to poll until every grid cell has a preview bitmap before
 * asserting. Each test saves its servers before Host.start, so the app finds them when it starts.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facility maps (maps cell, map view, marker taps, labels) and the layout and server camera grids. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAndGridTest {

    /**
     * Each test calls startSaved on this rule first, before the app is launched.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    /** Like Host.follow, but hands back the controller so the test can pause and resume the screen. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        // A one-element array lets the polling lambda hand the intent it found back out, since a
        // lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Polls for up to 5000 ms until the source activity has started something.
        Host.waitFor(expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 5000);
        // Fails at once if a different activity was launched.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // Building from the captured intent carries its extras into the new activity; setup takes
        // it through create, start and resume.
        return Robolectric.buildActivity(expected, next[0]).setup();
    }

    private static void tapRow(ListView list, int position) {
        // getChildAt indexes on-screen children, so this works only for rows that are laid out and
        // visible.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** Opens a map from the maps cell and waits until its markers are on it. */
    private static ActivityController<MapActivity> openMap(Activity_Main main, int row) {
        // Cell 2 is the maps cell, as mapsCellShowsAThumbnailOfEachMap shows.
        tapRow(Host.openCell(main, 2), row);
        ActivityController<MapActivity> map = open(main, MapActivity.class);
        // Markers arrive after the map loads, so this waits up to 10 s for at least one overlay.
        Host.waitFor("markers", () -> markers(map.get()).size() > 0, 10000);
        return map;
    }

    /** The views the map screen added over the map image: markers and labels. */
    private static List<View> markers(MapActivity map) {
        RelativeLayout layer = map.findViewById(R.id.map);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) {
            // Skips the map image itself, so only the overlays are counted.
            if (layer.getChildAt(i).getId() != R.id.iv_map) {
                views.add(layer.getChildAt(i));
            }
        }
        return views;
    }

    private static View labelled(MapActivity map, String name) {
        for (View v : markers(map)) {
            if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
                // A label is laid out RIGHT_OF its marker, so the anchor id in its layout rules
                // finds the marker view. The marker is returned, not the label.
                return map.findViewById(((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF]);
            }
        }
        // Fails the test when no label carries that text.
        throw new AssertionError("no label " + name);
    }

    private static boolean hasBitmap(ImageView view) {
        // True only when a real bitmap is set, not some other drawable type or a BitmapDrawable
        // without a bitmap.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test
    public void mapsCellShowsAThumbnailOfEachMap() throws Exception {
        // Saved before Host.start, so the app sees the server when it comes up.
        standIns.startSaved(1, "Stand-in Server");
        Activity_Main main = Host.start();
        ListView maps = Host.openCell(main, 2);
        // The loop alone would pass on an empty list, because zero children return true. The final
        // count check makes the wait hold until exactly two rows each have a thumbnail.
        Host.waitFor("thumbnails", () -> {
            for (int i = 0; i < maps.getChildCount(); i++) {
                if (!hasBitmap(maps.getChildAt(i).findViewById(R.id.iv_directory_item_icon))) {
                    return false;
                }
            }
            return maps.getChildCount() == 2;
        }, 10000);
        // Each row reads map name, then server name.
        assertEquals(List.of("Ground Floor / Stand-in Server", "Upper Floor / Stand-in Server"), Host.rows(maps));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) maps.getChildAt(0).findViewById(R.id.iv_directory_item_icon)).getDrawable()).getBitmap();
        // Worked example: the scale is min(160/800, 90/600) = 0.15, so the 800x600 map becomes
        // 120x90.
        assertEquals("800x600 map fitted to a 160x90 dp box", 120, thumb.getWidth());
        assertEquals(90, thumb.getHeight());
        Host.save(main, "maps_cell");
    }

    @Test
    public void mapShowsItsImageAndMarkersAndResumingAddsNoMore() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        ActivityController<MapActivity> controller = openMap(Host.start(), 0);
        MapActivity map = controller.get();
        // Row 0 is the Ground Floor map.
        assertEquals("Ground Floor", map.getActionBar().getTitle().toString());
        Bitmap image = ((BitmapDrawable) ((ImageView) map.findViewById(R.id.iv_map)).getDrawable()).getBitmap();
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());
        View camera = labelled(map, "Lobby PTZ");
        labelled(map, "Front Door");
        labelled(map, "Upper Floor");
        // Six overlays: three markers, each with a label, as labelVisibility later expects three
        // labels.
        assertEquals(6, markers(map).size());
        // Positions are thousandths of the map as shown, less a 16 px offset: camera (500, 420).
        ImageView shown = map.findViewById(R.id.iv_map);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) camera.getLayoutParams();
        // Worked example: an x of 500 thousandths is half the shown width, less the 16 px offset.
        assertEquals(shown.getWidth() / 2 - 16, at.leftMargin);
        // A y of 420 thousandths is 0.42 of the shown height, less 16.
        assertEquals((int) (shown.getHeight() * 0.42) - 16, at.topMargin);
        // The marker's rotation is applied to its view as 270 degrees.
        assertEquals(270f, camera.getRotation(), 0f);
        Host.save(map, "map");

        // Pause and resume make the screen reload. The wait passes once the overlays change,
        // either in count or because the old camera view is gone. The count must then be back to
        // 6, so old overlays were replaced, not added to.
        controller.pause().resume();
        Host.waitFor("reload", () -> markers(map).size() != 6 || !markers(map).contains(camera), 10000);
        assertEquals(6, markers(map).size());
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        // xy holds x, y pairs, one pointer per pair.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids match their indexes, 0 to n-1, as a real two-finger stream has them.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events share the gesture's down time, so they read as one stream; the zeros and ones
        // fill meta state, buttons, precision, device, edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on (cx, cy) spreading diagonally from one distance to the next. */
    private static void pinch(View view, float cx, float cy, float... spans) {
        long down = SystemClock.uptimeMillis();
        // Each finger sits d from the centre on both axes, so the fingers are 2d√2 apart, which
        // equals the span. For a span of 200, d ≈ 70.7.
        float d = (float) (spans[0] / 2 / Math.sqrt(2));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, cx - d, cy - d));
        // Pointer index 1, shifted into the action, marks the second finger going down.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - d, cy - d, cx + d, cy + d));
        // Each span becomes one move event.
        for (float span : spans) {
            d = (float) (span / 2 / Math.sqrt(2));
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, cx - d, cy - d, cx + d, cy + d));
        }
        // The second finger lifts at the last spread, then the first finger lifts.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - d, cy - d, cx + d, cy + d));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, cx - d, cy - d));
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        // Four equal steps make the movement read as a continuous drag rather than a jump.
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4));
        }
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    @Test
    public void pinchZoomAndPanMoveTheMapAndItsMarkersTogether() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        MapActivity map = openMap(Host.start(), 0).get();
        View zoom = map.findViewById(R.id.zoom);
        View camera = labelled(map, "Lobby PTZ");
        // The marker's centre, in its parent's coordinates, before any zoom.
        float cx = camera.getLeft() + camera.getWidth() / 2f, cy = camera.getTop() + camera.getHeight() / 2f;
        // Spread two fingers about (160, 330), below the markers, to twice the distance in two steps; two
        // fingers then rest there without changing the zoom; then drag down 200 px.
        pinch(zoom, 160, 330, 200, 240, 360, 480);
        // Ten equal spans of 300 keep the finger distance fixed.
        pinch(zoom, 160, 330, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300);
        drag(zoom, 160, 300, 0, 200);
        Host.save(map, "map_zoomed");
        // The camera marker is now at 2 * (c - f) + f + pan on the screen; a tap there opens it.
        float x = 2 * (cx - 160) + 160, y = 2 * (cy - 330) + 330 + 200;
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point with no move in between count as a tap.
        zoom.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        zoom.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
        Intent intent = open(map, FullscreenCameraActivity.class).getIntent();
        // 101 is the Lobby PTZ camera, the same id that
        // markerTapsOpenTheCameraLiveTheDoorAndTheNestedMap gets by clicking it.
        assertEquals(101, intent.getIntExtra("ENTERPRISE_ID", -1));
    }

    @Test
    public void markerTapsOpenTheCameraLiveTheDoorAndTheNestedMap() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        MapActivity map = openMap(Host.start(), 0).get();

        // labelled returns the marker, so the click lands on the marker view, not on its label.
        labelled(map, "Lobby PTZ").performClick();
        FullscreenCameraActivity camera = open(map, FullscreenCameraActivity.class).get();
        assertEquals(101, camera.getIntent().getIntExtra("ENTERPRISE_ID", -1));
        // The camera screen's surfaces are created before the test waits for video on them.
        Host.createSurfaces(camera.getWindow().getDecorView());
        SurfaceView video = camera.findViewById(R.id.camera_view);
        // The null check comes first because the surface bitmap may not exist yet. A non-zero
        // centre pixel means a frame was drawn.
        Host.waitFor("live picture", () -> Host.surfaceBitmap(video) != null
                && Host.surfaceBitmap(video).getPixel(video.getWidth() / 2, video.getHeight() / 2) != 0, 10000);
        camera.finish();

        labelled(map, "Front Door").performClick();
        FullscreenCameraActivity door = open(map, FullscreenCameraActivity.class).get();
        assertEquals(102, door.getIntent().getIntExtra("ENTERPRISE_ID", -1));
        // A door marker opens its camera with both the camera id and the door id, and the door
        // controls are shown.
        assertEquals(401, door.getIntent().getIntExtra("DOOR_ID", -1));
        assertEquals(View.VISIBLE, door.findViewById(R.id.doorControls).getVisibility());
        door.finish();

        labelled(map, "Upper Floor").performClick();
        MapActivity upper = open(map, MapActivity.class).get();
        // The Upper Floor map has one marker plus its label.
        Host.waitFor("upper floor markers", () -> markers(upper).size() == 2, 10000);
        assertEquals("Upper Floor", upper.getActionBar().getTitle().toString());
        // Index 1 is the label, so each marker comes before its label in child order.
        assertEquals("Parking Lot", ((TextView) markers(upper).get(1)).getText().toString());
        // The rotation is read from the marker that labelled returns.
        assertEquals(180f, labelled(upper, "Parking Lot").getRotation(), 0f);
    }

    private static List<Integer> labelVisibility(MapActivity map) {
        List<Integer> v = new ArrayList<>();
        for (View view : markers(map)) {
            if (view instanceof TextView) {
                // Only labels are TextViews, so marker images are left out.
                v.add(view.getVisibility());
            }
        }
        return v;
    }

    @Test
    public void toggleLabelsHidesAndShowsTheNamesAndIsKept() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        Activity_Main main = Host.start();
        MapActivity map = openMap(main, 0).get();
        List<Integer> shown = List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        List<Integer> hidden = List.of(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        assertEquals(shown, labelVisibility(map));
        // Hiding sets labels INVISIBLE, not GONE.
        shadowOf(map).clickMenuItem(R.id.toggle_labels);
        assertEquals(hidden, labelVisibility(map));
        Host.save(map, "map_no_labels");
        map.finish();

        // A fresh MapActivity opened from main shows that the hidden state outlives the screen
        // that set it.
        MapActivity again = openMap(main, 0).get();
        assertEquals("the choice is kept", hidden, labelVisibility(again));
        shadowOf(again).clickMenuItem(R.id.toggle_labels);
        assertEquals(shown, labelVisibility(again));
    }

    private static GridView grid(LayoutActivity activity) {
        // The grid is the first child of the content view.
        return (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the grid to show the cameras named, each with its preview picture. */
    private static GridView waitForGrid(LayoutActivity activity, String... names) {
        Host.waitFor("grid of " + List.of(names), () -> {
            GridView grid = grid(activity);
            // The grid is null until the content is set, and the names must match in order.
            if (grid == null || !Host.rows(grid).equals(List.of(names))) {
                return false;
            }
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView preview = grid.getChildAt(i).findViewById(R.id.grid_item_image);
                // Every preview must be visible and hold a bitmap before the grid counts as ready.
                if (preview.getVisibility() != View.VISIBLE || !hasBitmap(preview)) {
                    return false;
                }
            }
            return true;
        }, 10000);
        return grid(activity);
    }

    @Test
    public void layoutGridShowsItsCamerasSwitchesLayoutsOpensACameraAndGoesUp() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        Activity_Main main = Host.start();
        // Cell 3 lists layouts, and row 0 opens the first one.
        tapRow(Host.openCell(main, 3), 0);
        LayoutActivity layout = open(main, LayoutActivity.class).get();
        GridView grid = waitForGrid(layout, "Lobby PTZ", "Front Entrance", "Parking Lot");
        // Previews are asked for as width x height: a 640x480 camera in a 160 px wide, 4:3 cell.
        Bitmap preview = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_image)).getDrawable()).getBitmap();
        // Worked example: a 160 px wide cell at 4:3 is 160 × 3 / 4 = 120 px high.
        assertEquals(160, preview.getWidth());
        assertEquals(120, preview.getHeight());
        Host.save(layout, "layout_grid");

        // Navigation item 1 is another layout, holding only Front Entrance.
        layout.getActionBar().setSelectedNavigationItem(1);
        grid = waitForGrid(layout, "Front Entrance");
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        // Front Entrance opens with id 102.
        assertEquals(102, open(layout, FullscreenCameraActivity.class).getIntent().getIntExtra("ENTERPRISE_ID", -1));

        // Home goes up to Activity_Main and finishes the layout screen.
        shadowOf(layout).clickMenuItem(android.R.id.home);
        open(layout, Activity_Main.class);
        assertTrue(layout.isFinishing());
    }

    @Test
    public void serverGridShowsItsCamerasSwitchesServersAndOpensServerInfoAndLog() throws Exception {
        standIns.startSaved(1, "Stand-in Server");
        // The second server's camera 1101 is renamed, so its grid can be told apart from the
        // first.
        standIns.startSaved(2, "Second Server").renameCamera(1101, "Loading Dock");
        Activity_Main main = Host.start();
        ListView list = Host.cellList(main);
        assertEquals(List.of("Second Server / 3 cameras", "Stand-in Server / 3 cameras"), Host.rows(list));
        tapRow(list, 1);
        LayoutActivity layout = open(main, LayoutActivity.class).get();
        waitForGrid(layout, "Front Entrance", "Lobby PTZ", "Parking Lot");
        Host.save(layout, "server_grid");

        // Navigation item 0 switches to Second Server, which Loading Dock confirms.
        layout.getActionBar().setSelectedNavigationItem(0);
        waitForGrid(layout, "Front Entrance", "Loading Dock", "Parking Lot");
        shadowOf(layout).clickMenuItem(R.id.menu_server_info);
        ServerInfoActivity info = open(layout, ServerInfoActivity.class).get();
        // Server info follows the server selected in the grid, not the one first opened.
        assertEquals("Second Server", info.getActionBar().getTitle().toString());
        shadowOf(layout).clickMenuItem(R.id.menu_system_log);
        // The log screen gets the id 2, the number the selected server was saved under.
        assertEquals(2, open(layout, ExpandableLogViewerActivity.class).getIntent().getIntExtra("ENTERPRISE_ID", -1));
    }
}
