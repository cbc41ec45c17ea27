/*
 * Runs end-to-end checks against the server that TestServer starts once, on first use, and shares
 * across tests, sending plain HTTP requests and reading JSON replies with one shared ObjectMapper.
 * Work the server finishes in the background (readiness, its own service token, batched
 * revocation) is polled within fixed retry limits before anything is asserted. JWT payloads are
 * decoded locally so that claims such as jti can address the token routes. Because every test uses
 * the same server, client ids a test makes get random suffixes.
 */
package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import org.testng.annotations.Test;

public class ServerStartTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static JsonNode claimsOf(String jwt) throws Exception {
        // Takes the second dot-separated segment, the payload, and URL-decodes it; Java's URL
        // decoder does not require padding, so unpadded JWT segments decode as they are.
        return MAPPER.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
    }

    @Test
    public void everyHostedServiceAnswersItsHealthCheck() throws Exception {
        // Called only to start the server; send uses the base URL but would not start the server
        // itself.
        TestServer.baseUrl();
        for (String path : new String[] {"/acs/health", "/token/health", "/crypto/health",
                "/federation/health", "/usergroup/health"}) {
            TestServer.Reply reply = TestServer.send("GET", path, null, null);
            assertEquals(reply.status(), 200, path);
            assertEquals(reply.body(), "true", path);
        }
    }

    /** Readiness: acs is ready once its seed clients are loaded and the root tenant's keys are made. */
    @Test
    public void everyHostedServiceBecomesReady() throws Exception {
        TestServer.baseUrl();
        // Polls acs alone, up to 120 times 500 ms apart (about 60 s). The loop never fails on its
        // own, so a service that is still not ready shows up in the assertions below.
        for (int i = 0; i < 120 && TestServer.send("GET", "/acs/health/ready", null, null).status() != 200; i++) {
            Thread.sleep(500);
        }
        for (String service : new String[] {"acs", "token", "crypto", "federation", "usergroup"}) {
            TestServer.Reply reply = TestServer.send("GET", "/" + service + "/health/ready", null, null);
            assertEquals(reply.status(), 200, service);
            assertEquals(reply.body(), "true", service);
        }
    }

    /** The server's own service client gets a token, which a service-token route accepts. */
    @Test
    public void serverObtainsAndUsesItsServiceToken() throws Exception {
        // Takes the provider bean from the running context, so this is the token the server itself
        // holds, not one the test asks for.
        AcsServiceAuthProvider provider = TestServer.context().getBean(AcsServiceAuthProvider.class);
        Optional<String> authorization = Optional.empty();
        // Each get() blocks on the provider's future; the loop makes up to 120 tries 1 s apart
        // while no token has come.
        for (int i = 0; i < 120 && authorization.isEmpty(); i++) {
            authorization = provider.getAuthorization().get();
            if (authorization.isEmpty()) {
                Thread.sleep(1000);
            }
        }
        assertTrue(authorization.isPresent(), "no service token");
        // Strips the seven-character "Bearer " prefix to leave the bare JWT.
        JsonNode claims = claimsOf(authorization.get().substring("Bearer ".length()));
        assertEquals(claims.get("cid").asText(), "acs-service");
        // The token's jti is its id on the token routes; the token authorizes a request about
        // itself.
        TestServer.Reply info = TestServer.send("GET", "/token/tokens/" + claims.get("jti").asText(), new String[] {
                "Authorization", authorization.get(), "x-tenant-id", "ROOT", "Accept", "application/vnd.vmware.vidm.token.info+json"}, null);
        assertEquals(info.status(), 200, info.body());
        assertEquals(MAPPER.readTree(info.body()).get("state").asText(), "ACTIVE");
    }

    /** The migration root answers in its own media type, as the other roots do. */
    @Test
    public void migrationRootAnswers() throws Exception {
        TestServer.baseUrl();
        TestServer.Reply root = TestServer.send("GET", "/migration",
                new String[] {"Accept", "application/vnd.vmware.vidm.migration.root+json"}, null);
        assertEquals(root.status(), 200, root.body());
        assertEquals(MAPPER.readTree(root.body()).at("/_links/self/href").asText(), "/migration");
    }

    /** The tenant comes from /svc/t/tenant/ (path parameters kept), x-tenant-id or the first Host label. */
    @Test
    public void tenantComesFromPathHeaderOrHost() throws Exception {
        String bearer = "Bearer " + TestServer.adminToken();
        String path = "/acs/oauth2clients/" + TestServer.ADMIN_CLIENT_ID;
        // The path-based row carries an unused header pair ("x-none" with an empty value), so all
        // three rows share one shape and one send call.
        String[][] requests = {{"/acs/t/ROOT/oauth2clients/" + TestServer.ADMIN_CLIENT_ID, "x-none", ""},
                {path, "x-tenant-id", "ROOT"}, {path, "Host", "root.example.test"}};
        for (String[] request : requests) {
            TestServer.Reply reply = TestServer.send("GET", request[0], new String[] {"Authorization", bearer, request[1], request[2]}, null);
            assertEquals(reply.status(), 200, request[0] + " " + reply.body());
            assertEquals(MAPPER.readTree(reply.body()).get("clientId").asText(), TestServer.ADMIN_CLIENT_ID);
        }
        // a service token names no tenant of its own: the request must
        assertEquals(TestServer.send("GET", path, new String[] {"Authorization", bearer}, null).status(), 400);
    }

    /** Revoking by OAuth client revokes every token of that client and no other. */
    @Test
    public void revocationByOAuthClient() throws Exception {
        String admin = TestServer.adminToken();
        // An 8-character random suffix gives a client id no earlier test has used on the shared
        // server.
        String clientId = "revoked-" + UUID.randomUUID().toString().substring(0, 8);
        String type = "application/vnd.vmware.horizon.manager.oauth2client+json";
        TestServer.Reply created = TestServer.send("POST", "/acs/oauth2clients", new String[] {"Authorization", "Bearer " + admin,
                "x-tenant-id", "ROOT", "Content-Type", type, "Accept", type}, "{\"clientId\":\"" + clientId + "\",\"secret\":\"Secret-"
                + clientId + "-0123456789\",\"authGrantTypes\":\"client_credentials\",\"scope\":\"admin\",\"accessTokenTTL\":3600}");
        assertEquals(created.status(), 201, created.body());
        // Two tokens of one client show that revocation covers every token of that client, not
        // only the latest.
        String[] tokens = new String[2];
        for (int i = 0; i < tokens.length; i++) {
            TestServer.Reply issued = TestServer.send("POST", "/acs/token", new String[] {"Content-Type", "application/x-www-form-urlencoded",
                    "x-tenant-id", "ROOT"}, "grant_type=client_credentials&client_id=" + clientId + "&client_secret=Secret-" + clientId + "-0123456789");
            assertEquals(issued.status(), 200, issued.body());
            tokens[i] = MAPPER.readTree(issued.body()).get("access_token").asText();
        }
        // The revocation names the client by the server-assigned id from the create reply, not by
        // its clientId.
        TestServer.Reply revoked = TestServer.send("POST", "/token/revocations", new String[] {"Authorization", "Bearer " + admin,
                "x-tenant-id", "ROOT", "Content-Type", "application/vnd.vmware.vidm.token.oauthclient.revocation+json"},
                "{\"oauthClientId\":\"" + MAPPER.readTree(created.body()).get("id").asText() + "\"}");
        assertEquals(revoked.status(), 204, revoked.body());
        for (String token : tokens) {
            // the tokens are revoked in batches that run after the answer
            String state = null;
            for (int i = 0; i < 60 && !"REVOKED".equals(state); i++) {
                // The first read has no wait; later reads wait 500 ms each, with up to 60 reads
                // (about 30 s) in all.
                Thread.sleep(i == 0 ? 0 : 500);
                state = MAPPER.readTree(TestServer.send("GET", "/token/tokens/" + claimsOf(token).get("jti").asText(),
                        new String[] {"x-tenant-id", "ROOT", "Accept", "application/vnd.vmware.vidm.token.state+json"}, null).body())
                        .get("tokenState").asText();
            }
            assertEquals(state, "REVOKED");
            assertFalse(valid(token));
        }
        // The admin token belongs to another client, so it must still validate; this proves no
        // other client's tokens are revoked.
        assertTrue(valid(admin));
    }

    /**
     * Asserts a 200 status first, so a rejected token must come back as valid=false rather than as
     * an error status.
     */
    private static boolean valid(String token) throws Exception {
        TestServer.Reply reply = TestServer.send("POST", "/token/validator", new String[] {"x-tenant-id", "ROOT",
                "Content-Type", "application/vnd.vmware.vidm.token.token+json"}, MAPPER.createObjectNode().put("token", token).toString());
        assertEquals(reply.status(), 200, reply.body());
        return MAPPER.readTree(reply.body()).get("valid").asBoolean();
    }
}
