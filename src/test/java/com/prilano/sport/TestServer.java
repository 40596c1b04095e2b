package com.prilano.sport;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

/** Starts the local server of stubs/server once, on the port res/raw/application_settings names. */
public final class TestServer {
    private static LocalServer _server;
    private static File _contentDir;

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
        if (_server != null && !contentDir.equals(_contentDir)) {
            _server.stop();
            _server = null;
        }
        if (_server == null) {
            _server = LocalServer.start(port(), contentDir);
            _contentDir = contentDir;
        }
        return _server;
    }
}
