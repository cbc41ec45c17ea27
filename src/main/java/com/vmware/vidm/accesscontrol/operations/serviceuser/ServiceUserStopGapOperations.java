/*
 * Calls a remote service over HTTP to create a service user and to delete a SCIM user, both scoped
 * to a tenant sent in the x-tenant-id header. Each call is asynchronous and returns a
 * CompletableFuture. Remote failures pass through one shared converter that maps HTTP client
 * exceptions to the access-control exceptions, so callers see a failed future holding a domain
 * exception rather than a raw HTTP error. The base URI, HTTP client and auth provider are fixed at
 * construction and shared by both calls.
 */
package com.vmware.vidm.accesscontrol.operations.serviceuser;

import com.vmware.vidm.accesscontrol.exceptions.ScimInvalidRequest;
import com.vmware.vidm.accesscontrol.exceptions.ScimUnauthorizedException;
import com.vmware.vidm.accesscontrol.exceptions.ScimUserNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.UserAlreadyExistsException;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.common.http.client.exception.ScUnauthorizedException;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "SAAS", version = Version.V1_0)
@Nonnull
public class ServiceUserStopGapOperations {

    private static final Logger log = LoggerFactory.getLogger(ServiceUserStopGapOperations.class);

    private URI uri;
    private HttpClient httpClient;
    private AuthProvider authProvider;

    /**
     * All three collaborators are stored as given, and every request made by this instance uses
     * them.
     */
    public ServiceUserStopGapOperations(final URI uri, final HttpClient httpClient, final AuthProvider authProvider) {
        this.uri = uri;
        this.httpClient = httpClient;
        this.authProvider = authProvider;
    }

    /**
     * Posts the OAuth2 client info as the body and reads the reply as a UserInfo. Any failure,
     * including a failure to deserialize, ends in convertAndThrow.
     */
    public CompletableFuture<UserInfo> createServiceUser(final String tenantId, final OAuth2ClientIdTypeInfo oAuth2ClientIdInfo) {
        return httpClient.target(uri)
               .path("/user/service")
               .request()
               .withAuthProvider(authProvider)
               .withAccept(UserInfo.MEDIA_TYPE_NAME)
               .withContentType("application/vnd.vmware.horizon.manager.clientcredentialsoauth2client+json")
               .withHeader("x-tenant-id", tenantId)
               .post(oAuth2ClientIdInfo)
               .thenApply(response -> response.deseralize(UserInfo.class))
               .exceptionally(e -> convertAndThrow("Creating a Service User Failed", e));
    }

    /**
     * Sends a DELETE for the user, ignores the response body and completes with a shared completed
     * Void future on success. The user ID is passed to the converter as the log message.
     */
    public CompletableFuture<Void> deleteScimUser(final String tenantId, final UUID userId){
        return httpClient.target(uri)
                .path("scim/Users/{userId}")
                .resolveTemplate("userId", userId)
                .request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withContextForwardingEnabled(true)
                .delete()
                .thenCompose(response -> CompletableFutures.COMPLETED_VOID_FUTURE)
                .exceptionally(ex -> convertAndThrow(userId.toString(), ex));
    }

    /**
     * Generic return type lets this serve as the handler for futures of any type; it never returns
     * normally. Because it throws inside exceptionally, the resulting future fails with a
     * CompletionException that wraps the mapped exception.
     */
    private <T> T convertAndThrow(final String message, final Throwable e) {
        log.error(message, e.getMessage(), e);
        // Exception checks run on the cleansed cause, not the raw throwable, in the order written;
        // the first match wins.
        Throwable cause = ExceptionUtils.cleanseTop(e);
        if (cause instanceof ScConflictException) {
            throw new UserAlreadyExistsException(cause);
        }
        if (cause instanceof ScUnauthorizedException) {
            throw ScimUnauthorizedException.unauthorized(cause.getMessage());
        }
        if (cause instanceof ScNotFoundException) {
            throw ScimUserNotFoundException.notFound();
        }
        if (cause instanceof ScBadRequestException) {
            throw ScimInvalidRequest.badUserRequest(cause);
        }
        // Anything that is not a conflict, unauthorized, not-found or bad-request error is
        // reported as a communication failure.
        throw new ServiceCommunicationException(cause);
    }

}
