/*
 * Runs the whole app under Robolectric against a StandInServer. It starts the server unless the
 * standin property is off, builds the launch activity and follows it to the main screen. It then
 * opens the first six drawer cells in turn, printing each screen's texts or rows and saving its
 * picture. The server is stopped in finally, even when a step fails.
 */
package com.qualevan.vimobileplus;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start: the stand-in server on localhost (ports 4011/4010) and the app from its launcher, as
 * a phone starts it. Prints what each screen shows and saves its picture under target/screens/.
 * Run it with the README's start command; it is not part of the test run. With -Dstandin=off no
 * server listens, and the guest connection shows as not connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(4011, 4010);
        // The server object exists either way so finally can stop it; with standin=off it is
        // simply never started.
        if (!"off".equals(System.getProperty("standin"))) {
            server.start();
        }
        try {
            Activity_Initialize splash = Robolectric.buildActivity(Activity_Initialize.class).setup().get();
            System.out.println("Start screen: " + Host.texts(splash.getWindow().getDecorView()));
            Host.save(splash, "start");
            // Waits up to 60 s for the start screen to open Activity_Main.
            Activity_Main main = Host.follow(splash, Activity_Main.class, 60000);
            System.out.println("Drawer: " + Host.rows(main.findViewById(R.id.list_slidermenu)));
            for (int cell = 0; cell < 6; cell++) {
                ListView list = Host.openCell(main, cell);
                Host.idleFor(1500); // thumbnails arrive from the server
                System.out.println("Main screen, title \"" + main.getActionBar().getTitle() + "\": " + Host.rows(list));
                Host.save(main, "main-" + cell);
            }
        } finally {
            server.stop();
        }
    }
}
