package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.token.TokenClaims;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * This class represents the OAuth2 Client (entity) authentication context used to authenticate the subject.
 */
@Nonnull
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2ClientAuthenticationContext {
    /**
     * The id of the OAuth2 client.
     */
    private String clientId;

    /**
     * The OAuth2 scope list.
     */
    private List<String> scopes;

    /**
     * The redirect URI to send the authorization result to.
     */
    private String redirectUri;

    /**
     * The encoded and/or signed nonce provided by the client.
     */
    private String encodedNonce;

    /**
     * The token types to be generated for the {@link OAuth2ClientAuthenticationContext}.
     * Defaults to all supported token types.
     */
    private List<TokenType> requiredTokenTypes = new ArrayList<>(TokenType.getAllSupportedTokenTypes());

    /**
     * Device registration flag.
     */
    private boolean isDeviceRegistration;

    /**
     * Fingerprint sent by the client
     */
    private String fingerprint;

    /**
     * The code_challenge sent by the client if PKCE is being used.
     */
    private String codeChallenge;

    /**
     * The code_challenge_method sent by the client if PKCE is being used.
     */
    private String codeChallengeMethod;

    /**
     * The token claims of the authenticated actor.
     */
    private TokenClaims actorTokenClaims;

    /**
     * Flag set when token acquisition should not get the groups associated with the user.
     */
    private boolean skipGroupFetch;

    /**
     * Token overflow threshold of the OAuth2 client.
     */
    private Integer tokenOverflowThreshold;


    /**
     * Returns the OAuth2 client Id for the request context.
     *
     * @return the client Id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Sets the OAuth2 client Id for the request context.
     *
     * @param clientId the client Id
     */
    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    /**
     * Returns the OAuth2 scope.
     *
     * @return the OAuth2 scope
     */
    public List<String> getScopes() {
        // Returns the stored reference; setScopes and withScopes keep the caller's list without
        // copying, and it is null until set.
        return scopes;
    }

    /**
     * Sets the OAuth2 scope.
     *
     * @param scopes the OAuth scope
     */
    public void setScopes(final List<String> scopes) {
        this.scopes = scopes;
    }

    /**
     * Returns the redirect URI.
     *
     * @return the redirect URI
     */
    public String getRedirectUri() {
        return redirectUri;
    }

    /**
     * Sets the redirect URI.
     *
     * @param redirectUri the redirect URI
     */
    public void setRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /**
     * Sets the device registration flag.
     *
     * @param deviceRegistration device registration flag
     */
    public void setDeviceRegistration(final boolean deviceRegistration) {
        isDeviceRegistration = deviceRegistration;
    }

    /**
     * Returns the encoded and/or signed nonce of the client that was provided during a token request.
     *
     * @return the encoded nonce
     */
    public String getEncodedNonce() {
        return encodedNonce;
    }

    /**
     * Sets the encoded and/or signed nonce of the client that was provided during a token request.
     *
     * @param encodedNonce the client self signed and/or encoded nonce
     */
    public void setEncodedNonce(final String encodedNonce) {
        this.encodedNonce = encodedNonce;
    }

    /**
     * Indicates whether generation of the OAuth2 refresh token should be skipped.
     *
     * @return {@code true} if the refresh token is not required; otherwise {@code false}
     */
    public boolean isSkipRefreshTokenGeneration() {
        // Derived from requiredTokenTypes rather than kept as a flag: true whenever REFRESH is
        // absent, including after withRequiredTokens with a list that lacks it.
        return !requiredTokenTypes.contains(TokenType.REFRESH);
    }

    /**
     * Indicates whether the id token should be skipped.
     *
     * @return if skip ID Token generation
     */
    public boolean isSkipIDTokenGeneration() {
        // Same derivation as the refresh check, for ID_TOKEN.
        return !requiredTokenTypes.contains(TokenType.ID_TOKEN);
    }

    /**
     * Indicates whether generation of the access/bearer token should be skipped.
     *
     * @return {@code true} if access/bearer token should not be generated or {@code false}
     * if token should be generated.
     */
    public boolean isSkipAccessTokenGeneration() {
        // Same derivation, for TOKEN; an empty requiredTokenTypes makes all three skip checks
        // return true.
        return !requiredTokenTypes.contains(TokenType.TOKEN);
    }

    /**
     * Returns the device registration flag.
     *
     * @return the isDeviceRegistration
     */
    public boolean isDeviceRegistration() {
        return isDeviceRegistration;
    }

    /**
     * Returns the client-provided fingerprint.
     *
     * @return fingerprint
     */
    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Returns the client-provided fingerprint wrapped in an Optional
     *
     * @return fingerprint wrapped in an Optional
     */
    public Optional<String> fingerprintOptional() {
        // Empty when no fingerprint was set or null was stored.
        return Optional.ofNullable(fingerprint);
    }

    /**
     * Stores the client-provided fingerprint
     *
     * @param fingerprint fingerprint
     */
    public void setFingerprint(final String fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Returns the code challenge received from the client for Code Exchange
     * using PKCE.
     *
     * @return code challenge
     */
    public @Nullable
    String getCodeChallenge() {
        // Stored as received; neither the challenge nor its method is checked against
        // CodeChallengeMethod in this class.
        return codeChallenge;
    }

    /**
     * Stores the code challenge received from the client for Code Exchange
     * using PKCE.
     *
     * @param codeChallenge challenge
     */
    public void setCodeChallenge(final @Nullable String codeChallenge) {
        this.codeChallenge = codeChallenge;
    }

    /**
     * Gets the code challenge method received from the client for Code Exchange
     * using PKCE.
     *
     * @return challenge method
     */
    public @Nullable
    String getCodeChallengeMethod() {
        return codeChallengeMethod;
    }

    /**
     * Stores the code challenge method received from the client for Code Exchange
     * using PKCE.
     *
     * @param codeChallengeMethod challenge method
     */
    public void setCodeChallengeMethod(final @Nullable String codeChallengeMethod) {
        this.codeChallengeMethod = codeChallengeMethod;
    }

    /**
     * Gets the token claims of the authenticated actor
     *
     * @return token claims
     */
    public TokenClaims getActorTokenClaims() {
        return actorTokenClaims;
    }

    /**
     * Sets the token claims of the authenticated actor
     *
     * @param actorTokenClaims The actor token claims
     */
    public void setActorTokenClaims(final TokenClaims actorTokenClaims) {
        this.actorTokenClaims = actorTokenClaims;
    }

    /**
     * Indicates whether group fetch should be skipped during token issuance.
     *
     * @return A flag indicating whether group fetch should be skipped.
     */
    public boolean isSkipGroupFetch() {
        return skipGroupFetch;
    }

    /**
     * Configure whether the group fetch should be skipped during token issuance.
     *
     * @param skipGroupFetch A flag indicating whether group fetch should be skipped.
     */
    public void setSkipGroupFetch(final boolean skipGroupFetch) {
        this.skipGroupFetch = skipGroupFetch;
    }

    /**
     * Null when no threshold was set, so callers that unbox it must handle null first.
     */
    public Integer getTokenOverflowThreshold() {
        return tokenOverflowThreshold;
    }

    public void setTokenOverflowThreshold(final Integer tokenOverflowThreshold) {
        this.tokenOverflowThreshold = tokenOverflowThreshold;
    }

    public OAuth2ClientAuthenticationContext withClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public OAuth2ClientAuthenticationContext withScopes(final List<String> scopes) {
        this.scopes = scopes;
        return this;
    }

    public OAuth2ClientAuthenticationContext withRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public OAuth2ClientAuthenticationContext withEncodedNonce(final String encodedNonce) {
        this.encodedNonce = encodedNonce;
        return this;
    }

    /**
     * List.remove drops only the first REFRESH entry and does nothing when it is already absent,
     * so repeated calls are harmless.
     */
    public OAuth2ClientAuthenticationContext withSkipRefreshTokenGeneration() {
        requiredTokenTypes.remove(TokenType.REFRESH);
        return this;
    }

    public OAuth2ClientAuthenticationContext withSkipAccessTokenGeneration() {
        requiredTokenTypes.remove(TokenType.TOKEN);
        return this;
    }

    public OAuth2ClientAuthenticationContext withSkipIDTokenGeneration() {
        requiredTokenTypes.remove(TokenType.ID_TOKEN);
        return this;
    }

    /**
     * Stores the list as passed, not copied. The withSkip methods later remove from this same
     * list, so it must be mutable, and it must not be null because the skip checks call contains
     * on it.
     */
    public OAuth2ClientAuthenticationContext withRequiredTokens(final List<TokenType> requiredTokenTypes) {
        this.requiredTokenTypes = requiredTokenTypes;
        return this;
    }

    public OAuth2ClientAuthenticationContext withDeviceRegistration(final boolean isDeviceRegistration) {
        this.isDeviceRegistration = isDeviceRegistration;
        return this;
    }

    public OAuth2ClientAuthenticationContext withFingerprint(final String fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    public OAuth2ClientAuthenticationContext withCodeChallenge(final @Nullable String codeChallenge) {
        this.codeChallenge = codeChallenge;
        return this;
    }

    public OAuth2ClientAuthenticationContext withCodeChallengeMethod(final @Nullable String codeChallengeMethod) {
        this.codeChallengeMethod = codeChallengeMethod;
        return this;
    }

    public OAuth2ClientAuthenticationContext withActorTokenClaims(final TokenClaims tokenClaims) {
        this.actorTokenClaims = tokenClaims;
        return this;
    }

    /**
     * Only ever sets the flag to true; use setSkipGroupFetch(false) to clear it.
     */
    public OAuth2ClientAuthenticationContext withSkipGroupFetch() {
        this.skipGroupFetch = true;
        return this;
    }

    public OAuth2ClientAuthenticationContext withTokenOverflowThreshold(final Integer tokenOverflowThreshold) {
        this.tokenOverflowThreshold = tokenOverflowThreshold;
        return this;
    }
}
