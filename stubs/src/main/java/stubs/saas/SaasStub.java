// A stand-in for the SAAS server (the sign-in service: local users and their passwords, tenant settings), which this
// machine doesn't have. It serves only the routes the server calls through its @Gateway(service = "SAAS") clients.
// State is kept in memory and lost when the stand-in stops. Paths are matched after the "/SAAS/jersey/manager/api"
// prefix, which some clients put in their paths and others expect in the endpoint.
package stubs.saas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SaasStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> PREFIX = List.of("SAAS", "jersey", "manager", "api");
    /** The domain of the users made for client_credentials clients. */
    private static final String SERVICE_DOMAIN = "Service Users";

    /** What a route gets: method, path segments after the prefix, {name} values, query, tenant header, body. */
    record Call(String method, String[] path, Map<String, String> params, Map<String, String> query, String tenant,
            byte[] body, HttpExchange exchange) {
        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    interface Route {
        /** The reply body, or null for 404. */
        Object answer(Call call) throws IOException;
    }

    /** Routes by "METHOD path" where a path segment {name} matches any value. */
    private final Map<String, Route> routes = new LinkedHashMap<>();

    /** The base URL of the token service that redeems one-time tokens (the server itself). */
    private final String tokenServiceUrl;

    private SaasStub(String tokenServiceUrl) {
        this.tokenServiceUrl = tokenServiceUrl;
    }

    /** Arguments: port (8090), base URL of the server whose token service redeems OTAs (http://127.0.0.1:8080). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "http://127.0.0.1:8080");
        System.out.println("SAAS stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one, see getAddress()). */
    public static HttpServer start(int port, String tokenServiceUrl) throws IOException {
        SaasStub stub = new SaasStub(tokenServiceUrl);
        stub.addRoutes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    /** A user of the sign-in service: SCIM id (uuid), numeric id, name, domain and password. */
    record User(String tenant, String uuid, int id, String userName, String domain, String password) {
        ObjectNode media() {
            ObjectNode media = JSON.createObjectNode().put("id", uuid).put("userName", userName);
            media.putObject("urn:scim:schemas:extension:workspace:1.0").put("domain", domain).put("internalUserId", id);
            return media;
        }
    }

    /** Users by tenant (lower case) and uuid. */
    private final Map<String, Map<String, User>> users = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1000);

    private void addRoutes() {
        routes.put("POST scim/Users", this::createUser);
        routes.put("GET scim/Users", this::findUsers);
        routes.put("DELETE scim/Users/{userId}", call -> tenantUsers(call).remove(call.params().get("userId")) == null ? null : "");
        routes.put("POST userpasswordauth", this::authenticate);
        routes.put("POST user/service", this::createServiceUser);
        routes.put("POST user/local/authenticate", this::authenticateLocalUser);
        routes.put("POST orgnetworks", call -> addItem(orgNetworks, call, "uuid"));
        routes.put("GET orgnetworks", call -> listItems(orgNetworks, call));
        routes.put("POST amms/authtypes", call -> addItem(authTypes, call, "id"));
        routes.put("GET amms/authtypes", call -> listItems(authTypes, call));
        routes.put("GET amms/authtypes/displaydetails", this::authTypeDisplayDetails);
        routes.put("GET tenants/tenantalias", call -> tenantAliases());
        routes.put("POST tenants/tenantalias", this::addTenantAliases);
        routes.put("POST otatoken/claimota", this::claimOta);
    }

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Claims a one-time token for the resource it was made for ({ota, otaAffiliatedResource}): the token service
     * redeems it (POST /token/tokens, one-time redemption, with the caller's service authorization and tenant) and
     * the user token it gives back is the suite token; a token it refuses is refused here (401).
     */
    private Object claimOta(Call call) throws IOException {
        JsonNode request = call.json();
        String redemption = JSON.writeValueAsString(JSON.createObjectNode().put("token", request.path("ota").asText(""))
                .put("resourcePath", request.path("otaAffiliatedResource").asText("")));
        HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(tokenServiceUrl + "/token/tokens"))
                .header("Content-Type", "application/vnd.vmware.vidm.token.onetime.redemption+json")
                .header("Accept", "application/vnd.vmware.vidm.token.generated.token+json")
                .header("x-tenant-id", String.valueOf(call.tenant()))
                .POST(HttpRequest.BodyPublishers.ofString(redemption));
        String authorization = call.exchange().getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            post.header("Authorization", authorization);
        }
        HttpResponse<String> redeemed;
        try {
            redeemed = HTTP.send(post.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (redeemed.statusCode() != 200) {
            throw new SecurityException("OTA not redeemed: " + redeemed.statusCode() + " " + redeemed.body());
        }
        return JSON.createObjectNode().put("suiteToken", JSON.readTree(redeemed.body()).path("token").asText());
    }

    /** Tenant aliases of all tenants (alias to tenant id); the server reads them as its root tenant. */
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    /** The alias list media: {"tenantAliasToTenant": {alias: tenant}}. */
    private Object tenantAliases() {
        ObjectNode media = JSON.createObjectNode();
        ObjectNode map = media.putObject("tenantAliasToTenant");
        new java.util.TreeMap<>(aliases).forEach(map::put);
        return media;
    }

    /** Gives tenants aliases: the same media, whose entries are added (an alias given again points to its new tenant). */
    private Object addTenantAliases(Call call) throws IOException {
        JsonNode posted = call.json().path("tenantAliasToTenant");
        if (!posted.isObject() || posted.isEmpty()) {
            throw new IllegalArgumentException("tenantAliasToTenant needs alias: tenant entries");
        }
        posted.fields().forEachRemaining(entry -> {
            if (!entry.getValue().isTextual() || entry.getValue().asText().isBlank()) {
                throw new IllegalArgumentException("No tenant for alias " + entry.getKey());
            }
            aliases.put(entry.getKey(), entry.getValue().asText());
        });
        return tenantAliases();
    }

    /** Org networks and auth types (AMMS) of each tenant (lower case) by id, in the order posted. */
    private final Map<String, Map<String, JsonNode>> orgNetworks = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonNode>> authTypes = new ConcurrentHashMap<>();

    /** Adds the posted media to the tenant's list (replacing one with its id), with a new uuid under idField unless it has one. */
    private Object addItem(Map<String, Map<String, JsonNode>> store, Call call, String idField) throws IOException {
        ObjectNode media = (ObjectNode) call.json();
        if (!media.hasNonNull(idField)) {
            media.put(idField, UUID.randomUUID().toString());
        }
        tenantUsers(call);
        store.computeIfAbsent(call.tenant().toLowerCase(Locale.ROOT), tenant -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(media.get(idField).asText(), media);
        return media;
    }

    /** The tenant's list as a listing media: {"items": [...]}. */
    private Object listItems(Map<String, Map<String, JsonNode>> store, Call call) {
        tenantUsers(call);
        ObjectNode list = JSON.createObjectNode();
        Map<String, JsonNode> items = store.getOrDefault(call.tenant().toLowerCase(Locale.ROOT), Map.of());
        synchronized (items) {
            list.putArray("items").addAll(items.values());
        }
        return list;
    }

    /** The tenant's auth types with their names and descriptions by locale (the posted ones, as "en"). */
    private Object authTypeDisplayDetails(Call call) {
        ObjectNode list = JSON.createObjectNode();
        ArrayNode items = list.putArray("items");
        for (JsonNode authType : ((ObjectNode) listItems(authTypes, call)).get("items")) {
            ObjectNode details = items.addObject().put("id", authType.path("id").asText());
            details.putObject("localizedNames").put("en", authType.path("name").asText());
            details.putObject("localizedDescriptions").put("en", authType.path("description").asText());
        }
        return list;
    }

    /** Checks a local user's password (username, password, domain): authResult SUCCESS with the user's id, or FAILURE. */
    private Object authenticateLocalUser(Call call) throws IOException {
        JsonNode request = call.json();
        String domain = request.path("domain").asText("System Domain");
        User user = tenantUsers(call).values().stream().filter(candidate -> candidate.domain().equalsIgnoreCase(domain)
                && candidate.userName().equalsIgnoreCase(request.path("username").asText(""))).findFirst().orElse(null);
        ObjectNode response = JSON.createObjectNode();
        if (user == null || user.password() == null || !user.password().equals(request.path("password").asText())) {
            return response.put("authResult", "FAILURE").put("errorMessage", user == null ? "user not found" : "wrong password");
        }
        return response.put("authResult", "SUCCESS").put("id", user.uuid());
    }

    private Map<String, User> tenantUsers(Call call) {
        if (call.tenant() == null || call.tenant().isBlank()) {
            throw new IllegalArgumentException("No x-tenant-id");
        }
        return users.computeIfAbsent(call.tenant().toLowerCase(Locale.ROOT), tenant -> new ConcurrentHashMap<>());
    }

    /** Adds a local user: SCIM user media with userName, password, an optional id (uuid) and workspace domain. */
    private Object createUser(Call call) throws IOException {
        JsonNode media = call.json();
        String userName = media.path("userName").asText("");
        if (userName.isBlank()) {
            throw new IllegalArgumentException("A user needs a userName");
        }
        String domain = media.path("urn:scim:schemas:extension:workspace:1.0").path("domain").asText("System Domain");
        Map<String, User> tenantUsers = tenantUsers(call);
        if (tenantUsers.values().stream().anyMatch(user -> user.userName().equalsIgnoreCase(userName) && user.domain().equalsIgnoreCase(domain))) {
            throw new IllegalStateException("conflict: " + userName + "@" + domain + " exists");
        }
        User user = new User(call.tenant(), media.path("id").asText(UUID.randomUUID().toString()), nextUserId.incrementAndGet(),
                userName, domain, media.path("password").asText(null));
        tenantUsers.put(user.uuid(), user);
        return user.media();
    }

    /** SCIM list of the tenant's users, filtered by {@code userName eq "x"} if a filter is given. */
    private Object findUsers(Call call) {
        String filter = call.query().get("filter");
        java.util.regex.Matcher byName = java.util.regex.Pattern.compile("(?i)\\s*userName\\s+eq\\s+\"(.*)\"\\s*").matcher(filter == null ? "" : filter);
        if (filter != null && !byName.matches()) {
            throw new IllegalArgumentException("This stand-in filters by userName eq only: " + filter);
        }
        String wanted = filter == null ? null : byName.group(1);
        ObjectNode list = JSON.createObjectNode();
        ArrayNode resources = list.putArray("Resources");
        tenantUsers(call).values().stream().filter(user -> wanted == null || user.userName().equalsIgnoreCase(wanted))
                .forEach(user -> resources.add(user.media()));
        return list.put("totalResults", resources.size());
    }

    /**
     * Checks a user's password: the user is found by name (with or without "@domain") in the given domain, or in
     * any domain if none is given and the name is unique. Answers authenticated with the user's ids, or a failure key.
     */
    private Object authenticate(Call call) throws IOException {
        JsonNode request = call.json();
        String userName = request.path("username").asText("");
        String domain = request.path("domain").isTextual() ? request.get("domain").asText() : null;
        List<User> found = tenantUsers(call).values().stream()
                .filter(user -> domain == null || user.domain().equalsIgnoreCase(domain))
                .filter(user -> user.userName().equalsIgnoreCase(userName) || (user.userName() + "@" + user.domain()).equalsIgnoreCase(userName))
                .toList();
        ObjectNode response = JSON.createObjectNode();
        if (found.size() != 1) {
            return response.put("authenticated", false).put("failureMessageKey", found.isEmpty() ? "auth.user.not.found" : "auth.user.ambiguous");
        }
        User user = found.get(0);
        if (user.password() == null || !user.password().equals(request.path("password").asText())) {
            return response.put("authenticated", false).put("failureMessageKey", "auth.password.invalid");
        }
        return response.put("authenticated", true).put("userId", user.id()).put("userUuid", user.uuid())
                .put("authContext", "password");
    }

    /** Makes (or finds) the service user of a client_credentials client: user name is the client id, no password. */
    private Object createServiceUser(Call call) throws IOException {
        String clientId = call.json().path("clientId").asText("");
        if (clientId.isBlank()) {
            throw new IllegalArgumentException("A service user needs a clientId");
        }
        Map<String, User> tenantUsers = tenantUsers(call);
        User user = tenantUsers.values().stream().filter(existing -> existing.userName().equals(clientId)
                && existing.domain().equals(SERVICE_DOMAIN)).findFirst().orElseGet(() -> {
                    User created = new User(call.tenant(), UUID.randomUUID().toString(), nextUserId.incrementAndGet(), clientId, SERVICE_DOMAIN, null);
                    tenantUsers.put(created.uuid(), created);
                    return created;
                });
        return JSON.createObjectNode().put("uuid", user.uuid()).put("idUser", user.id());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object reply;
        try {
            List<String> path = new ArrayList<>(Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
                    .filter(segment -> !segment.isEmpty()).map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8)).toList());
            while (!path.isEmpty() && PREFIX.contains(path.get(0))) {
                path.remove(0);
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            Object result = null;
            boolean found = false;
            for (Map.Entry<String, Route> route : routes.entrySet()) {
                Map<String, String> params = match(route.getKey(), exchange.getRequestMethod(), path);
                if (params != null) {
                    found = true;
                    result = route.getValue().answer(new Call(exchange.getRequestMethod(), path.toArray(String[]::new), params, query,
                            exchange.getRequestHeaders().getFirst("x-tenant-id"), exchange.getRequestBody().readAllBytes(), exchange));
                    break;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("This stand-in has no such route: " + exchange.getRequestMethod() + " " + path);
            }
            status = result == null ? 404 : 200;
            reply = result == null ? JSON.createObjectNode().put("message", "Not found: " + exchange.getRequestURI().getPath()) : result;
        } catch (IllegalStateException e) {
            status = 409;
            reply = JSON.createObjectNode().put("message", String.valueOf(e.getMessage()));
        } catch (SecurityException e) {
            status = 401;
            reply = JSON.createObjectNode().put("message", String.valueOf(e.getMessage()));
        } catch (IllegalArgumentException | IOException | ClassCastException e) {
            status = 400;
            reply = JSON.createObjectNode().put("message", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            reply = JSON.createObjectNode().put("message", String.valueOf(e));
        }
        byte[] bytes = reply instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(reply);
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", status == 200 && accept != null && !accept.contains("*") ? accept : "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The {name} values if "METHOD a/{name}/c" matches the call, else null. */
    private static Map<String, String> match(String route, String method, List<String> path) {
        String[] parts = route.split(" ", 2);
        String[] pattern = parts[1].split("/");
        if (!parts[0].equals(method) || pattern.length != path.size()) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                params.put(pattern[i].substring(1, pattern[i].length() - 1), path.get(i));
            } else if (!pattern[i].equals(path.get(i))) {
                return null;
            }
        }
        return params;
    }
}
