package com.vmware.horizon.common.api.token;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A JSON Web Token in compact JWS form: base64url(header) "." base64url(claims) "."
 * base64url(signature). Signing happens outside: {@link #encodeTokenForSigning} gives the signing
 * input, and {@link #applySignature} appends the signature made over it.
 *
 * @param <C> the claims type
 */
public abstract class JWT<C extends JWTClaims> {

    /**
     * Decoding is lenient: unknown claims and header algorithms are skipped, and a single "aud"
     * string is read as a one-element array, as RFC 7519 allows.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    private static final Base64.Encoder B64URL_ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder B64URL_DECODER = Base64.getUrlDecoder();

    protected JWSHeader jwsHeader;
    protected C claims;

    /**
     * The signing input, base64url(header) "." base64url(claims), as encoded or decoded last.
     */
    private String signedContent;

    /**
     * The base64url signature over signedContent.
     */
    private String signature;

    /**
     * Fills jwt with the header, claims, signing input and signature of a compact JWS. The
     * signature is taken as it stands; it is not verified here.
     */
    protected static <C extends JWTClaims> void decodeJwt(String token, JWT<C> jwt, Class<C> claimsType)
            throws JWTException {
        if (token == null || token.isBlank()) {
            throw new JWTException("No token given");
        }
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3) {
            throw new JWTException("A signed JWT has three parts, found " + parts.length);
        }
        try {
            jwt.jwsHeader = MAPPER.readValue(B64URL_DECODER.decode(parts[0]), JWSHeader.class);
            jwt.claims = MAPPER.readValue(B64URL_DECODER.decode(parts[1]), claimsType);
        } catch (IllegalArgumentException | java.io.IOException e) {
            throw new JWTException("Unable to decode JWT", e);
        }
        if (jwt.jwsHeader == null || jwt.claims == null) {
            throw new JWTException("A JWT needs a header and claims object");
        }
        jwt.signedContent = parts[0] + "." + parts[1];
        jwt.signature = parts[2].isEmpty() ? null : parts[2];
    }

    /**
     * The subject of the claims, or null when there are no claims.
     */
    public String getSubject() {
        return claims == null ? null : claims.getSubject();
    }

    /**
     * Sets a header with the algorithm and key id and returns the signing input built from it and
     * the current claims. Any earlier signature is dropped.
     */
    public String encodeTokenForSigning(JWSAlgorithm algorithm, String kid) throws JWTException {
        JWSHeader header = new JWSHeader(algorithm, kid);
        String content = encode(header);
        jwsHeader = header;
        signedContent = content;
        signature = null;
        return content;
    }

    /**
     * Appends the signature made over the signing input and returns the complete token.
     */
    public String applySignature(byte[] signatureBytes) throws JWTException {
        if (signedContent == null) {
            throw new JWTException("The token has not been encoded for signing");
        }
        if (signatureBytes == null || signatureBytes.length == 0) {
            throw new JWTException("No signature given");
        }
        signature = B64URL_ENCODER.encodeToString(signatureBytes);
        return signedContent + "." + signature;
    }

    /**
     * Length of the token without its signature for the given algorithm and key id: signing input
     * plus the separating dot. Does not change this token.
     */
    public int calculateJwsSize(JWSAlgorithm algorithm, String kid) throws JWTException {
        return encode(new JWSHeader(algorithm, kid)).length() + 1;
    }

    @JsonIgnore
    public String getSignedContent() throws JWTException {
        if (signedContent == null) {
            throw new JWTException("The token has no signing input");
        }
        return signedContent;
    }

    /**
     * The base64url signature.
     */
    @JsonIgnore
    public String getSignature() throws JWTException {
        if (signature == null) {
            throw new JWTException("The token is not signed");
        }
        return signature;
    }

    /**
     * Drops the signature and signing input, which no longer match once the claims change.
     */
    protected void clearSignature() {
        signature = null;
        signedContent = null;
    }

    private String encode(JWSHeader header) throws JWTException {
        if (claims == null) {
            throw new JWTException("The token has no claims");
        }
        try {
            return B64URL_ENCODER.encodeToString(MAPPER.writeValueAsBytes(header)) + "."
                    + B64URL_ENCODER.encodeToString(MAPPER.writeValueAsString(claims).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new JWTException("Unable to encode JWT", e);
        }
    }
}
