/*
 * Sends a SAML response and its relay state to an internal authentication endpoint on the SAAS
 * service and returns the reply body as a String. The caller's tenant goes in an x-tenant-id
 * header, and the two values travel as a form-encoded body. Failures are logged and rethrown as
 * runtime exceptions, so the returned future completes exceptionally instead of with a value.
 */
package com.vmware.vidm.federation.gateway;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.federation.UnexpectedRuntimeException;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

/**
 * Talks with "/SAAS/auth/internal/saml/response"
 */
@Gateway(service = "SAAS", version = Version.V1_0)
public class InternalSamlResponseProcessOperations {

    private static final Logger log = LoggerFactory.getLogger(InternalSamlResponseProcessOperations.class);

    @VisibleForTesting
    static final String INTERNAL_AUTH_SAML_RESPONSE_PATH = "/auth/internal/saml/response";

    /**
     * Form field names for the two posted values. The receiving endpoint reads the values under
     * exactly these names.
     */
    static final String SAML_RESPONSE_PARAM_NAME = "SAMLResponse";
    static final String RELAY_STATE_PARAM_NAME = "RelayState";

    private final URI uri;
    private final AuthProvider authProvider;
    private final HttpClient client;

    public InternalSamlResponseProcessOperations(@NonNull final URI uri, @NonNull final HttpClient client,
                                                 @NonNull final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * Builds the request against the configured base URI. It adds the auth provider and the tenant
     * header, posts the form body, and reads the response body as a String. Any failure in sending
     * or deserializing goes through convertAndThrow.
     */
    public CompletableFuture<String> postConnectorSamlResponse(final String tenantId, final String samlResponse, final String relayState) {
        return client.target(uri).path(INTERNAL_AUTH_SAML_RESPONSE_PATH).request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withContentType("application/x-www-form-urlencoded")
                .post(getFormEncodedBody(samlResponse, relayState))
                .thenApply(response -> response.deserialize(String.class))
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Builds the form body by adding both values as query parameters to an empty path and taking
     * the raw, percent-encoded query string. For example, values "a" and "b" give
     * SAMLResponse=a&RelayState=b.
     */
    private String getFormEncodedBody(final String samlResponse, final String relayState) {
        return UriBuilder.fromPath("")
                .queryParam(SAML_RESPONSE_PARAM_NAME, samlResponse)
                .queryParam(RELAY_STATE_PARAM_NAME, relayState)
                .build().getRawQuery();
    }

    /**
     * Generic only so that it fits the function type expected by exceptionally; it never returns
     * normally. The failure is first passed through ExceptionUtils.cleanseTop, and that result is
     * what gets logged and thrown.
     */
    private <T> T convertAndThrow(final Throwable e) {
        final Throwable cause = ExceptionUtils.cleanseTop(e);
        log.error("Error while calling internal auth saml response API", cause);

        // Runtime exceptions are rethrown unchanged so callers keep the original type. Anything
        // else is wrapped in UnexpectedRuntimeException, because the exceptionally function cannot
        // throw a checked exception.
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        throw new UnexpectedRuntimeException(cause);
    }
}
