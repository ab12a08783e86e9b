/*
 * Serves test files over HTTP on loopback. Each request is answered from the replaced map first,
 * then from the file under ROOT, and with 404 otherwise. Tests open it in try-with-resources, so
 * close stops the server.
 */
package net.solvevia.boot;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/** The update server's stand-in for the tests: stubs/update-server on loopback, with files replaceable by path. */
final class Served implements AutoCloseable {

    /**
     * A relative path, so the tests must run with the project folder as their working directory.
     */
    static final Path ROOT = Paths.get("stubs", "update-server");

    final Map<String, byte[]> replaced = new HashMap<>();
    private final HttpServer server;

    Served() throws IOException {
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = replaced.get(path);
            // The leading slash is dropped so the request path resolves below ROOT rather than as
            // an absolute path.
            Path file = ROOT.resolve(path.substring(1));
            if (body == null && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
