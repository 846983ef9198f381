/*
 * Serves byte bodies that the tests register by path, from a local server on a free port. Any
 * other path gets 404 with no body. page() and file() register a body and return the full URL to
 * it, and the handler looks bodies up as requests arrive.
 */
package com.bravirix.instadownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** A web server on 127.0.0.1 for the tests, serving each test's own pages; the query is ignored. */
class Sites implements AutoCloseable {
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");
    private final Map<String, byte[]> pages = new HashMap<>();
    private final HttpServer server;

    Sites() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back for each link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String page(String path, String body) {
        return file(path, body.getBytes(StandardCharsets.UTF_8));
    }

    String file(String path, byte[] body) {
        pages.put(path, body);
        return url(path);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
