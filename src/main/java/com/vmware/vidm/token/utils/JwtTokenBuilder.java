/*
 * Fills a JwtToken step by step. Each header and body setter takes either an already-encoded
 * string or a map that base64Encode turns into JSON and then into unpadded URL-safe Base64.
 * buildHeader writes a fixed alg/typ header, and buildBody adds jti and iat to the caller's
 * claims. build returns the token field itself, so the header, body and signature are whatever the
 * last setter calls stored.
 */
package com.vmware.vidm.token.utils;

import com.vmware.vidm.token.model.JwtToken;

import io.vertx.core.json.Json;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

public class JwtTokenBuilder {

    public static final String JWT_TOKEN_TYPE = "typ";

    private JwtToken token;

    public static JwtTokenBuilder builder() {
        return new JwtTokenBuilder();
    }

    private JwtTokenBuilder() {
        this.token = new JwtToken();
    }

    public JwtTokenBuilder withHeader(final String base64EncodedHeader) {
        token.withHeader(base64EncodedHeader);
        return this;
    }

    public JwtTokenBuilder withHeader(final Map<String, Object> headerMap) {
        token.withHeader(base64Encode(headerMap));
        return this;
    }

    public JwtTokenBuilder withBody(final String base64EncodedBody) {
        token.withBody(base64EncodedBody);
        return this;
    }

    public JwtTokenBuilder withBody(final Map<String, Object> bodyMap) {
        token.withBody(base64Encode(bodyMap));
        return this;
    }

    public JwtTokenBuilder withSignature(final String base64EncodedSignature) {
        token.withSignature(base64EncodedSignature);
        return this;
    }

    public JwtTokenBuilder buildHeader(final String algorithm) {
        Map<String, String> headers = new HashMap<>();
        headers.put("alg", algorithm);
        headers.put(JWT_TOKEN_TYPE, "JWT");

        token.withHeader(base64Encode(headers));
        return this;
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key and NullPointerException on
     * a null claim value. jti and iat are put afterwards, so they replace any caller claims with
     * those names.
     */
    public JwtTokenBuilder buildBody(final Set<Map.Entry<String, Object>> claims, final String tokenId) {
        Map<String, Object> updatedClaims = claims.stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        updatedClaims.put("jti", tokenId);
        // Seconds since the epoch in UTC. For example, 1970-01-01T00:01:40 gives 100.
        updatedClaims.put("iat", LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC));

        token.withBody(base64Encode(updatedClaims));
        return this;
    }

    /**
     * The raw Map type accepts both the String-valued header map and Object-valued claim maps.
     * URL-safe encoding without padding matches the form used for JWT segments.
     */
    public static String base64Encode(final Map map) {
        return Base64.encodeBase64URLSafeString((Json.encode(map)).getBytes(StandardCharsets.UTF_8));
    }

    public JwtToken build() {
        return token;
    }
}
