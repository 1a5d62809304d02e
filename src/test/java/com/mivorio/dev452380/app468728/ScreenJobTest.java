/*
 * Base class for the job tests. The parameterized runner calls screens and passes each screen name
 * to the subclass constructor. A fresh ScreenDriver is made before every test. After it, the host
 * is settled and any server started by serve is stopped. Subclasses call serve before
 * screen.start, since the playlist serve saves is read at start.
 */
package com.mivorio.dev452380.app468728;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/** A job's test, run on each of the eight player screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenJobTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenDriver.screens();
    }

    protected final String name;
    protected ScreenDriver screen;
    /** The media server stand-in, for the jobs that reach the network. */
    protected MediaServer server;

    protected ScreenJobTest(String name) {
        this.name = name;
    }

    @Before
    public void createDriver() {
        screen = new ScreenDriver(name);
    }

    /**
     * settle runs before the server stops, so whatever it finishes happens while the server is
     * still up.
     */
    @After
    public void settleAndStopServer() {
        screen.host.settle();
        if (server != null) server.stop();
    }

    /** Starts the media server and has the screen load its playlist with the tracks on it. */
    protected void serve(String... extraFiles) throws IOException {
        // Port 0 lets the server pick a free port; callers read it back with getPort.
        server = new MediaServer(new File("stubs/media"), 0);
        screen.servePlaylist(server, extraFiles);
    }
}
