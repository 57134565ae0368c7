/*
 * Stand-in for the analytics upload host (the server behind JMConfiguration.setAnalyticsUploadHost):
 * a local HTTP server on 127.0.0.1, ephemeral port. It records each event of an uploaded JSON
 * array and answers {"server_time": seconds}, its clock ahead by clockOffset seconds; while status is not 200 it answers with that status
 * and records nothing.
 */
package local;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsServer {

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    public volatile long clockOffset = 0;
    private final HttpServer server;

    public AnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = new byte[0];
            int code = status;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (code == 200) {
                    JSONArray array = new JSONArray(body);
                    for (int i = 0; i < array.length(); i++) {
                        events.add(array.getJSONObject(i));
                    }
                    reply = ("{\"server_time\":" + (System.currentTimeMillis() / 1000 + clockOffset) + "}")
                            .getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                code = 400;
            }
            exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
