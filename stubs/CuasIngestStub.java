/*
 * Stand-in for the CUAS ingest server, for trying the app on this machine; not the real server.
 * Accepts POST /api/opendroneid with the key in X-API-Key and prints each accepted detection on
 * one line. JSON is read with org.json from the android-all jar that the build already fetches.
 *
 * java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *     stubs/CuasIngestStub.java 8080 YOUR_API_KEY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CuasIngestStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/opendroneid", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "{\"error\":\"method\"}");
            } else if (!key.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
                answer(ex, 401, "{\"error\":\"unauthorized\"}");
            } else {
                try {
                    System.out.println(new JSONObject(body));
                    answer(ex, 201, "{\"ok\":true}");
                } catch (JSONException e) {
                    answer(ex, 400, "{\"error\":\"invalid json\"}");
                }
            }
        });
        server.start();
        System.out.println("CUAS ingest stand-in on http://127.0.0.1:" + port + "/api/opendroneid");
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
