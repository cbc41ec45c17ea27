/*
 * Checks that the OAuth2 token validator verifies the JWTs of a token response against the one
 * public key it is given and turns their claims into a Vert.x User. One Vertx instance and two RSA
 * key pairs are made once for the class. Only the idp key is registered, so tokens signed with the
 * stranger key must be refused. token() signs each test token locally with the chosen key. The
 * boolean passed with each response decides whether an id token must be present.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertThrows;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.JWTOptions;
import io.vertx.ext.auth.PubSecKeyOptions;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.oauth2.OAuth2Options;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Tokens of a token exchange, checked against the identity provider's keys without a token endpoint call. */
public class VertxOAuth2TokenValidatorTest {

    private static final String ISSUER = "https://idp.example.com";
    private Vertx vertx;
    private KeyPair idp;
    private KeyPair stranger;
    private VertxOAuth2TokenValidator validator;

    /**
     * Wraps DER bytes in PEM armour; the MIME encoder breaks the Base64 into lines of at most 76
     * characters.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    /**
     * Runs once before all tests, so every test shares one Vertx, one validator and the same two
     * key pairs.
     */
    @BeforeClass
    public void keys() throws Exception {
        vertx = Vertx.vertx();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        idp = generator.generateKeyPair();
        // Never registered with the validator, so its signatures stand for a foreign signer.
        stranger = generator.generateKeyPair();
        // The client id equals the audience token() writes, and the issuer equals the iss claim,
        // so idp-signed tokens differ only in signature and expiry.
        validator = new VertxOAuth2TokenValidator(vertx, new OAuth2Options().setClientId("relying-party").setSite(ISSUER)
                .setJWTOptions(new JWTOptions().setIssuer(ISSUER))
                .addPubSecKey(new PubSecKeyOptions().setAlgorithm("RS256").setBuffer(pem("PUBLIC KEY", idp.getPublic().getEncoded()))));
    }

    @AfterClass
    public void close() {
        vertx.close();
    }

    /**
     * A negative expiresInSeconds gives a token that is already expired: with now = 1,000,000 ms
     * and -600, exp is 400,000 ms, ten minutes before iat.
     */
    private static String token(KeyPair signer, String subject, long expiresInSeconds) {
        long now = System.currentTimeMillis();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().subject(subject).issuer(ISSUER)
                .audience("relying-party").issueTime(new Date(now)).expirationTime(new Date(now + expiresInSeconds * 1000)).build());
        try {
            jwt.sign(new RSASSASigner(signer.getPrivate()));
        } catch (com.nimbusds.jose.JOSEException e) {
            throw new IllegalStateException(e);
        }
        return jwt.serialize();
    }

    @Test
    public void verifiedClaimsOfBothTokensGoToTheUser() {
        User user = validator.createUserFromResponse(new JsonObject().put("access_token", token(idp, "alice", 300))
                .put("id_token", token(idp, "alice-id", 300)), true);
        // Each verified token's claims are kept under their own attribute.
        assertEquals(user.attributes().getJsonObject("accessToken").getString("sub"), "alice");
        assertEquals(user.attributes().getJsonObject("idToken").getString("sub"), "alice-id");
        assertEquals(user.attributes().getString("sub"), "alice", "root claims come from the access token");
    }

    @Test
    public void opaqueAccessTokenStaysInThePrincipalAndIdTokenGivesTheRootClaims() {
        // "opaque-token" is not a JWT, so it can't be verified or parsed for claims.
        User user = validator.createUserFromResponse(new JsonObject().put("access_token", "opaque-token")
                .put("id_token", token(idp, "bob", 300)), true);
        assertFalse(user.attributes().containsKey("accessToken"));
        assertEquals(user.principal().getString("access_token"), "opaque-token");
        assertEquals(user.attributes().getString("sub"), "bob");
    }

    @Test
    public void refusesMissingIdTokenWhenRequiredForeignSignatureAndExpiredTokens() {
        JsonObject noIdToken = new JsonObject().put("access_token", token(idp, "carol", 300));
        // With true a response that has only an access token is refused; with false the same
        // response is accepted.
        assertThrows(IllegalStateException.class, () -> validator.createUserFromResponse(noIdToken, true));
        assertEquals(validator.createUserFromResponse(noIdToken, false).attributes().getString("sub"), "carol");
        // Signed by the unregistered key, so signature verification fails.
        assertThrows(IllegalStateException.class, () -> validator.createUserFromResponse(
                new JsonObject().put("access_token", token(stranger, "mallory", 300)), false));
        // Expired ten minutes ago.
        assertThrows(IllegalStateException.class, () -> validator.createUserFromResponse(
                new JsonObject().put("access_token", token(idp, "dave", -600)), false));
    }
}
