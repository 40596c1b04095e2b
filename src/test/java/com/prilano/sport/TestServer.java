/*
 * Keeps at most one local server running on the configured port, shared by every test and every
 * sandbox. A start request reuses the running server when this class copy started it over the same
 * content folder. Otherwise it stops whatever server holds the port and binds a new one.
 */
package com.prilano.sport;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

/**
 * Starts the local server of stubs/server once, on the port res/raw/application_settings names.
 * Each Robolectric sandbox (one per test configuration, e.g. graphics mode) loads its own copy of
 * this class, so the running server's stop action is kept in the system properties they share.
 */
public final class TestServer {
    /**
     * The key under which the running server's stop action is stored. System properties is a
     * Hashtable, so it can hold the Runnable itself.
     */
    private static final String RUNNING = "com.prilano.sport.TestServer.stop";
    private static LocalServer _server;
    private static File _contentDir;
    /**
     * Identity matters here: only this class copy's own Runnable proves that the shared entry
     * belongs to this sandbox.
     */
    private static Runnable _stop;

    private TestServer() {
    }

    public static int port() throws Exception {
        String settings = new String(Files.readAllBytes(new File("src/main/res/raw/application_settings").toPath()), "UTF-8");
        Matcher matcher = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(settings);
        matcher.find();
        return Integer.parseInt(matcher.group(1));
    }

    /** The server over the sample content. */
    public static synchronized LocalServer start() throws Exception {
        return start(new File("stubs/server/content"));
    }

    /** The server over the given content folder (users.properties is read beside it). */
    public static synchronized LocalServer start(File contentDir) throws Exception {
        Properties shared = System.getProperties();
        // Each sandbox's synchronized methods lock a different class object. Locking the shared
        // Properties serializes starts across sandboxes.
        synchronized (shared) {
            Object running = shared.get(RUNNING);
            // A restart happens when this copy never started a server, when another copy's stop
            // action is the one stored, or when the content folder differs.
            if (_server == null || running != _stop || !contentDir.equals(_contentDir)) {
                // The old server is stopped before the new one binds the same port.
                if (running instanceof Runnable) {
                    ((Runnable) running).run();
                }
                final LocalServer server = LocalServer.start(port(), contentDir);
                _server = server;
                _contentDir = contentDir;
                _stop = new Runnable() {
                    @Override
                    public void run() {
                        server.stop();
                    }
                };
                shared.put(RUNNING, _stop);
            }
            return _server;
        }
    }
}
