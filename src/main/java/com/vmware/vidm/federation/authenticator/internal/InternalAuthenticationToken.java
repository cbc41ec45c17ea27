/*
 * Builds and reads signed three-segment JWT-style tokens that carry an internal authentication
 * request or response. To create one, forPayload serializes the payload and the shared default
 * headers to base64url JSON. sign then hands the tenant, the encoded signing input and the mapped
 * algorithm to a Signer and stores the signature it returns. To read one, parse splits the string,
 * as decodes headers and payload into the target type, and verify passes the raw signing input and
 * the decoded signature to a SignVerifier. The static factories run these steps in that order
 * because each step reads fields set by the one before it.
 */
package com.vmware.vidm.federation.authenticator.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.federation.JwtAlgorithms;
import com.vmware.vidm.federation.authenticator.InvalidJwtException;
import com.vmware.vidm.federation.internal.InternalAuthenticationRequest;
import com.vmware.vidm.federation.internal.InternalAuthenticationResponse;
import com.vmware.vidm.federation.internal.MapperProvider;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class InternalAuthenticationToken<T> {

    public interface Signer {
        public CompletableFuture<String> sign(final String tenantId,
                         final String encodedSigningInput,
                         final String algorithm);
    }

    public interface SignVerifier {
        public CompletableFuture<Void> verify(final String tenantId,
                                   final byte[] signingInput,
                                   final byte[] signatureBytes,
                                   final String algorithm);
    }

    /**
     * Joins and splits the three segments in the form headers.payload.signature.
     */
    public final static String SEPARATOR = ".";

    public final static String HEADER_ALG = "alg";
    public final static String HEADER_TYP = "typ";
    public final static String TYP_JWT = "typ";

    public final static String INVALID_JWT_SEGMENTS = "Not enough or too many segments";
    public final static String NULL_JWT = "Jwt is null";

    /**
     * Every token built by forPayload references this one map as its headers, so these typ and alg
     * values apply to every created token; alg is the value getSigningAlgorithm maps.
     */
    private static final Map<String, String> defaultHeaders = new HashMap<>();

    static {
        defaultHeaders.put(HEADER_TYP, TYP_JWT);
        defaultHeaders.put(HEADER_ALG, "RS256");
    }


    private String serializedHeaders;
    private String serializedPayload;
    private String signature;

    private Map<String, String> headers;
    private T payload;

    /**
     * The tenant passed to the signer comes from the payload, so the payload must be an
     * InternalAuthenticationRequest or an InternalAuthenticationResponse.
     */
    public static <T> CompletableFuture<InternalAuthenticationToken<T>> create(final T payload, final Signer signer) {
        return new InternalAuthenticationToken<T>().forPayload(payload)
                                                   .sign(signer);
    }

    /**
     * The tenant used for verification is read from the decoded request payload, and any error
     * thrown while parsing or decoding comes back as a failed future.
     */
    public static CompletableFuture<InternalAuthenticationToken<InternalAuthenticationRequest>> asRequest(final String token,
                                                                              final SignVerifier signVerifier) {
        return asyncWithCatch(() -> new InternalAuthenticationToken<InternalAuthenticationRequest>()
                .parse(token)
                .as(InternalAuthenticationRequest.class)
                .verify(signVerifier));
    }

    /**
     * Unlike asRequest, the tenant used for verification comes from the caller and not from the
     * decoded payload.
     */
    public static CompletableFuture<InternalAuthenticationToken<InternalAuthenticationResponse>> asResponse(final String tenantId,
                                                                                              final String token,
                                                                                              final SignVerifier signVerifier) {
        return asyncWithCatch(() -> new InternalAuthenticationToken<InternalAuthenticationResponse>()
                .parse(token)
                .as(InternalAuthenticationResponse.class)
                .verify(tenantId, signVerifier));
    }

    /**
     * headers is set only by as or forPayload, so call one of them first.
     */
    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    public T getPayload() {
        return payload;
    }

    public String getSerializedPayload() {
        return serializedPayload;
    }

    @Override
    public String toString() {
        return StringUtils.join(new String[] {serializedHeaders, serializedPayload, signature}, SEPARATOR);
    }

    public String getSignature() {
        return signature;
    }

    public InternalAuthenticationToken<T> parse(final String token) {
        if (token != null) {
            // StringUtils.split treats adjacent separators as one and drops empty segments, so
            // "a..b.c" gives three segments a, b, c, while "a.b." gives only two.
            final String[] segments = StringUtils.split(token, SEPARATOR);
            // Exactly three segments are required; for example "h.p.s" passes, but "h.p" throws
            // InvalidJwtException.
            if (segments.length == 3) {
                this.serializedHeaders = segments[0];
                this.serializedPayload = segments[1];
                this.signature = segments[2];
            } else {
                throw new InvalidJwtException(INVALID_JWT_SEGMENTS);
            }
        }
        else {
            throw new InvalidJwtException(NULL_JWT);
        }
        return this;
    }

    /**
     * Must follow parse. Both segments are base64-decoded to UTF-8 JSON, the headers as a flat
     * string map, and any decode or mapping error becomes InvalidJwtException through withCatch.
     */
    public InternalAuthenticationToken<T> as(Class<T> type) {
        this.headers = withCatch(() -> MapperProvider.getMapper()
                .<Map<String, String>>readValue(decodeB64String(this.serializedHeaders),
                        new TypeReference<Map<String, String>>() {
                        }));

        this.payload = withCatch(() -> MapperProvider.getMapper()
                .<T>readValue(decodeB64String(this.serializedPayload), type));

        return this;
    }

    public InternalAuthenticationToken<T> forPayload(final T payload) {
        this.payload = payload;
        this.headers = InternalAuthenticationToken.defaultHeaders;

        // Both segments are encoded as base64url without padding, which is what parse and as
        // expect on the way back.
        this.serializedPayload = encodeB64(withCatch(() -> MapperProvider.getMapper().writeValueAsString(this.payload)));
        this.serializedHeaders = encodeB64(withCatch(() -> MapperProvider.getMapper().writeValueAsString(this.headers)));

        return this;
    }


    private CompletableFuture<InternalAuthenticationToken<T>> sign(final Signer signer) {
        // The signer receives the base64url encoding of the whole "headers.payload" string, while
        // verify hands the verifier the raw UTF-8 bytes of that same string.
        return signer.sign(getTenantId(),
                         encodeB64(getSigningPayload()),
                         getSigningAlgorithm())
                .thenApply(sig -> {
                    this.signature = sig;
                    return this;
                });
    }

    private String getSigningPayload() {
        return this.serializedHeaders + SEPARATOR + this.serializedPayload;
    }

    private String getSigningAlgorithm() {
        // Maps the alg header through JwtAlgorithms; tokens from forPayload always carry "RS256"
        // here.
        return JwtAlgorithms.getMappedValue(headers.get(HEADER_ALG));
    }

    private String getTenantId() {
        // Request payloads supply their own tenant, and any other payload is cast to
        // InternalAuthenticationResponse, so a payload of any other type fails with
        // ClassCastException.
        if (InternalAuthenticationRequest.class.isAssignableFrom(this.payload.getClass())) {
            return ((InternalAuthenticationRequest) this.payload).getTenantId();
        } else {
            return ((InternalAuthenticationResponse) this.payload).getTenantId();
        }
    }

    private CompletableFuture<InternalAuthenticationToken<T>> verify(final SignVerifier signVerifier) {

        return verify(getTenantId(), signVerifier);
    }

    private CompletableFuture<InternalAuthenticationToken<T>> verify(final String tenantId, final SignVerifier signVerifier) {

        // The signature segment is base64-decoded first, and the returned future completes with
        // this token only if the verifier's future completes normally.
        return signVerifier.verify(tenantId,
                           toBytes(getSigningPayload()),
                           decodeB64(this.signature),
                           getSigningAlgorithm())
                           .thenApply(ignored -> this);
    }

    private static String encodeB64(String value) {
        return Base64.encodeBase64URLSafeString(toBytes(value));
    }

    /**
     * Commons-codec decodeBase64 accepts both the URL-safe and the standard alphabet, so either
     * form of signature decodes.
     */
    private static byte[] decodeB64(String value) {
        return Base64.decodeBase64(value);
    }

    private static String decodeB64String(String value) {
        return new String(decodeB64(value), StandardCharsets.UTF_8);
    }

    private static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }


    /**
     * Only RuntimeException is caught, such as InvalidJwtException from parse or as, so errors
     * raised while building the future reach callers as a failed future instead of a throw.
     */
    private static <T> CompletableFuture<T> asyncWithCatch(Supplier<CompletableFuture<T>> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            return CompletableFutures.<T> failed(e);
        }
    }

    private static <T> T withCatch(Callable<T> f) {
        try {
            return f.call();
        } catch (Exception e) {
            // The cause's toString is appended directly after the fixed text, and the cause itself
            // is not kept.
            throw new InvalidJwtException("Payload is invalid" + e.toString());
        }
    }

}
