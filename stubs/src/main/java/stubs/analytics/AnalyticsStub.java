// A stand-in for the analytics service that usage reports (telemetry) go to, which this machine doesn't have. It
// serves only what the server's AnalyticsTelemetryServiceImpl calls: the customer's consent to the improvement
// program (CEIP) and the ingest route that keeps the reports posted. State is kept in memory and lost when it stops.
package stubs.analytics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class AnalyticsStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The reports posted, in order: {"collector", "instance", "data"}. */
    private final ArrayNode reports = JSON.createArrayNode();
    /** Whether the customer consents to reports being sent; none until it is PUT. */
    private volatile boolean consent;

    private AnalyticsStub() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
        System.out.println("Analytics stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one, see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        AnalyticsStub stub = new AnalyticsStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ingest", stub::ingest);
        server.createContext("/ceip", stub::ceip);
        server.start();
        return server;
    }

    /** POST: keeps a report of collector _c and instance _i (201); GET: the reports kept, {"reports": [...]}. */
    private void ingest(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            ObjectNode list = JSON.createObjectNode();
            synchronized (reports) {
                list.set("reports", reports.deepCopy());
            }
            reply(exchange, 200, list);
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        JsonNode data;
        try {
            data = JSON.readTree(exchange.getRequestBody());
        } catch (IOException e) {
            data = null;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || data == null || !data.isObject() || !query.containsKey("_c")
                || !query.containsKey("_i")) {
            reply(exchange, 400, JSON.createObjectNode().put("message", "POST a JSON report with _c (collector) and _i (instance)"));
            return;
        }
        ObjectNode report = JSON.createObjectNode().put("collector", query.get("_c")).put("instance", query.get("_i"));
        report.set("data", data);
        synchronized (reports) {
            reports.add(report);
        }
        reply(exchange, 201, null);
    }

    /** GET: the consent, {"value": {"ceip_enabled": true|false}}; PUT: sets it from the same media. */
    private void ceip(HttpExchange exchange) throws IOException {
        if ("PUT".equals(exchange.getRequestMethod())) {
            JsonNode enabled;
            try {
                enabled = JSON.readTree(exchange.getRequestBody()).path("value").path("ceip_enabled");
            } catch (IOException e) {
                enabled = null;
            }
            if (enabled == null || !enabled.isBoolean()) {
                reply(exchange, 400, JSON.createObjectNode().put("message", "PUT {\"value\":{\"ceip_enabled\":true|false}}"));
                return;
            }
            consent = enabled.asBoolean();
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, JSON.createObjectNode().put("message", "GET or PUT"));
            return;
        }
        ObjectNode media = JSON.createObjectNode();
        media.putObject("value").put("ceip_enabled", consent);
        reply(exchange, 200, media);
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
