/*
 * A JUnit rule that starts StandInServer instances for a test and keeps track of them. start()
 * builds a server with the given ID and name, starts it and records it, and startSaved() also
 * saves a Guest connection to it through Host. after() first ends the camera screens' timers
 * through Host, then stops every server it recorded.
 */
package com.qualevan.vimobileplus;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The stand-in servers a test starts on free ports, stopped after the test once its camera screens' timers have ended. */
public class StandIns extends ExternalResource {

    /**
     * Holds the servers in start order; after() stops only servers that were started through this
     * rule.
     */
    private final List<StandInServer> running = new ArrayList<>();

    /** Starts a stand-in with its own server ID and name. */
    public StandInServer start(int id, String name) throws IOException {
        StandInServer server = new StandInServer(0, 0, id, name);
        server.start();
        running.add(server);
        return server;
    }

    /** Starts a stand-in and saves a guest connection to it, so the next start of the app loads it. */
    public StandInServer startSaved(int id, String name) throws IOException {
        StandInServer server = start(id, name);
        Host.saveConnection(server, "Guest", "View");
        return server;
    }

    @Override
    protected void after() {
        Host.endCameraScreenTimers();
        for (StandInServer server : running) {
            server.stop();
        }
    }
}
