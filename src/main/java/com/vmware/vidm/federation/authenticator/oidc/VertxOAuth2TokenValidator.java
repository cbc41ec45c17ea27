package com.vmware.vidm.federation.authenticator.oidc;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.authentication.TokenCredentials;
import io.vertx.ext.auth.oauth2.OAuth2Options;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates tokens that reached the federation through a token exchange instead of its own call to
 * the token endpoint. The JWK keys must be loaded (jWKSet) before use; tokens are then verified
 * locally against them.
 */
public class VertxOAuth2TokenValidator extends VidmOAuth2AuthProviderImpl {

    private static final String ACCESS_TOKEN = "access_token";
    private static final String ID_TOKEN = "id_token";
    private static final String ACCESS_TOKEN_ATTR = "accessToken";
    private static final String ID_TOKEN_ATTR = "idToken";
    private static final String[] ROOT_CLAIMS = {"exp", "iat", "nbf", "sub"};

    public VertxOAuth2TokenValidator(Vertx vertx, OAuth2Options config) {
        super(vertx, config);
    }

    /**
     * Builds a user from a token endpoint response, as the provider does for its own token calls:
     * the response is the principal, the verified claims of a JWT access token go to the "accessToken"
     * attribute and those of the ID token to "idToken". An opaque access token stays in the principal
     * only.
     *
     * @param json            the token endpoint response (access_token, id_token, ...)
     * @param requireIdToken  whether a response without an id_token is rejected
     * @return the user
     * @throws IllegalStateException when a token does not verify or has expired
     */
    public User createUserFromResponse(JsonObject json, boolean requireIdToken) {
        final User user = User.create(json.copy());

        final String accessToken = json.getString(ACCESS_TOKEN);
        if (isJwt(accessToken)) {
            final JsonObject accessTokenClaims = verify(accessToken);
            user.attributes().put(ACCESS_TOKEN_ATTR, accessTokenClaims);
            copyRootClaims(accessTokenClaims, user.attributes());
        }

        final String idToken = json.getString(ID_TOKEN);
        if (idToken == null) {
            if (requireIdToken) {
                throw new IllegalStateException("Token response holds no id_token");
            }
        } else {
            final JsonObject idTokenClaims = verify(idToken);
            user.attributes().put(ID_TOKEN_ATTR, idTokenClaims);
            if (!user.attributes().containsKey(ACCESS_TOKEN_ATTR)) {
                copyRootClaims(idTokenClaims, user.attributes());
            }
        }
        return user;
    }

    /**
     * Verifies signature, audience, issuer and expiry of one JWT with the loaded keys. With the keys
     * in place the check completes at once; a token that would need a remote introspection is refused.
     */
    private JsonObject verify(String token) {
        final Future<User> verified;
        try {
            verified = authenticate(new TokenCredentials(token));
        } catch (RuntimeException e) {
            // the provider throws at once on a bad signature instead of failing the future
            throw new IllegalStateException("Token validation failed: " + e.getMessage(), e);
        }
        if (!verified.isComplete()) {
            throw new IllegalStateException("Token can not be verified with the loaded keys");
        }
        if (verified.failed()) {
            throw new IllegalStateException("Token validation failed: " + verified.cause().getMessage(), verified.cause());
        }
        final JsonObject claims = verified.result().attributes().getJsonObject(ACCESS_TOKEN_ATTR);
        if (claims == null) {
            throw new IllegalStateException("Token could not be decoded");
        }
        return claims;
    }

    private static boolean isJwt(String token) {
        return StringUtils.isNotBlank(token) && StringUtils.countMatches(token, '.') == 2;
    }

    private static void copyRootClaims(JsonObject claims, JsonObject attributes) {
        for (String claim : ROOT_CLAIMS) {
            if (claims.containsKey(claim)) {
                attributes.put(claim, claims.getValue(claim));
            }
        }
    }
}
