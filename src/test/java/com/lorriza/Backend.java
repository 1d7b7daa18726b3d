package com.lorriza;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    /**
     * A back end that takes the app's next request and answers only when the test calls
     * answerSuccess; accept() gives up after 10 s.
     */
    public static ServerSocket hold() throws IOException {
        ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        held.setSoTimeout(10000);
        System.setProperty("wego.backend.port", String.valueOf(held.getLocalPort()));
        return held;
    }

    /** Answers a held request as the back end answers a vehicle report. */
    public static void answerSuccess(Socket request) throws IOException {
        request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                + "Content-Length: 16\r\nConnection: close\r\n\r\n{\"success\":true}").getBytes());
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
