// A stand-in for the configuration service (cds), which this machine doesn't have. It serves only the routes the
// server calls (ConfigOperations, FeaturesOperations, MetadataOperations, ServiceOperations): config items
// and feature flags (global and per tenant), tenant item/flag metadata, service registration and seed change sets.
// State is kept in memory and lost when the stand-in stops.
package stubs.cds;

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
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CdsStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The lists a change set may hold, each with the items path its entries are saved under. */
    private static final Map<String, String> CHANGE_SET_LISTS = Map.of(
            "globalConfigItems", "config/global",
            "tenantConfigItems", "config/tenant",
            "globalFeatureFlags", "features/global",
            "tenantFeatureFlags", "features/tenant",
            "tenantItemMetadata", "metadata/config/tenant",
            "tenantFlagMetadata", "metadata/features/tenant");

    /** Entries by key "service/kind path[/tenant]/name"; service and tenant are case-insensitive (kept in lower case). */
    private final Map<String, ObjectNode> items = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> services = new ConcurrentHashMap<>();
    /** Ids of the change sets applied, per service: a change set is applied once. */
    private final Set<String> appliedChangeSets = ConcurrentHashMap.newKeySet();

    private CdsStub() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("cds stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one, see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        CdsStub stub = new CdsStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cds/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonNode reply;
        try {
            String[] path = Arrays.stream(exchange.getRequestURI().getRawPath().substring("/cds/".length()).split("/"))
                    .map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8)).toArray(String[]::new);
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonNode result;
            if (path[0].equals("services")) {
                result = path.length == 1 && method.equals("POST") ? registerService((ObjectNode) JSON.readTree(body))
                        : path.length == 2 && method.equals("GET") ? services.get(path[1].toLowerCase(Locale.ROOT)) : unknown();
            } else if (path[0].equals("changeset") && path.length == 2 && method.equals("POST")) {
                result = applyChangeSets(path[1], JSON.readTree(body));
            } else if (path[0].equals("items") && path.length >= 4) {
                String service = path[1];
                String kind = String.join("/", Arrays.copyOfRange(path, 2, path.length));
                boolean allowDefault = "true".equals(query(exchange, "allowDefault"));
                result = switch (method) {
                    case "POST" -> save(service, kind, (ObjectNode) JSON.readTree(body));
                    case "GET" -> get(service, kind, allowDefault);
                    case "DELETE" -> items.remove(key(service, kind)) == null ? null : JSON.createObjectNode().set("_links", JSON.createObjectNode());
                    default -> unknown();
                };
            } else {
                result = unknown();
            }
            status = result == null ? 404 : 200;
            reply = result == null ? JSON.createObjectNode().put("message", "Not found: " + exchange.getRequestURI().getPath()) : result;
        } catch (IllegalArgumentException | IOException | ClassCastException e) {
            status = 400;
            reply = JSON.createObjectNode().put("message", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            reply = JSON.createObjectNode().put("message", String.valueOf(e));
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && accept != null && !accept.contains("*") ? accept : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonNode unknown() {
        throw new IllegalArgumentException("This stand-in has no such route");
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** "svc" + "config/tenant/T1/name" gives "svc/config/tenant/t1/name": all but the name in lower case. */
    private static String key(String service, String kindAndName) {
        int slash = kindAndName.lastIndexOf('/');
        return (service + "/" + kindAndName.substring(0, slash)).toLowerCase(Locale.ROOT) + kindAndName.substring(slash);
    }

    private ObjectNode registerService(ObjectNode media) {
        if (!media.hasNonNull("service")) {
            throw new IllegalArgumentException("A service needs a name");
        }
        services.put(media.get("service").asText().toLowerCase(Locale.ROOT), media);
        return media;
    }

    /** Saves an item, flag or metadata POSTed to its collection (kind path ends with the tenant, if any). */
    private ObjectNode save(String service, String kind, ObjectNode media) {
        if (!media.hasNonNull("name")) {
            throw new IllegalArgumentException("An item needs a name");
        }
        media.put("service", service);
        String[] parts = kind.split("/");
        if (parts.length == 3 && parts[1].equals("tenant")) {
            media.put("tenantId", parts[parts.length - 1]);
        }
        items.put(key(service, kind + "/" + media.get("name").asText()), media);
        return media;
    }

    /** An item or flag; with allowDefault a tenant one missing falls back to its metadata's default value. */
    private ObjectNode get(String service, String kindAndName, boolean allowDefault) {
        ObjectNode media = items.get(key(service, kindAndName));
        String[] parts = kindAndName.split("/");
        if (media != null || !allowDefault || parts.length != 4 || !parts[1].equals("tenant")) {
            return media;
        }
        ObjectNode metadata = items.get(key(service, "metadata/" + parts[0] + "/tenant/" + parts[3]));
        if (metadata == null || !metadata.hasNonNull("defaultValue")) {
            return null;
        }
        ObjectNode fallback = JSON.createObjectNode().put("service", service).put("tenantId", parts[2]).put("name", parts[3]);
        return parts[0].equals("features") ? fallback.put("enabled", metadata.get("defaultValue").asBoolean())
                : fallback.put("value", metadata.get("defaultValue").asText());
    }

    /**
     * Applies {"changeSets":[{"id":..., "author":..., "globalConfigItems":[...], "tenantConfigItems":[...], ...}]} in
     * order: each change set not applied before has its entries saved (an entry's own "service" wins over the path's;
     * tenant entries name their "tenantId"). Answers the ids applied and skipped.
     */
    private synchronized ObjectNode applyChangeSets(String service, JsonNode body) {
        ObjectNode reply = JSON.createObjectNode().put("service", service);
        ArrayNode applied = reply.putArray("applied");
        ArrayNode skipped = reply.putArray("skipped");
        for (JsonNode changeSet : body.path("changeSets")) {
            String id = service.toLowerCase(Locale.ROOT) + "/" + changeSet.path("author").asText("") + ":" + changeSet.path("id").asText("");
            if (!changeSet.hasNonNull("id") || appliedChangeSets.contains(id)) {
                skipped.add(changeSet.path("id"));
                continue;
            }
            changeSet.fieldNames().forEachRemaining(name -> {
                if (!CHANGE_SET_LISTS.containsKey(name) && !name.equals("id") && !name.equals("author")) {
                    throw new IllegalArgumentException("Unknown change set entry: " + name);
                }
            });
            CHANGE_SET_LISTS.forEach((list, kind) -> {
                for (JsonNode entry : changeSet.path(list)) {
                    ObjectNode media = ((ObjectNode) entry).deepCopy();
                    boolean perTenant = kind.equals("config/tenant") || kind.equals("features/tenant");
                    if (perTenant && !media.hasNonNull("tenantId")) {
                        throw new IllegalArgumentException("A tenant entry needs a tenantId: " + entry);
                    }
                    save(media.path("service").asText(service), perTenant ? kind + "/" + media.get("tenantId").asText() : kind, media);
                }
            });
            appliedChangeSets.add(id);
            applied.add(changeSet.path("id"));
        }
        return reply;
    }
}
