// A stand-in for an external OpenID Connect identity provider, which this machine doesn't have: the federation
// service sends browsers to it (authorization code flow) and calls it for tokens (code and password grants).
// Users are POSTed to /users ({"username", "password", "email"}); the browser's sign-in is the username and password
// given as query parameters of /authorize. Tokens are signed with an RSA key made at start (published at /jwks).
// Everything is kept in memory and lost when it stops.
package stubs.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves discovery, JWKS, authorize, token and userinfo routes from in-memory maps of users, codes
 * and access tokens, signing ID tokens with an RSA key generated at each start. Unlike a real
 * provider, it checks no client secret and accepts new users by POST without any authentication.
 */
public final class OidcStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final RSAKey key;
    private final String issuer;
    /** Users by user name: password and email. */
    private final Map<String, JsonNode> users = new ConcurrentHashMap<>();
    /** Codes handed out by /authorize: client id, redirect uri, nonce and user name. */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    /** Access tokens handed out by /token: the user name. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private OidcStub(String issuer) throws JOSEException {
        this.issuer = issuer;
        this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("OIDC identity provider stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one); its issuer is http://127.0.0.1:port. */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OidcStub stub = new OidcStub("http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (exchange.getRequestURI().getPath().equals("/users")) {
                    JsonNode user = JSON.readTree(body);
                    users.put(user.path("username").asText(), user);
                    reply = user;
                    send(exchange, status, reply);
                    return;
                }
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "GET /.well-known/openid-configuration" -> reply = JSON.createObjectNode().put("issuer", issuer)
                        .put("authorization_endpoint", issuer + "/authorize").put("token_endpoint", issuer + "/token")
                        .put("userinfo_endpoint", issuer + "/userinfo").put("jwks_uri", issuer + "/jwks");
                case "GET /jwks" -> reply = JSON.readTree(new JWKSet(key.toPublicJWK()).toString());
                // Signs the user in directly from the username and password query parameters and
                // redirects at once, with no login page; response_type and scope are ignored.
                case "GET /authorize" -> {
                    String user = signIn(params.get("username"), params.get("password"));
                    String code = UUID.randomUUID().toString();
                    codes.put(code, Map.of("client_id", params.getOrDefault("client_id", ""), "redirect_uri",
                            params.getOrDefault("redirect_uri", ""), "nonce", params.getOrDefault("nonce", ""), "user", user));
                    String redirect = params.get("redirect_uri");
                    exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                            + (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8) : ""));
                    status = 302;
                    reply = JSON.createObjectNode();
                }
                case "POST /token" -> reply = token(exchange, params);
                case "GET /userinfo" -> {
                    String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
                    String user = accessTokens.get(bearer);
                    if (user == null) {
                        throw new SecurityException("invalid_token");
                    }
                    reply = claims(user).put("sub", user);
                }
                default -> throw new IllegalArgumentException("This stand-in has no such route: " + exchange.getRequestURI().getPath());
            }
        } catch (SecurityException e) {
            status = 401;
            reply = JSON.createObjectNode().put("error", e.getMessage());
        } catch (IllegalArgumentException | JOSEException e) {
            status = 400;
            reply = JSON.createObjectNode().put("error", "invalid_request").put("error_description", String.valueOf(e.getMessage()));
        }
        send(exchange, status, reply);
    }

    /** The user's name if the password is theirs. */
    private String signIn(String userName, String password) {
        JsonNode user = userName == null ? null : users.get(userName);
        if (user == null || !user.path("password").asText().equals(password)) {
            throw new SecurityException("invalid_grant");
        }
        return userName;
    }

    /** Redeems a code (authorization_code) or a user's password (password) for an access token and an ID token. */
    private ObjectNode token(HttpExchange exchange, Map<String, String> params) throws JOSEException {
        String clientId = params.get("client_id");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8);
            clientId = URLDecoder.decode(credentials.substring(0, credentials.indexOf(':')), StandardCharsets.UTF_8);
        }
        String user;
        String nonce = null;
        switch (String.valueOf(params.get("grant_type"))) {
            case "authorization_code" -> {
                Map<String, String> code = codes.remove(String.valueOf(params.get("code")));
                // Only the client id is compared. Neither the client secret nor the redirect_uri
                // is verified here, though an OpenID provider must check the redirect_uri against
                // the one given to /authorize.
                if (code == null || !code.get("client_id").equals(clientId)) {
                    throw new SecurityException("invalid_grant");
                }
                user = code.get("user");
                nonce = code.get("nonce");
            }
            case "password" -> user = signIn(params.get("username"), params.get("password"));
            default -> throw new IllegalArgumentException("unsupported_grant_type " + params.get("grant_type"));
        }
        JWTClaimsSet.Builder idToken = new JWTClaimsSet.Builder().issuer(issuer).subject(user).audience(clientId)
                .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 3_600_000L));
        claims(user).fields().forEachRemaining(claim -> idToken.claim(claim.getKey(), claim.getValue().asText()));
        if (nonce != null && !nonce.isEmpty()) {
            idToken.claim("nonce", nonce);
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), idToken.build());
        jwt.sign(new RSASSASigner(key));
        String accessToken = UUID.randomUUID().toString();
        // Access tokens stay valid until the process stops, although expires_in says 3600 seconds.
        accessTokens.put(accessToken, user);
        return JSON.createObjectNode().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600)
                .put("id_token", jwt.serialize()).put("scope", params.getOrDefault("scope", "openid"));
    }

    private ObjectNode claims(String user) {
        return JSON.createObjectNode().put("preferred_username", user).put("email", users.get(user).path("email").asText(""));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
