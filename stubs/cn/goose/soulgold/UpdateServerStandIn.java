/*
 * Stand-in for the update mirrors (GooseUpdater.mirrorUrls), which can't be reached here: a JDK
 * HttpServer on 127.0.0.1 (a free port) that serves manifest.json, manifest.sig and b/<sha256>
 * from the bytes it is given (the query string is ignored; anything else is 404). It holds no
 * signing key, so whatever manifest it serves fails the updater's signature check and the check
 * ends in the updater's own "更新清单签名不对". GooseUpdater reads its base address from the system
 * property debug.goose.update; url() is the value to set there.
 */
package cn.goose.soulgold;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public UpdateServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves body at path ("manifest.json", "manifest.sig" or "b/<sha256>"). */
    public UpdateServerStandIn put(String path, byte[] body) {
        files.put(path, body);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
