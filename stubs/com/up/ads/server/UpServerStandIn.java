package com.up.ads.server;

import com.sm.up.decode.UpDecode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad library's server (config, check, A/B test, GDPR, bidding, auction, rank,
 * reachability, name resolution, reports and ad callbacks) on 127.0.0.1, an ephemeral port. It
 * records each request, its body decoded with UpDecode where it is so encoded, and answers a path
 * with the reply a run or test gave it (404 otherwise).
 */
public class UpServerStandIn {
    /** One received request. */
    public static class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UpServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void reply(String path, String body) {
        replies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a file (an image, a zip) at path. */
    public void serve(String path, byte[] body) {
        replies.put(path, body);
    }

    /** The first request to path whose body holds bodyPart, waiting up to 5 s; null if none came. */
    public Request await(String path, String bodyPart) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Request r : received) {
                if (r.path.equals(path) && r.body.contains(bodyPart)) return r;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String decoded = raw.isEmpty() ? null : UpDecode.decodeTextForString(raw, null);
        String path = ex.getRequestURI().getPath();
        received.add(new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                decoded != null ? decoded : raw));
        byte[] reply = replies.get(path);
        byte[] out = reply == null ? new byte[0] : reply;
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
