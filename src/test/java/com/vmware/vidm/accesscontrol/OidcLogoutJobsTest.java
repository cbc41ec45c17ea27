package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * ACS-16, the OIDC end-session endpoint: a user signed in through the login API gets an id_token with the code flow
 * (setup as in OAuth2UserJobsTest) from a client that registers post logout redirect URIs, then logs out with it.
 */
public class OidcLogoutJobsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String REDIRECT = "https://example.com/cb";
    private static final String LOCAL_DOMAIN = "System Domain";

    private final String suffix = Long.toHexString(System.nanoTime());
    private final String clientId = "logout-app-" + suffix;
    private final String secret = "secret-" + suffix;
    private final String userName = "lou-" + suffix;
    private final String password = "Pw-" + suffix;
    private String session;

    private static TestServer.Reply send(String method, String path, String body, String... headers) throws Exception {
        String[] all = new String[headers.length + 2];
        all[0] = "x-tenant-id";
        all[1] = "ROOT";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return TestServer.send(method, path, all, body);
    }

    private static JsonNode json(TestServer.Reply reply) throws Exception {
        return MAPPER.readTree(reply.body());
    }

    private static JsonNode claimsOf(String jwt) throws Exception {
        return MAPPER.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
    }

    private static String state(String tokenId) throws Exception {
        TestServer.Reply reply = send("GET", "/token/tokens/" + tokenId, null, "Accept", "application/vnd.vmware.vidm.token.state+json");
        assertEquals(reply.status(), 200, reply.body());
        return json(reply).get("tokenState").asText();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void postTo(String url, String body) throws Exception {
        java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).header("x-tenant-id", "ROOT")
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(response.statusCode(), 200, response.body());
    }

    /** A local user with a password in the SAAS stand-in signs in; a code-flow client registers two logout URIs. */
    @BeforeClass
    public void setUp() throws Exception {
        String admin = "Bearer " + TestServer.adminToken();
        postTo(TestServer.cdsUrl() + "/cds/items/vidm/config/tenant/ROOT", "{\"name\":\"orgEnableSystemLoginEndpoint\",\"value\":\"true\"}");
        TestServer.Reply init = send("POST", "/usergroup/tenantlifecycle?tenant=root", null, "Authorization", admin);
        assertTrue(init.status() == 200 || init.status() == 409, init.status() + " " + init.body());
        String directoryId = null;
        for (JsonNode directory : json(send("GET", "/usergroup/broker/directories", null, "Authorization", admin)).path("items")) {
            directoryId = directory.path("domains").toString().contains("\"" + LOCAL_DOMAIN + "\"") ? directory.get("id").asText() : directoryId;
        }
        if (directoryId == null) {
            TestServer.Reply directory = send("POST", "/usergroup/broker/directories", "{\"name\":\"local-" + suffix
                    + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + LOCAL_DOMAIN + "\"]}", "Authorization", admin,
                    "Content-Type", "application/vnd.vmware.vidm.usergroup.broker.directory+json");
            assertEquals(directory.status(), 201, directory.body());
            directoryId = json(directory).get("id").asText();
        }
        String syncClient = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
        JsonNode credentials = json(send("POST", "/usergroup/broker/directories/" + directoryId
                + "/sync-client?action=generate_credentials", "{\"generate_token\":false}", "Authorization", admin,
                "Content-Type", syncClient, "Accept", syncClient));
        String sync = "Bearer " + json(send("POST", "/acs/token", "grant_type=client_credentials&client_id="
                + credentials.path("client_id").asText() + "&client_secret=" + credentials.path("client_secret").asText(),
                "Content-Type", FORM)).get("access_token").asText();
        TestServer.Reply user = send("POST", "/usergroup/scim/v2/Users", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\","
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\"],\"userName\":\"" + userName + "\",\"active\":true,"
                + "\"emails\":[{\"value\":\"" + userName + "@example.com\",\"primary\":true}],\"name\":{\"givenName\":\"Lou\",\"familyName\":\"Reed\"},"
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\":{\"domain\":\"" + LOCAL_DOMAIN + "\"}}",
                "Authorization", sync, "Content-Type", "application/scim+json");
        assertTrue(user.status() == 200 || user.status() == 201, user.status() + " " + user.body());
        postTo(TestServer.saasUrl() + "/scim/Users", "{\"id\":\"" + json(user).get("id").asText() + "\",\"userName\":\"" + userName
                + "\",\"password\":\"" + password + "\",\"urn:scim:schemas:extension:workspace:1.0\":{\"domain\":\"" + LOCAL_DOMAIN + "\"}}");
        TestServer.Reply login = send("POST", "/federation/api/login", "{\"username\":\"" + userName + "\",\"password\":\"" + password
                + "\",\"issueToken\":true}", "Content-Type", "application/json");
        assertEquals(login.status(), 200, login.body());
        session = json(login).get("sessionToken").asText();
        TestServer.Reply created = send("POST", "/acs/oauth2clients", "{\"clientId\":\"" + clientId + "\",\"secret\":\"" + secret
                + "\",\"authGrantTypes\":\"authorization_code\",\"scope\":\"openid user\",\"displayUserGrant\":false,"
                + "\"redirectUri\":\"" + REDIRECT + "\",\"postLogoutRedirectUri\":\"https://example.com/bye https://example.com/out\","
                + "\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}",
                "Authorization", admin, "Content-Type", "application/vnd.vmware.horizon.manager.oauth2client+json");
        assertTrue(created.status() == 200 || created.status() == 201, created.status() + " " + created.body());
    }

    /**
     * The id_token and access token of a code flow of the signed-in browser (with PKCE, which the tenant may require).
     */
    private JsonNode codeFlowTokens() throws Exception {
        String verifier = "verifier-" + suffix + "-0123456789abcdefghijklmnopqrstuvwxyz";
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        TestServer.Reply authorized = send("GET", "/acs/authorize?response_type=code&client_id=" + clientId + "&redirect_uri="
                + enc(REDIRECT) + "&scope=openid+user&code_challenge=" + challenge + "&code_challenge_method=S256", null,
                "Cookie", "HZN=" + session);
        assertEquals(authorized.status(), 302, authorized.body());
        String location = authorized.headers().get("location");
        assertTrue(location.startsWith(REDIRECT + "?code="), location);
        String code = java.net.URLDecoder.decode(location.replaceAll(".*[?&]code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        TestServer.Reply tokens = send("POST", "/acs/token", "grant_type=authorization_code&client_id=" + clientId + "&client_secret="
                + secret + "&redirect_uri=" + enc(REDIRECT) + "&code_verifier=" + verifier + "&code=" + enc(code), "Content-Type", FORM);
        assertEquals(tokens.status(), 200, tokens.body());
        return json(tokens);
    }

    /**
     * ACS-16: a hint not signed by this server and a redirect the client did not register are refused (400); a valid
     * logout revokes the access token the id_token names (at_jti) and the browser's session (HZN cookie), and redirects to the registered
     * URI with the state; without a redirect the browser goes on to the federation logout.
     */
    @Test
    public void endSessionRevokesTokensAndRedirects() throws Exception {
        JsonNode tokens = codeFlowTokens();
        String idToken = tokens.get("id_token").asText();
        String[] parts = idToken.split("\\.");
        String forged = parts[0] + "." + parts[1] + "." + new StringBuilder(parts[2]).reverse();
        String cookie = "HZN=" + session;

        TestServer.Reply badHint = send("GET", "/acs/openid/logout?id_token_hint=" + forged
                + "&post_logout_redirect_uri=" + enc("https://example.com/out"), null, "Cookie", cookie);
        assertEquals(badHint.status(), 400, badHint.body());
        TestServer.Reply badRedirect = send("GET", "/acs/openid/logout?id_token_hint=" + idToken
                + "&post_logout_redirect_uri=" + enc("https://evil.example.org/out"), null, "Cookie", cookie);
        assertEquals(badRedirect.status(), 400, badRedirect.body());

        TestServer.Reply loggedOut = send("GET", "/acs/openid/logout?id_token_hint=" + idToken
                + "&post_logout_redirect_uri=" + enc("https://example.com/out") + "&state=st-1", null, "Cookie", cookie);
        assertEquals(loggedOut.status(), 302, loggedOut.body());
        assertEquals(loggedOut.headers().get("location"), "https://example.com/out?state=st-1");
        // token validation checks revocation only for tokens older than five minutes, so the states are read from the token service
        assertEquals(state(claimsOf(idToken).get("at_jti").asText()), "REVOKED");
        assertEquals(state(claimsOf(session).get("jti").asText()), "REVOKED");

        TestServer.Reply noRedirect = send("GET", "/acs/openid/logout?id_token_hint=" + idToken, null);
        assertEquals(noRedirect.status(), 302, noRedirect.body());
        assertTrue(noRedirect.headers().get("location").endsWith("/federation/auth/logout"), noRedirect.headers().get("location"));
    }
}
