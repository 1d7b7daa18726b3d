package com.lorriza;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import standin.backend.BackendStandIn;

/**
 * Test harness: starts the back-end stand-in on a free port of 127.0.0.1 and points the app's
 * https API hosts (api.*) at it, without touching the URLs in the app's code. The port is the
 * setting "wego.backend.port".
 */
public class Backend {

    public static BackendStandIn start() throws Exception {
        return start(BackendStandIn.defaultData());
    }

    public static BackendStandIn start(String data) throws Exception {
        BackendStandIn server = new BackendStandIn(0, data);
        System.setProperty("wego.backend.port", String.valueOf(server.port()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new ToStandIn() : null);
        } catch (Error alreadySetByAnEarlierTest) {
            // the factory reads the port setting on each connection
        }
        return server;
    }

    private static class ToStandIn extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().startsWith("api.")) {
                throw new IOException("not an API host: " + url);
            }
            int port = Integer.parseInt(System.getProperty("wego.backend.port"));
            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }
    }
}
