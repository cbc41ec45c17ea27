/*
 * Drives the token service over HTTP through the shared started TestServer: storing tokens,
 * synchronously and asynchronously; reading them back as info or state by media type; revoking by
 * token, user, user list or one-time token; validating signatures and revocation; the deprecated
 * endpoints; fingerprint notifications and one-time tokens. Helpers build header arrays and JSON
 * bodies; state() and validate() send no bearer token. Each test makes its own tokens with random
 * ids, so tests don't depend on one another's order. The admin token is shared by all tests and is
 * never revoked, which the deprecated endpoint test relies on.
 */
package com.vmware.vidm.token;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The token service's jobs through the started server, with tokens the server issued.
 */
public class TokenJobsTest {

    /**
     * INFO and STATE are media types of the same token resource; the Accept header picks which
     * view a GET returns.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String INFO = "application/vnd.vmware.vidm.token.info+json";
    private static final String STATE = "application/vnd.vmware.vidm.token.state+json";

    /**
     * Bearer token of the seeded admin client, fetched once before the tests.
     */
    private String adminToken;

    @BeforeClass
    public void start() throws Exception {
        adminToken = TestServer.adminToken();
    }

    /**
     * Returns name/value pairs with the admin bearer token and tenant ROOT first and the extra
     * pairs copied after index 4; service("Accept", INFO) gives six entries.
     */
    private String[] service(String... more) {
        String[] headers = new String[4 + more.length];
        headers[0] = "Authorization";
        headers[1] = "Bearer " + adminToken;
        headers[2] = "x-tenant-id";
        headers[3] = "ROOT";
        System.arraycopy(more, 0, headers, 4, more.length);
        return headers;
    }

    /**
     * Expires is seconds since the epoch plus one hour; a null userId or clientId leaves that
     * field out, which lets a test store a token with no owner.
     */
    private Reply addToken(String path, String tokenId, UUID userId, UUID clientId, String type) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String body = "{\"tokenId\":\"" + tokenId + "\",\"tokenType\":\"" + type + "\",\"expires\":" + (now + 3600)
                + (userId == null ? "" : ",\"userId\":\"" + userId + "\"")
                + (clientId == null ? "" : ",\"oauthClientId\":\"" + clientId + "\"") + "}";
        return TestServer.send("POST", path, service("Content-Type", INFO, "Accept", INFO), body);
    }

    /**
     * Returns the state, or the HTTP status as text when it isn't 200, so an unknown token yields
     * "404" in the same assertion.
     */
    private String state(String tokenId) throws Exception {
        Reply reply = TestServer.send("GET", "/token/tokens/" + tokenId, new String[] {"x-tenant-id", "ROOT", "Accept", STATE}, null);
        return reply.status() == 200 ? MAPPER.readTree(reply.body()).get("tokenState").asText() : String.valueOf(reply.status());
    }

    /**
     * Every revocation the helper sends must be answered 204; the body is shown on failure.
     */
    private void revoke(String mediaType, String body) throws Exception {
        Reply reply = TestServer.send("POST", "/token/revocations", service("Content-Type", mediaType), body);
        assertEquals(reply.status(), 204, reply.body());
    }

    /** A client_credentials token of the seeded admin client with the given scope. */
    private String issue(String scope) throws Exception {
        // The scope is appended unencoded, which holds for the plain words the tests pass.
        Reply reply = TestServer.send("POST", "/acs/token",
                new String[] {"Content-Type", "application/x-www-form-urlencoded", "x-tenant-id", "ROOT"},
                "grant_type=client_credentials&client_id=" + TestServer.ADMIN_CLIENT_ID + "&client_secret="
                        + TestServer.ADMIN_CLIENT_SECRET + "&scope=" + scope);
        assertEquals(reply.status(), 200, reply.body());
        return MAPPER.readTree(reply.body()).get("access_token").asText();
    }

    /**
     * Decodes the payload, the second dot-separated part, with the URL-safe decoder, which needs
     * no padding, and reads its jti claim.
     */
    private static String jti(String jwt) throws Exception {
        String claims = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        return MAPPER.readTree(claims).get("jti").asText();
    }

    /**
     * The validator answers 200 for a bad token too; the verdict is only in the valid field.
     */
    private boolean validate(String token) throws Exception {
        Reply reply = TestServer.send("POST", "/token/validator",
                new String[] {"x-tenant-id", "ROOT", "Content-Type", "application/vnd.vmware.vidm.token.token+json"},
                MAPPER.writeValueAsString(MAPPER.createObjectNode().put("token", token)));
        assertEquals(reply.status(), 200, reply.body());
        return MAPPER.readTree(reply.body()).get("valid").asBoolean();
    }

    @Test
    public void rootAndHealthAnswer() throws Exception {
        TestServer.baseUrl();
        Reply root = TestServer.send("GET", "/token", null, null);
        assertEquals(root.status(), 200);
        assertTrue(MAPPER.readTree(root.body()).get("_links").has("tokens"), root.body());
        // Both health endpoints answer the plain body "true".
        assertEquals(TestServer.send("GET", "/token/health", null, null).body(), "true");
        assertEquals(TestServer.send("GET", "/token/health/ready", null, null).body(), "true");
    }

    @Test
    public void storedTokensAreReadBackAsInfoAndState() throws Exception {
        UUID user = UUID.randomUUID();
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        // The same user owns an access and a refresh token.
        Reply added = addToken("/token/tokens", first, user, null, "access");
        assertEquals(added.status(), 200, added.body());
        assertEquals(addToken("/token/tokens", second, user, null, "refresh").status(), 200);

        // The INFO view carries owner and type; the STATE view only the state.
        Reply info = TestServer.send("GET", "/token/tokens/" + second, service("Accept", INFO), null);
        assertEquals(info.status(), 200, info.body());
        JsonNode media = MAPPER.readTree(info.body());
        assertEquals(media.get("userId").asText(), user.toString());
        assertEquals(media.get("tokenType").asText(), "refresh");
        assertEquals(state(first), "ACTIVE");

        // the same id twice, no owner, and an ota token are refused with the service's own errors
        assertEquals(addToken("/token/tokens", first, user, null, "access").status(), 409);
        Reply noOwner = addToken("/token/tokens", UUID.randomUUID().toString(), null, null, "access");
        assertEquals(noOwner.status(), 400);
        assertTrue(noOwner.body().contains("missing.client.id.and.user.id"), noOwner.body());
        // A token of type ota is refused on this path.
        assertEquals(addToken("/token/tokens", UUID.randomUUID().toString(), user, null, "ota").status(), 400);
        assertEquals(state(UUID.randomUUID().toString()), "404");
    }

    // Async
    @Test
    public void asyncStoreIsAcceptedAndLaterReadable() throws Exception {
        String tokenId = UUID.randomUUID().toString();
        // The async path answers 202 before the token is stored.
        Reply reply = addToken("/token/tokens/async", tokenId, UUID.randomUUID(), null, "session");
        assertEquals(reply.status(), 202, reply.body());
        String state = null;
        // Polls up to 50 times at 100 ms, about five seconds, until the stored token reads ACTIVE.
        for (int i = 0; i < 50 && !"ACTIVE".equals(state); i++) {
            Thread.sleep(100);
            state = state(tokenId);
        }
        assertEquals(state, "ACTIVE");
    }

    @Test
    public void revocationsByTokenUserAndUsers() throws Exception {
        UUID user = UUID.randomUUID();
        UUID otherUser = UUID.randomUUID();
        UUID thirdUser = UUID.randomUUID();
        String single = UUID.randomUUID().toString();
        String userFirst = UUID.randomUUID().toString();
        String userSecond = UUID.randomUUID().toString();
        String other = UUID.randomUUID().toString();
        String third = UUID.randomUUID().toString();
        addToken("/token/tokens", single, user, null, "access");
        addToken("/token/tokens", userFirst, user, null, "access");
        addToken("/token/tokens", userSecond, user, null, "refresh");
        addToken("/token/tokens", other, otherUser, null, "access");
        addToken("/token/tokens", third, thirdUser, null, "access");

        // Revoking one token leaves the user's other tokens active.
        revoke("application/vnd.vmware.vidm.token.token.revocation+json", "{\"tokenId\":\"" + single + "\"}");
        assertEquals(state(single), "REVOKED");
        assertEquals(state(userFirst), "ACTIVE");

        // Revoking by user takes tokens of every type of that user, here access and refresh, but
        // not another user's.
        revoke("application/vnd.vmware.vidm.token.user.revocation+json", "{\"userId\":\"" + user + "\"}");
        assertEquals(state(userFirst), "REVOKED");
        assertEquals(state(userSecond), "REVOKED");
        assertEquals(state(other), "ACTIVE");

        // The list form revokes the tokens of each listed user.
        revoke("application/vnd.vmware.vidm.token.users.revocation+json",
                "{\"userIds\":[\"" + otherUser + "\",\"" + thirdUser + "\"]}");
        assertEquals(state(other), "REVOKED");
        assertEquals(state(third), "REVOKED");


        // a missing id is the caller's mistake; no token at all is refused
        Reply missing = TestServer.send("POST", "/token/revocations",
                service("Content-Type", "application/vnd.vmware.vidm.token.token.revocation+json"), "{}");
        assertEquals(missing.status(), 400);
        assertTrue(missing.body().contains("required.attribute.not.found"), missing.body());
        // Without an Authorization header the request is refused before the body is looked at.
        Reply anonymous = TestServer.send("POST", "/token/revocations",
                new String[] {"x-tenant-id", "ROOT", "Content-Type", "application/vnd.vmware.vidm.token.token.revocation+json"},
                "{\"tokenId\":\"" + other + "\"}");
        assertEquals(anonymous.status(), 401);
    }

    // Signature and revocation of a token the server issued
    @Test
    public void validatorChecksSignatureAndRevocation() throws Exception {
        String token = issue("admin");
        assertTrue(validate(token));
        // Overwriting the last six characters of the signature part leaves a well-formed token
        // with a bad signature.
        assertEquals(validate(token.substring(0, token.length() - 6) + "AAAAAA"), false);
        assertEquals(validate("not-a-token"), false);

        // A server-issued token is revoked by its jti, which validation then honours.
        revoke("application/vnd.vmware.vidm.token.token.revocation+json", "{\"tokenId\":\"" + jti(token) + "\"}");
        assertEquals(validate(token), false);
    }

    // A revoked service token (scope system, of the root tenant's admin client) is not valid either
    @Test
    public void validatorChecksRevocationOfAServiceToken() throws Exception {
        // The same check for a system-scope token.
        String token = issue("system");
        revoke("application/vnd.vmware.vidm.token.token.revocation+json", "{\"tokenId\":\"" + jti(token) + "\"}");
        assertEquals(validate(token), false);
    }

    // Deprecated form
    @Test
    public void deprecatedAuthTokenEndpointAnswersForTheCallersToken() throws Exception {
        // The endpoint answers about the caller's own bearer token, with plain "true" or "false"
        // bodies.
        String[] headers = {"Authorization", "Bearer " + adminToken, "x-tenant-id", "ROOT"};
        Reply valid = TestServer.send("GET", "/token/auth/token?attribute=isValid", headers, null);
        assertEquals(valid.status(), 200);
        assertEquals(valid.body(), "true");
        Reply revoked = TestServer.send("GET", "/token/auth/token?attribute=isRevoked", headers, null);
        assertEquals(revoked.status(), 200);
        assertEquals(revoked.body(), "false");
        // Any attribute other than isValid or isRevoked is refused.
        assertEquals(TestServer.send("GET", "/token/auth/token?attribute=other", headers, null).status(), 400);
    }

    // Deprecated form, without the attribute
    @Test
    public void deprecatedAuthTokenEndpointRefusesAMissingAttribute() throws Exception {
        String[] headers = {"Authorization", "Bearer " + adminToken, "x-tenant-id", "ROOT"};
        assertEquals(TestServer.send("GET", "/token/auth/token", headers, null).status(), 400);
    }

    @Test
    public void fingerprintFailureIsAuditedForAStoredToken() throws Exception {
        String token = issue("admin");
        String path = "/token/fingerprint/notification";
        String type = "application/vnd.vmware.vidm.token.fingerprint.failure.notify+json";
        // The jti of a token the server issued is known, so the notification is accepted with 204.
        Reply reply = TestServer.send("POST", path, service("Content-Type", type),
                "{\"tokenId\":\"" + jti(token) + "\",\"token\":\"" + token + "\",\"userAgent\":\"test\",\"ipAddress\":\"10.1.2.3\"}");
        assertEquals(reply.status(), 204, reply.body());

        // A random id matches no stored token, so 404.
        Reply unknown = TestServer.send("POST", path, service("Content-Type", type),
                "{\"tokenId\":\"" + UUID.randomUUID() + "\",\"userAgent\":\"test\",\"ipAddress\":\"10.1.2.3\"}");
        assertEquals(unknown.status(), 404);
        // Without tokenId and ipAddress the notification is refused, and the error names the
        // missing ip address.
        Reply incomplete = TestServer.send("POST", path, service("Content-Type", type), "{\"userAgent\":\"test\"}");
        assertEquals(incomplete.status(), 400);
        assertTrue(incomplete.body().contains("token.fingerprint.notification.missing.ipaddress"), incomplete.body());
    }

    // A one-time token is only made for a user's token; an unknown one is not redeemed
    @Test
    public void oneTimeTokensNeedAUserAndAKnownValue() throws Exception {
        Reply generated = TestServer.send("POST", "/token/tokens",
                service("Content-Type", "application/vnd.vmware.vidm.token.onetime.request+json",
                        "Accept", "application/vnd.vmware.vidm.token.generated.token+json"),
                "{\"resource\":\"/resource\",\"ttl\":60}");
        // The admin client's token has no user, so generation is refused.
        assertEquals(generated.status(), 401);
        Reply redeemed = TestServer.send("POST", "/token/tokens",
                service("Content-Type", "application/vnd.vmware.vidm.token.onetime.redemption+json",
                        "Accept", "application/vnd.vmware.vidm.token.generated.token+json"),
                "{\"token\":\"unknown\",\"resourcePath\":\"/resource\"}");
        // A value never generated is refused with 400.
        assertEquals(redeemed.status(), 400);
        assertTrue(redeemed.body().contains("invalid.ota.value"), redeemed.body());
    }

    // Deprecated GET /token/ota, one-time token revocation: a revoked one-time token is not
    // redeemed, another one is, for a token of its user
    @Test
    public void deprecatedOneTimeTokenIsRevokedOrRedeemed() throws Exception {
        UUID user = UUID.randomUUID();
        // A user token whose subject is the random user, with no extra claims added.
        String[] bearer = {"Authorization", "Bearer " + TestServer.userToken(user.toString(), claims -> { }), "x-tenant-id", "ROOT"};
        Reply first = TestServer.send("GET", "/token/ota?resource=/hello&ttl=60", bearer, null);
        assertEquals(first.status(), 200, first.body());
        // The ttl parameter may be left out.
        Reply second = TestServer.send("GET", "/token/ota?resource=/hello", bearer, null);
        assertEquals(second.status(), 200, second.body());
        // The admin client's token has no user, so it gets no one-time token.
        assertEquals(TestServer.send("GET", "/token/ota?resource=/hello", service(), null).status(), 401);
        // Without the resource parameter the request is refused.
        assertEquals(TestServer.send("GET", "/token/ota", bearer, null).status(), 400);

        String onetime = "application/vnd.vmware.vidm.token.onetime.revocation+json";
        // The reply body is the bare one-time token value, which the revocation takes as is.
        revoke(onetime, "{\"token\":\"" + first.body() + "\"}");
        // Revoking an unknown value is refused with 400 rather than ignored.
        Reply bad = TestServer.send("POST", "/token/revocations", service("Content-Type", onetime), "{\"token\":\"unknown\"}");
        assertEquals(bad.status(), 400, bad.body());
        String[] redeem = service("Content-Type", "application/vnd.vmware.vidm.token.onetime.redemption+json",
                "Accept", "application/vnd.vmware.vidm.token.generated.token+json");
        String body = "{\"resourcePath\":\"/hello\",\"userAgent\":\"test\",\"ipAddress\":\"127.0.0.1\",\"token\":\"";
        // The revoked first value is no longer redeemed.
        assertEquals(TestServer.send("POST", "/token/tokens", redeem, body + first.body() + "\"}").status(), 400);
        Reply redeemed = TestServer.send("POST", "/token/tokens", redeem, body + second.body() + "\"}");
        assertEquals(redeemed.status(), 200, redeemed.body());
        String token = MAPPER.readTree(redeemed.body()).get("token").asText();
        // The redeemed token's subject is the user the one-time token was made for, read from its
        // decoded payload.
        assertEquals(MAPPER.readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1])).get("sub").asText(), user.toString());
        assertTrue(validate(token));
    }
}
