package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.testng.annotations.Test;

/**
 * The OAuth2 / OIDC jobs of acs (ids ACS-nn of the jobs list), called over HTTP on the started server.
 */
public class OAuth2JobsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String FORM = "application/x-www-form-urlencoded";

    private static TestServer.Reply tokenRequest(String body) throws Exception {
        TestServer.baseUrl();
        return TestServer.send("POST", "/acs/token", new String[] {"Content-Type", FORM, "x-tenant-id", "ROOT"}, body);
    }

    private static JsonNode claimsOf(String jwt) throws Exception {
        return MAPPER.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
    }

    private static String basic() {
        return "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.ADMIN_CLIENT_ID + ":" + TestServer.ADMIN_CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
    }

    /** client_credentials, with the secret in the form or in a Basic header; the token opens a scoped API. */
    @Test
    public void clientCredentialsTokenIsIssuedAndAccepted() throws Exception {
        TestServer.Reply reply = tokenRequest("grant_type=client_credentials&client_id=" + TestServer.ADMIN_CLIENT_ID
                + "&client_secret=" + TestServer.ADMIN_CLIENT_SECRET);
        assertEquals(reply.status(), 200, reply.body());
        JsonNode body = MAPPER.readTree(reply.body());
        assertEquals(body.get("token_type").asText().toLowerCase(), "bearer");
        assertTrue(body.get("expires_in").asLong() > 0);
        JsonNode claims = claimsOf(body.get("access_token").asText());
        assertEquals(claims.get("cid").asText(), TestServer.ADMIN_CLIENT_ID);
        assertEquals(claims.get("iss").asText(), TestServer.baseUrl() + "/acs/token");
        assertTrue(claims.get("scp").asText().contains("admin"));

        TestServer.Reply viaBasic = TestServer.send("POST", "/acs/token",
                new String[] {"Content-Type", FORM, "x-tenant-id", "ROOT", "Authorization", basic()},
                "grant_type=client_credentials");
        assertEquals(viaBasic.status(), 200, viaBasic.body());

        TestServer.Reply clients = TestServer.send("GET", "/acs/oauth2clients",
                new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + body.get("access_token").asText()}, null);
        assertEquals(clients.status(), 200, clients.body());
        assertTrue(clients.body().contains(TestServer.ADMIN_CLIENT_ID));
    }

    /** Error paths: a wrong secret, an unknown grant type and a request without tenant get the OAuth2 error body. */
    @Test
    public void tokenRequestErrors() throws Exception {
        TestServer.Reply wrongSecret = tokenRequest("grant_type=client_credentials&client_id=" + TestServer.ADMIN_CLIENT_ID
                + "&client_secret=wrong-" + System.nanoTime());
        assertEquals(wrongSecret.status(), 401, wrongSecret.body());
        assertEquals(MAPPER.readTree(wrongSecret.body()).get("error").asText(), "invalid_client");

        TestServer.Reply badGrant = tokenRequest("grant_type=no_such_grant&client_id=" + TestServer.ADMIN_CLIENT_ID
                + "&client_secret=" + TestServer.ADMIN_CLIENT_SECRET);
        assertEquals(badGrant.status(), 400, badGrant.body());
        assertTrue(MAPPER.readTree(badGrant.body()).has("error"), badGrant.body());

        TestServer.Reply noTenant = TestServer.send("POST", "/acs/token", new String[] {"Content-Type", FORM},
                "grant_type=client_credentials&client_id=" + TestServer.ADMIN_CLIENT_ID + "&client_secret="
                        + TestServer.ADMIN_CLIENT_SECRET);
        assertEquals(noTenant.status(), 400, noTenant.body());
        assertEquals(MAPPER.readTree(noTenant.body()).get("error").asText(), "invalid_request");
    }

    /** The published keys hold the key that signed an issued token (also for a GET sent with Content-Length: 0). */
    @Test
    public void jwksPublishesTheSigningKey() throws Exception {
        String kid = MAPPER.readTree(new String(Base64.getUrlDecoder().decode(TestServer.adminToken().split("\\.")[0]),
                StandardCharsets.UTF_8)).get("kid").asText();
        TestServer.Reply reply = TestServer.send("GET", "/acs/jwks", new String[] {"x-tenant-id", "ROOT", "Content-Length", "0"}, null);
        assertEquals(reply.status(), 200, reply.body());
        boolean found = false;
        for (JsonNode key : MAPPER.readTree(reply.body()).get("keys")) {
            assertEquals(key.get("kty").asText(), "RSA");
            found |= kid.equals(key.get("kid").asText());
        }
        assertTrue(found, "kid " + kid + " not in " + reply.body());
    }

    /** expand-access-token returns the claims of a valid token and refuses a tampered one. */
    @Test
    public void expandAccessToken() throws Exception {
        String token = TestServer.adminToken();
        TestServer.Reply reply = TestServer.send("GET", "/acs/expand-access-token",
                new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + token}, null);
        assertEquals(reply.status(), 200, reply.body());
        assertEquals(MAPPER.readTree(reply.body()).get("jti").asText(), claimsOf(token).get("jti").asText());

        String[] parts = token.split("\\.");
        String tampered = parts[0] + "." + parts[1] + "." + new StringBuilder(parts[2]).reverse();
        TestServer.Reply bad = TestServer.send("GET", "/acs/expand-access-token",
                new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + tampered}, null);
        assertEquals(bad.status(), 400, bad.body());
    }

    /** revoke marks the token revoked in the token store; without client authorization nothing is revoked. */
    @Test
    public void revokeToken() throws Exception {
        String token = TestServer.adminToken();
        String jti = claimsOf(token).get("jti").asText();
        TestServer.Reply noAuth = TestServer.send("POST", "/acs/revoke", new String[] {"Content-Type", FORM, "x-tenant-id", "ROOT"},
                "token=" + token);
        assertNotEquals(noAuth.status(), 200, noAuth.body());

        TestServer.Reply reply = TestServer.send("POST", "/acs/revoke",
                new String[] {"Content-Type", FORM, "x-tenant-id", "ROOT", "Authorization", basic()}, "token=" + token);
        assertEquals(reply.status(), 200, reply.body());

        TestServer.Reply state = TestServer.send("GET", "/token/tokens/" + jti,
                new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(),
                        "Accept", "application/vnd.vmware.vidm.token.info+json"}, null);
        assertEquals(state.status(), 200, state.body());
        assertEquals(MAPPER.readTree(state.body()).get("state").asText(), "REVOKED");
        assertFalse(jti.isEmpty());
    }

    /** The discovery document names this server's issuer and acs endpoints, and its jwks_uri serves the keys. */
    @Test
    public void openIdConfiguration() throws Exception {
        String base = TestServer.baseUrl();
        TestServer.Reply reply = TestServer.send("GET", "/acs/.well-known/openid-configuration",
                new String[] {"x-tenant-id", "ROOT"}, null);
        assertEquals(reply.status(), 200, reply.body());
        JsonNode body = MAPPER.readTree(reply.body());
        assertEquals(body.get("issuer").asText(), base + "/acs/token");
        assertEquals(body.get("token_endpoint").asText(), base + "/acs/token");
        assertEquals(body.get("authorization_endpoint").asText(), base + "/acs/authorize");
        assertEquals(body.get("revocation_endpoint").asText(), base + "/acs/revoke");
        assertEquals(body.get("userinfo_endpoint").asText(), base + "/acs/userinfo");
        assertEquals(body.get("end_session_endpoint").asText(), base + "/acs/openid/logout");
        String jwksUri = body.get("jwks_uri").asText();
        assertTrue(jwksUri.startsWith(base), jwksUri);
        TestServer.Reply jwks = TestServer.send("GET", jwksUri.substring(base.length()), new String[] {"x-tenant-id", "ROOT"}, null);
        assertEquals(jwks.status(), 200, jwks.body());
    }

    /** An OTA that was never issued, or a blank one, is refused with the code's own errors. */
    @Test
    public void bootstrapOtaValidationRefusesUnknownOta() throws Exception {
        TestServer.baseUrl();
        String[] headers = {"x-tenant-id", "ROOT", "Content-Type", "application/vnd.vmware.horizon.manager.bootstrap.ota+json"};
        TestServer.Reply unknown = TestServer.send("POST", "/acs/ota/validate", headers, "{\"ota\":\"unknown" + System.nanoTime() + "\"}");
        assertEquals(unknown.status(), 400, unknown.body());
        assertTrue(unknown.body().contains("bootstrap.ota"), unknown.body());
        TestServer.Reply blank = TestServer.send("POST", "/acs/ota/validate", headers, "{\"ota\":\"\"}");
        assertEquals(blank.status(), 400, blank.body());
        assertTrue(blank.body().contains("bootstrap.ota.consume.failed"), blank.body());
    }

    /**
     * For a code client made through the API, authorize sends an anonymous user to the login page with
     * the request as destination; a response type the client may not use goes back to its redirect URI as an error.
     */
    @Test
    public void authorizeStartsTheCodeFlow() throws Exception {
        String clientId = "web-" + Long.toHexString(System.nanoTime());
        TestServer.Reply created = TestServer.send("POST", "/acs/oauth2clients", new String[] {"x-tenant-id", "ROOT",
                "Authorization", "Bearer " + TestServer.adminToken(),
                "Content-Type", "application/vnd.vmware.horizon.manager.oauth2client+json"},
                "{\"clientId\":\"" + clientId + "\",\"secret\":\"secret-" + clientId + "\",\"authGrantTypes\":"
                        + "\"authorization_code refresh_token\",\"scope\":\"openid user\",\"redirectUri\":\"https://example.com/cb\","
                        + "\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}");
        assertTrue(created.status() == 200 || created.status() == 201, created.status() + " " + created.body());

        TestServer.Reply login = TestServer.send("GET", "/acs/authorize?response_type=code&client_id=" + clientId
                + "&redirect_uri=https://example.com/cb&state=s1&scope=openid", new String[] {"x-tenant-id", "ROOT"}, null);
        assertEquals(login.status(), 302, login.body());
        assertTrue(login.headers().get("location").contains("login?dest="), login.headers().get("location"));
        assertTrue(login.headers().get("location").contains(clientId), login.headers().get("location"));

        TestServer.Reply refused = TestServer.send("GET", "/acs/authorize?response_type=code&client_id=" + TestServer.ADMIN_CLIENT_ID
                + "&redirect_uri=https://example.com/cb&state=s2", new String[] {"x-tenant-id", "ROOT"}, null);
        assertEquals(refused.status(), 302, refused.body());
        assertTrue(refused.headers().get("location").startsWith("https://example.com/cb?error=unauthorized_client"),
                refused.headers().get("location"));
        assertTrue(refused.headers().get("location").contains("state=s2"), refused.headers().get("location"));
    }

    /**
     * An implicit request's error goes back in the fragment of a registered redirect URI that holds a query,
     * the fragment starting with the first parameter.
     */
    @Test
    public void implicitErrorFragmentAfterARedirectUriWithAQuery() throws Exception {
        String clientId = "web-q-" + Long.toHexString(System.nanoTime());
        TestServer.Reply created = TestServer.send("POST", "/acs/oauth2clients", new String[] {"x-tenant-id", "ROOT",
                "Authorization", "Bearer " + TestServer.adminToken(),
                "Content-Type", "application/vnd.vmware.horizon.manager.oauth2client+json"},
                "{\"clientId\":\"" + clientId + "\",\"secret\":\"secret-" + clientId + "\",\"authGrantTypes\":"
                        + "\"authorization_code\",\"scope\":\"openid user\",\"redirectUri\":\"https://example.com/cb?app=1\","
                        + "\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}");
        assertTrue(created.status() == 200 || created.status() == 201, created.status() + " " + created.body());

        TestServer.Reply refused = TestServer.send("GET", "/acs/authorize?response_type=token&client_id=" + clientId
                + "&redirect_uri=https%3A%2F%2Fexample.com%2Fcb%3Fapp%3D1&state=s3", new String[] {"x-tenant-id", "ROOT"}, null);
        assertEquals(refused.status(), 302, refused.body());
        assertTrue(refused.headers().get("location").startsWith("https://example.com/cb?app=1#error="),
                refused.headers().get("location"));
    }

}
