package com.vmware.vidm.accesscontrol.model;

import java.util.UUID;

/**
 * This class represents all OAuth2 request context.
 * <p>
 * This class holds OAuth2 request attributes set during a single
 * OAuth2 request's processing.
 */
public class OAuth2RequestContext {
    /**
     * Flag to skip adding the token.
     */
    private boolean skipAddToken;

    /**
     * The fingerprint network range.
     */
    private UUID fingerprintNetworkRange;

    /**
     * The requested token type. Defaults to {@code null}.
     */
    private String requestedTokenType;

    /**
     * The audience. Included in token exchange request context.
     */
    private String audience;

    /**
     * The subject token type specified in tokenExchange request.
     */
    private String subjectTokenType;

    /**
     * Returns whether adding the token should be skipped.
     *
     * @return the skip add token flag
     */
    public boolean isSkipAddToken() {
        // Defaults to false until set.
        return skipAddToken;
    }

    /**
     * Sets whether adding the token should be skipped.
     *
     * @param skipAddToken the skip add token flag
     */
    public void setSkipAddToken(final boolean skipAddToken) {
        this.skipAddToken = skipAddToken;
    }

    /**
     * Returns the fingerprint network range.
     *
     * @return fingerprint network range
     */
    public UUID getFingerprintNetworkRange() {
        // Null until set; no default range is assigned.
        return fingerprintNetworkRange;
    }

    /**
     * Sets the fingerprint network range.
     *
     * @param fingerprintNetworkRange fingerprint network range
     */
    public void setFingerprintNetworkRange(final UUID fingerprintNetworkRange) {
        this.fingerprintNetworkRange = fingerprintNetworkRange;
    }

    /**
     * Gets the requested token type.
     *
     * @return requested token type
     */
    public String getRequestedTokenType() {
        // Null when no token type was requested, as the field's default states.
        return requestedTokenType;
    }

    /**
     * Gets the subject token type.
     *
     * @return subject token type
     */
    public String getSubjectTokenType() {
        // Only withSubjectTokenType writes this field; there is no plain setter, so code that
        // fills the context through setters leaves it null.
        return subjectTokenType;
    }

    /**
     * Sets the requested token type.
     *
     * @param requestedTokenType the requested token type
     */
    public void setRequestedTokenType(final String requestedTokenType) {
        this.requestedTokenType = requestedTokenType;
    }

    /**
     * Gets the audience.
     *
     * @return audience
     */
    public String getAudience() {
        return audience;
    }

    /**
     * Sets the audience.
     *
     * @param audience the audience
     */
    public void setAudience(final String audience) {
        this.audience = audience;
    }

    /**
     * The fluent variants write the fields directly and return this, so a per-request context can
     * be built in one chained expression; each one has the same effect as its setter.
     */
    public OAuth2RequestContext withSkipAddToken(final boolean skipAddToken) {
        this.skipAddToken = skipAddToken;
        return this;
    }

    public OAuth2RequestContext withFingerprintNetworkRange(final UUID fingerprintNetworkRange) {
        this.fingerprintNetworkRange = fingerprintNetworkRange;
        return this;
    }

    public OAuth2RequestContext withRequestedTokenType(final String requestedTokenType) {
        this.requestedTokenType = requestedTokenType;
        return this;
    }

    public OAuth2RequestContext withAudience(final String audience) {
        this.audience = audience;
        return this;
    }

    public OAuth2RequestContext withSubjectTokenType(final String subjectTokenType) {
        this.subjectTokenType = subjectTokenType;
        return this;
    }
}
