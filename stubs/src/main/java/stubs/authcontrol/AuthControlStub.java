// A stand-in for the authcontrol server (the authenticating service), which this machine doesn't have. It serves only
// the route the server calls through its @Gateway(service = "authcontrol") client AuthenticateOperations:
// POST /authcontrol/internal/authenticate, here for the external access token auth type: the request's attributes
// (externalAccessToken, mdmUdid, bundleId) must name an access token issued to that device and app, which answers
// SUCCESS with the token's user (userName and domain), else FAILURE. The tokens an external issuer (the device
// management server) gave out are POSTed to /authcontrol/externalaccesstokens as {"externalAccessToken", "mdmUdid",
// "bundleId", "userName", "domain"}. State is kept in memory per tenant (x-tenant-id) and lost when the stand-in stops.
package stubs.authcontrol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthControlStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> DEVICE_FIELDS = List.of("externalAccessToken", "mdmUdid", "bundleId");

    /** Issued tokens by tenant (lower case) and token value. */
    private final Map<String, Map<String, JsonNode>> tokens = new ConcurrentHashMap<>();

    private AuthControlStub() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("authcontrol stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one, see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        AuthControlStub stub = new AuthControlStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authcontrol/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode reply;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            JsonNode body = JSON.readTree(exchange.getRequestBody().readAllBytes());
            String tenant = String.valueOf(exchange.getRequestHeaders().getFirst("x-tenant-id")).toLowerCase(Locale.ROOT);
            Map<String, JsonNode> issued = tokens.computeIfAbsent(tenant, key -> new ConcurrentHashMap<>());
            if (route.equals("POST /authcontrol/externalaccesstokens") && body.hasNonNull("externalAccessToken")) {
                issued.put(body.get("externalAccessToken").asText(), body);
                reply = body;
            } else if (route.equals("POST /authcontrol/internal/authenticate")) {
                reply = authenticate(body, issued);
            } else {
                status = 404;
                reply = JSON.createObjectNode().put("message", "no route " + route);
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
            reply = JSON.createObjectNode().put("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.vmware.vidm.authcontrol.auth.response+json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The response to an internal authentication request: its user when its attributes match an issued token. */
    private static JsonNode authenticate(JsonNode request, Map<String, JsonNode> issued) {
        JsonNode attributes = request.path("att");
        JsonNode token = issued.get(attributes.path("externalAccessToken").asText());
        boolean valid = token != null && DEVICE_FIELDS.stream()
                .allMatch(field -> token.path(field).asText().equals(attributes.path(field).asText()));
        ObjectNode response = JSON.createObjectNode().put("tnt", request.path("tnt").asText())
                .put("ctx", request.path("ctx").asText()).put("ati", request.path("ati").asText())
                .put("atm", LocalDateTime.now(Clock.systemUTC()).toString()).put("req", request.path("req").asText(null))
                .put("sts", valid ? "SUCCESS" : "FAILURE");
        if (valid) {
            response.put("dmn", token.path("domain").asText());
            response.putObject("uin").put("name", "userName").put("val", token.path("userName").asText());
        } else {
            response.put("failure", token == null ? "unknown external access token" : "token issued to another device or app");
        }
        return response;
    }
}
