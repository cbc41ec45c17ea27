/*
 * Builds and holds the three base64url parts of a compact JWT. The Builder collects header entries
 * and claims, adds typ, jti and iat at build time, then JSON-encodes each map and
 * base64url-encodes it, returning an instance whose signature is empty. The caller signs
 * getContentToBeSigned, passes the standard Base64 signature to withSignature, and only then does
 * getToken give header.body.signature.
 */
package com.vmware.vidm.federation.token;

import io.vertx.core.json.Json;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.codec.binary.Base64;

/**
 * Represents the session jwt.
 */
@ParametersAreNonnullByDefault
class SessionJwt {
    private static final String JWT_TYPE = "JWT";
    private static final String TOKEN_DELIMITER = ".";
    private String jti;
    private String header;
    private String body;
    private String signature;

    SessionJwt(String jti, String header, String body, String signature) {
        this.jti = jti;
        this.header = header;
        this.body = body;
        this.signature = signature;
    }

    /**
     * * @return jti.
     */
    public String getJti() {
        return jti;
    }

    /**
     * * @return header.
     */
    public String getHeader() {
        return header;
    }

    /**
     * * @return body.
     */
    public String getBody() {
        return body;
    }

    /**
     * * @return signature.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * @return content to be signed (header.body).
     */
    public String getContentToBeSigned() {
        // For header "h" and body "b" this gives "h.b", the exact bytes a signature must cover.
        return header + TOKEN_DELIMITER + body;
    }

    /**
     * @return the complete JWT.
     */
    public String getToken() {
        // Before withSignature the signature is empty, so the result ends with a bare dot, as in
        // "h.b.".
        return header + TOKEN_DELIMITER + body + TOKEN_DELIMITER + signature;
    }

    /**
     * The signature encoded(Base64Url) string will be decoded(Base64) and then encoded to
     * get a Base64Url encoded string.
     *
     * @param base64EncodedSignature
     * @return
     */
    public SessionJwt withSignature(String base64EncodedSignature) {
        // Mutates this instance in place and returns it. commons-codec's decodeBase64 accepts both
        // the standard and the URL-safe alphabet before the URL-safe re-encoding.
        signature = Base64.encodeBase64URLSafeString(Base64.decodeBase64(base64EncodedSignature));
        return this;
    }

    static class Builder {
        static final String JWT_TOKEN_TYPE = "typ";
        private UUID tokenId;
        private Map<String, String> headers;
        private Map<String, Object> claims;

        {
            // Each builder gets a random token id unless withTokenId replaces it.
            tokenId = UUID.randomUUID();
            headers = new HashMap<>();
            claims = new HashMap<>();
        }

        public Builder withSigningAlgorithm(String algorithm) {
            headers.put("alg", algorithm);
            return this;
        }

        public Builder withClaim(String claimName, Object claimValue) {
            claims.put(claimName, claimValue);
            return this;
        }

        public Builder withTokenId(final UUID tokenId) {
            this.tokenId = tokenId;
            return this;
        }

        // returns the unsigned jwt.
        public SessionJwt build() {
            // build overwrites any typ header, or jti or iat claim, set earlier. Calling it again
            // re-stamps iat with the current UTC epoch second.
            headers.put(JWT_TOKEN_TYPE, SessionJwt.JWT_TYPE);
            claims.put("jti", tokenId);
            claims.put("iat",
                    LocalDateTime.now(Clock.systemUTC()).toEpochSecond(ZoneOffset.UTC));
            // The jti field holds the same id as the jti claim, in its string form.
            return new SessionJwt(tokenId.toString(), encode(headers), encode(claims), "");
        }

        private String encode(Map map) {
            // The URL-safe output has no padding, as JWT segments require.
            return Base64.encodeBase64URLSafeString(Json.encode(map).getBytes(StandardCharsets.UTF_8));
        }
    }
}
