/*
 * Checks a user's password against the remote service. authenticateUser posts the validation
 * request for a tenant and returns a future of the typed response. The useInboundConnector flag
 * becomes the useInboundConnectorAuth query parameter. The exceptionally handler turns failures
 * into bad request, dependency unavailable or generic communication errors. Base URI, client and
 * auth provider are set once and shared by all calls.
 */
package com.vmware.vidm.accesscontrol.operations;

import static com.vmware.vidm.accesscontrol.operations.OperationConstants.TENANT_ID_HEADER;
import static com.vmware.vidm.accesscontrol.operations.OperationConstants.USER_PASSWORD_AUTH_PATH;

import com.vmware.vidm.accesscontrol.exceptions.BadRequestException;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.UserPasswordValidationRequest;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.UserPasswordValidationResponse;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScInternalServerErrorException;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "SAAS", version = Version.V1_0)
@Nonnull
public class UserPasswordAuthenticationOperations {

    private static final Logger log = LoggerFactory.getLogger(UserPasswordAuthenticationOperations.class);

    /**
     * Query parameter name; its value is the text form of the flag, true or false.
     */
    private static final String USE_INBOUND_CONNECTOR_AUTH = "useInboundConnectorAuth";

    private final URI uri;
    private final HttpClient client;
    private final AuthProvider authProvider;

    public UserPasswordAuthenticationOperations(final URI uri, final HttpClient client, final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * useInboundConnector must not be null. toString is called on it while the request is built,
     * so a null throws NullPointerException at once rather than failing the future.
     */
    public CompletableFuture<UserPasswordValidationResponse> authenticateUser(String tenantId, UserPasswordValidationRequest userPasswordValidationRequest, Boolean useInboundConnector) {

        // This post overload takes the response class, so the client parses the body and no
        // separate thenApply step is needed.
        return client.target(uri)
                .path(USER_PASSWORD_AUTH_PATH)
                .queryParam(USE_INBOUND_CONNECTOR_AUTH, useInboundConnector.toString())
                .request()
                .withAuthProvider(authProvider)
                .withHeader(TENANT_ID_HEADER, tenantId)
                .withContextForwardingEnabled(true)
                .withContentType("application/vnd.vmware.horizon.manager.user.password.auth.request+json")
                .post(UserPasswordValidationResponse.class, userPasswordValidationRequest)
                .exceptionally(ex -> {
                    // Uses cleanse, not the cleanseTop the other operation clients call; the type
                    // checks below run on whatever it returns.
                    final Throwable cause = ExceptionUtils.cleanse(ex);
                    log.error("User Password Authentication failed : {}", ex.getMessage(), ex);
                    if (cause instanceof ScBadRequestException) {
                        throw new BadRequestException(cause);
                    } else if (cause instanceof ScInternalServerErrorException) {
                        throw new DependentServiceNotAvailableException(cause);
                    } else {
                        throw new ServiceCommunicationException(cause);
                    }
                });
    }
}
