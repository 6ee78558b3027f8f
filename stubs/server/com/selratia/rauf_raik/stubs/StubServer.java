package com.selratia.rauf_raik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers the app talks to: the stream's stats page (7.html), the
 * podcast RSS feed and the plain file host for downloads. It serves the files under stubs/www on
 * 127.0.0.1:8765, which is where the shipped track URLs point. Used by the tests and the README's
 * start command; it is not part of the app.
 */
public final class StubServer {
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    /**
     * Robolectric loads this class again in each of its sandboxes, so the server's state is kept
     * where every copy sees it: in system properties.
     */
    private static final String RUNNING = "stubs.running";
    private static final String THROTTLE = "stubs.throttle";

    private StubServer() {
    }

    /** Bytes per second for files, so a test can catch a download while it runs; 0 is unlimited. */
    public static void throttle(int bytesPerSecond) {
        System.setProperty(THROTTLE, Integer.toString(bytesPerSecond));
    }

    public static void start() throws IOException {
        synchronized (System.class) {
            if (System.getProperty(RUNNING) == null) {
                serve();
                System.setProperty(RUNNING, BASE);
            }
        }
    }

    private static void serve() throws IOException {
        final File root = new File(System.getProperty("stubs.www", "stubs/www"));
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isDirectory()) {
                file = new File(file, "7.html");
            }
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                final int throttle = Integer.getInteger(THROTTLE, 0);
                final int chunk = throttle > 0 ? Math.max(1, throttle / 10) : body.length;
                for (int i = 0; i < body.length; i += chunk) {
                    out.write(body, i, Math.min(chunk, body.length - i));
                    out.flush();
                    if (throttle > 0) {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "audio/mpeg";
    }
}
