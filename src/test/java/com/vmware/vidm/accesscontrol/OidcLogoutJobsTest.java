package com.vmware.vidm.accesscontrol;

import static com.vmware.vidm.accesscontrol.OAuth2UserJobsTest.FORM;
import static com.vmware.vidm.accesscontrol.OAuth2UserJobsTest.REDIRECT;
import static com.vmware.vidm.accesscontrol.OAuth2UserJobsTest.claimsOf;
import static com.vmware.vidm.accesscontrol.OAuth2UserJobsTest.enc;
import static com.vmware.vidm.accesscontrol.OAuth2UserJobsTest.json;
import static com.vmware.vidm.accesscontrol.OAuth2UserJobsTest.send;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The OIDC end-session endpoint: a user signed in through the login API gets an id_token with the code flow
 * (OAuth2UserJobsTest.signIn) from a client that registers post logout redirect URIs, then logs out with it.
 */
public class OidcLogoutJobsTest {

    private final String suffix = Long.toHexString(System.nanoTime());
    private final String clientId = "logout-app-" + suffix;
    private final String secret = "secret-" + suffix;
    private String session;

    private static String state(String tokenId) throws Exception {
        TestServer.Reply reply = send("GET", "/token/tokens/" + tokenId, null, "Accept", "application/vnd.vmware.vidm.token.state+json");
        assertEquals(reply.status(), 200, reply.body());
        return json(reply).get("tokenState").asText();
    }

    /** A local user with a password in the SAAS stand-in signs in; a code-flow client registers two logout URIs. */
    @BeforeClass
    public void setUp() throws Exception {
        session = OAuth2UserJobsTest.signIn("lou-" + suffix, "Pw-" + suffix).session();
        TestServer.Reply created = send("POST", "/acs/oauth2clients", "{\"clientId\":\"" + clientId + "\",\"secret\":\"" + secret
                + "\",\"authGrantTypes\":\"authorization_code\",\"scope\":\"openid user\",\"displayUserGrant\":false,"
                + "\"redirectUri\":\"" + REDIRECT + "\",\"postLogoutRedirectUri\":\"https://example.com/bye https://example.com/out\","
                + "\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}",
                "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", "application/vnd.vmware.horizon.manager.oauth2client+json");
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
     * A hint not signed by this server and a redirect the client did not register are refused (400); a valid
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
