/*
 * Stand-in for the cloud object stores (Tencent COS, Alibaba OSS), which cannot be reached from
 * here: a tiny HTTP server on loopback that stores a PUT body under its path and answers a GET
 * with it, 404 when absent. It keeps each object's request headers.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStoreServer {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ObjectStoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public byte[] get(String path) {
        return objects.get(path);
    }

    /** A request header of the last PUT of the object. */
    public String header(String path, String name) {
        Headers h = headers.get(path);
        return h == null ? null : h.getFirst(name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            objects.put(path, exchange.getRequestBody().readAllBytes());
            headers.put(path, exchange.getRequestHeaders());
            exchange.sendResponseHeaders(200, -1);
        } else if (objects.containsKey(path)) {
            byte[] body = objects.get(path);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
