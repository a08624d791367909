/*
 * Test helpers that make Robolectric behave like a running phone. waitFor and idleFor advance the
 * paused main looper in 20 ms steps while real time passes, so work posted from background threads
 * gets delivered. follow and start take the Intent an activity asked to start and build that
 * activity, and openCell navigates the main screen's drawer. CanvasSurfaceView installs Holder as
 * every SurfaceView's holder. createSurfaces can then give each surface a bitmap and fire its
 * callbacks, and save lays those bitmaps over the drawn view tree into a PNG. texts and rows
 * flatten visible TextViews into strings for assertions.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import com.qualevan.vimobileplus.data.ConnectionInfo;
import com.qualevan.vimobileplus.data.DataLoaderImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part that Robolectric leaves out: it runs the main looper while the app's
 * background work finishes, starts the activity an activity asks for, gives SurfaceViews a
 * surface with a canvas over a bitmap, and saves what a screen shows as a PNG.
 */
public final class Host {

    private Host() {
    }

    /** Runs the main looper, its clock going with real time as a phone's does, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time. Each round advances the looper's clock by 20 ms, runs
        // what became due and checks the condition, then sleeps 20 ms of real time so background
        // threads can post more. The condition is checked before the deadline, so a condition met
        // in the last round still passes.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, as the app's background work goes on. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition turns true only once real time reaches end. The extra 1000 ms keeps
        // waitFor from timing out first: idleFor(3000) returns after about 3000 ms but would only
        // fail after 4000.
        waitFor("time to pass", () -> System.currentTimeMillis() >= end, millis + 1000);
    }

    /**
     * Runs the looper until every camera screen's action bar has hidden: its hide timer then ends in
     * the test that started it, not while Robolectric sets up the next test.
     */
    public static void endCameraScreenTimers() {
        // Every lifecycle stage is walked, so camera screens that are paused or stopped are waited
        // on too, not only the resumed one. Each gets up to 10 s for its bar to hide before
        // waitFor throws.
        for (Stage stage : Stage.values()) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (activity instanceof FullscreenCameraActivity) {
                    waitFor("the camera screen's bar to hide", () -> !activity.getActionBar().isShowing(), 10000);
                }
            }
        }
    }

    /** Waits until the activity asks for another one, then starts and shows that one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected, long millis) {
        // The one-element array lets the lambda keep the Intent it polled. getNextStartedActivity
        // removes it from Robolectric's queue, so calling it again would not return it.
        Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
        // Fails on a start of another class instead of building the wrong screen.
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        // setup() runs create, start, postCreate, resume and visible, so the returned screen is
        // resumed and shown.
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Starts the app from its launcher, as a phone does, and returns the main screen once loaded. */
    public static Activity_Main start() {
        // Built as the launcher would start it. Its initial load may take long, hence up to 60 s
        // for it to start Activity_Main.
        Activity_Initialize splash = Robolectric.buildActivity(Activity_Initialize.class).setup().get();
        return follow(splash, Activity_Main.class, 60000);
    }

    /** Saves a connection to the stand-in in the app's store, as a connect does, so the next start loads it. */
    public static void saveConnection(StandInServer server, String user, String password) {
        // The connection is written through the app's own loader, which is closed at once, so the
        // row is stored before start reads it. The address is always loopback; the name and both
        // ports come from server.
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        loader.saveConnection(new ConnectionInfo(0, server.serverName(), "127.0.0.1", server.dataPort(),
                server.commandPort(), "", 0, 0, user, password));
        loader.close();
    }

    /** The list the main screen shows for its current cell. */
    public static ListView cellList(Activity_Main main) {
        // Assumes the current cell's view is the first child of frame_container and is a ListView;
        // the cast throws otherwise.
        return (ListView) ((ViewGroup) main.findViewById(R.id.frame_container)).getChildAt(0);
    }

    /** Opens a cell of the main screen from its drawer, as a tap does, and returns its list. */
    public static ListView openCell(Activity_Main main, int cell) {
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Kept to tell the new cell's list apart from the one shown before the click.
        ListView before = cellList(main);
        drawer.performItemClick(drawer.getChildAt(cell), cell, cell);
        // Done when a different list is shown and it has laid out at least one row, or has nothing
        // to show. Math.min(1, count) drops the row demand for an empty list: 0 items need 0
        // children, 5 items need 1.
        waitFor("cell " + cell, () -> cellList(main) != before
                && cellList(main).getChildCount() >= Math.min(1, cellList(main).getCount()), 5000);
        return cellList(main);
    }

    /** Creates the surface of every SurfaceView on the screen, as the system does on a phone. */
    public static void createSurfaces(View view) {
        // Zero-size views are skipped because a bitmap needs a positive size, so this must run
        // after layout. The cast to Holder relies on CanvasSurfaceView being the configured
        // shadow.
        if (view instanceof SurfaceView && view.getWidth() > 0 && view.getHeight() > 0) {
            Holder holder = (Holder) ((SurfaceView) view).getHolder();
            holder.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            // The callbacks are copied to an array first, so one that adds or removes callbacks
            // does not disturb the loop. Each gets surfaceCreated, then surfaceChanged with the
            // view's size.
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Saves the screen, surfaces included, as target/screens/NAME.png and returns the picture. */
    public static Bitmap save(Activity activity, String name) {
        return save(activity.getWindow().getDecorView(), name);
    }

    /** Saves what a window's root view (a screen's or a dialog's) shows as target/screens/NAME.png. */
    public static Bitmap save(View root, String name) {
        // Math.max(1, …) keeps a root not yet laid out (0x0) from failing createBitmap; it yields
        // a 1x1 picture instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Surface content lives in Holder bitmaps, not in the view tree, so it is painted after
        // root.draw, over the views.
        drawSurfaces(root, canvas);
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory. mkdirs creates target/screens if missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("  picture: " + file.getPath());
        return bitmap;
    }

    /** Draws each surface where its view is, then the views above it again, as the phone composes them. */
    private static void drawSurfaces(View view, Canvas canvas) {
        // Only visible views are walked, so an invisible or gone group hides its surfaces too. A
        // surface without a bitmap is skipped and drawn only as its view.
        if (view instanceof SurfaceView && view.getVisibility() == View.VISIBLE) {
            Bitmap frame = ((Holder) ((SurfaceView) view).getHolder()).bitmap;
            if (frame != null) {
                drawAt(view, canvas, frame);
                // After a surface's frame is painted, every later visible sibling of the surface
                // and of each ancestor is drawn again. Views that come after it in drawing order
                // thus cover the frame as on a phone: a surface at index 0 with controls at index
                // 1 gets the controls redrawn on top.
                for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++) {
                        if (parent.getChildAt(i).getVisibility() == View.VISIBLE) {
                            drawAt(parent.getChildAt(i), canvas, null);
                        }
                    }
                }
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /**
     * Both cases draw at the view's position in the window. That matches the canvas from save,
     * which draws the window's root from 0,0. A frame is copied unscaled at its own size.
     */
    private static void drawAt(View view, Canvas canvas, Bitmap frame) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.save();
        canvas.translate(at[0], at[1]);
        if (frame == null) {
            view.draw(canvas);
        } else {
            // The copy holds the bitmap's monitor, so any thread that draws into it while holding
            // the same monitor waits until the copy ends.
            synchronized (frame) {
                canvas.drawBitmap(frame, 0, 0, null);
            }
        }
        canvas.restore();
    }

    /** The texts a view shows, in order, joined with " / ". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        // A hidden view adds nothing, and neither do its descendants.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts count, and the separator goes only between texts: "A", "", "B"
        // gives "A / B". Children are visited in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(sb.length() > 0 ? " / " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** The texts of each row a list shows, one entry a row. */
    public static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, so rows scrolled off screen are not in the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The bitmap a SurfaceView shows, or null before its surface is created. */
    public static Bitmap surfaceBitmap(SurfaceView view) {
        // The cast relies on CanvasSurfaceView being the shadow in use.
        return ((Holder) view.getHolder()).bitmap;
    }

    /** A SurfaceView whose holder hands out a canvas over a bitmap, through the holder and the Surface. */
    @Implements(SurfaceView.class)
    public static class CanvasSurfaceView extends ShadowSurfaceView {
        /**
         * One Holder lives as long as its view, so the bitmap createSurfaces sets is the one later
         * lockCanvas calls draw into.
         */
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Volatile because createSurfaces writes it on the test thread while the app may read it
         * from its own drawing thread.
         */
        volatile Bitmap bitmap;
        /**
         * The Surface hands out the holder's canvas and counts as valid only once a bitmap exists.
         */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return bitmap != null;
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return Holder.this.lockCanvas();
            }

            // Nothing to post: drawing went straight into the bitmap.
            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };

        @Override
        public Canvas lockCanvas() {
            // Each call wraps the same bitmap in a new Canvas; it returns null before
            // createSurfaces, so callers see no surface yet.
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        /**
         * Nothing to post: drawing went straight into the bitmap that save copies.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            // Empty before a bitmap exists, otherwise the bitmap's full size.
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
