/*
 * Sends content to a remote signing endpoint for a tenant's key container and returns the parsed
 * signature result. Both sign methods build the same request: the container name is filled into
 * the path template, the algorithm goes in the "alg" query parameter, the tenant id in a header,
 * and the body is the content Base64-encoded from UTF-8. They differ only in the endpoint path,
 * the regular one or the bootstrap variant. Failures pass through convertAndThrow, which logs them
 * and rethrows. withAuthProvider returns a new instance, so one instance's credentials never
 * change after construction.
 */
package com.vmware.vidm.common.gateway.mesh.operations;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.crypto.SignatureResponseMedia;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
@Gateway(service = "encryption", version = Version.V1_0)
public class SigningServiceStopGapOperations {

    private static final Logger log = LoggerFactory.getLogger(SigningServiceStopGapOperations.class);

    static final String TENANT_ID_HEADER = "x-tenant-id";
    
    public static final String SUITE_TOKEN_SIGNING_CONTAINER_KEY_SUFFIX = ":st";

    public static final String SIGN_PATH = "/SAAS/jersey/manager/api/signature/containers/{keyContainer}/sign";
    public static final String ACS_BOOTSTRAP_SIGN_PATH = "/SAAS/jersey/manager/api/signature/containers" +
                                                           "/{keyContainer}/sign/acsboostrap";
    public static final String PARAM_KEY_CONTAINER = "keyContainer";
    public static final String ALGORITHM_PARAM = "alg";

    private final URI uri;
    private final AuthProvider authProvider;
    private final HttpClient client;

    public SigningServiceStopGapOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable
                                           final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * The copy shares the URI and HTTP client and changes only the auth provider. The receiver
     * keeps its own provider.
     */
    @Nonnull
    public SigningServiceStopGapOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new SigningServiceStopGapOperations(uri, client, authProvider);
    }

    /**
     * Signs the provided content with the provided algorithm.
     * @param algorithm algorithm to be used.
     * @return The signature result.
     * @see SignatureResponseMedia
     */
    public CompletableFuture<SignatureResponseMedia> signContent(
            @Nonnull final String tenantId,
            @Nonnull final String container,
            @Nonnull final String content,
            @Nonnull final String algorithm) {

        // The body is the Base64 of the content's UTF-8 bytes, not the raw text. For example,
        // "abc" becomes bytes 61 62 63 and is sent as "YWJj". The JSON response is bound to
        // SignatureResponseMedia.
        return client.target(uri).path(SIGN_PATH)
                     .queryParam(ALGORITHM_PARAM, algorithm)
                     .resolveTemplate(PARAM_KEY_CONTAINER, container)
                     .request()
                     .withAuthProvider(authProvider)
                     .withHeader(TENANT_ID_HEADER, tenantId)
                     .withAccept("application/json")
                     .post(SignatureResponseMedia.class, Base64.getEncoder().encode(content.getBytes(StandardCharsets.UTF_8)))
                     .exceptionally(this::convertAndThrow);
    }

    /**
     * Signs the provided content with the passed algorithm and bootstrap keys.
     * @param algorithm algorithm to be used.
     */
    public CompletableFuture<SignatureResponseMedia> signContentWithAcsOta(
            @Nonnull final String tenantId,
            @Nonnull final String container,
            @Nonnull final String content,
            @Nonnull final String algorithm) {

        // Identical to signContent apart from the bootstrap path, so a change to headers, encoding
        // or error handling must be made in both places.
        return client.target(uri).path(ACS_BOOTSTRAP_SIGN_PATH)
                     .queryParam(ALGORITHM_PARAM, algorithm)
                     .resolveTemplate(PARAM_KEY_CONTAINER, container)
                     .request()
                     .withAuthProvider(authProvider)
                     .withHeader(TENANT_ID_HEADER, tenantId)
                     .withAccept("application/json")
                     .post(SignatureResponseMedia.class, Base64.getEncoder().encode(content.getBytes(StandardCharsets.UTF_8)))
                     .exceptionally(this::convertAndThrow);
    }

    /**
     * The method never returns normally. The generic T lets it serve as the exceptionally handler
     * for a future of any result type. The error is first passed through
     * ExceptionUtils.cleanseTop. Runtime exceptions are rethrown as they are, and anything else is
     * wrapped in a RuntimeException, so the returned future always completes exceptionally on
     * error.
     */
    private <T> T convertAndThrow(final Throwable e) throws RuntimeException {
        final Throwable cause = ExceptionUtils.cleanseTop(e);
        log.error("Error while signing data", cause);
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        throw new RuntimeException(cause);

    }
}
