/*
 * Client for one remote policy resolution call. resolveAccessPolicy posts the caller's post data
 * to the resolution path under the configured base URI, with the tenant header set, and returns a
 * future of the deserialized resolution. Failures go through convertAndThrow, which maps HTTP
 * client exceptions to this service's own exception types. The URI, HTTP client and auth provider
 * are fixed at construction and shared by every call, so one instance serves any tenant.
 */
package com.vmware.vidm.accesscontrol.operations;

import static com.vmware.vidm.accesscontrol.operations.OperationConstants.ACCESS_POLICY_RESOLUTION_PATH;
import static com.vmware.vidm.accesscontrol.operations.OperationConstants.TENANT_ID_HEADER;

import com.vmware.vidm.accesscontrol.exceptions.AccessPolicyNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.NeedGroupInfoException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.AppAccessPolicyResolution;
import com.vmware.vidm.accesscontrol.operations.federation.AccessPolicyPostData;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "SAAS", version = Version.V1_0)
@Nonnull
public class AccessPolicyStopGapOperations {

    private static final Logger log = LoggerFactory.getLogger(AccessPolicyStopGapOperations.class);
    private final URI uri;
    private final HttpClient client;
    /**
     * Attached to every request through withAuthProvider; a single provider serves every tenant.
     */
    private final AuthProvider authProvider;

    public AccessPolicyStopGapOperations(final URI uri, final HttpClient client, final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * This operation would call or map to the SAAS policy resolution API
     * The accessPolicyPostData provided are user information, device ip and type etc...
     *
     * @param tenantId              The tenant id to use for the request.
     * @param accessPolicyPostData  Domain, UserId, Devn Type, IP etc... required for fetching the login policy
     * @return the resolved access policy
     */
    public CompletableFuture<AppAccessPolicyResolution> resolveAccessPolicy(final String tenantId, final AccessPolicyPostData accessPolicyPostData) {

        // Nothing blocks here. The future completes with the parsed body, or exceptionally with a
        // type thrown by convertAndThrow, which CompletableFuture wraps in a CompletionException.
        return client.target(uri)
                .path(ACCESS_POLICY_RESOLUTION_PATH)
                .request()
                .withAuthProvider(authProvider)
                .withAccept("application/vnd.vmware.horizon.manager.appaccesspolicyresolution+json")
                .withContentType("application/vnd.vmware.horizon.manager.access.policy.postdata+json")
                .withHeader(TENANT_ID_HEADER, tenantId)
                .withContextForwardingEnabled(true)
                .post(accessPolicyPostData)
                .thenApply(response -> response.deseralize(AppAccessPolicyResolution.class))
                .exceptionally(e -> convertAndThrow("Login Policy Resolution Failed", e));
    }

    /**
     * The generic return type lets it serve as the exceptionally handler, yet every path throws. A
     * not-found response becomes AccessPolicyNotFoundException and a bad request becomes
     * NeedGroupInfoException. Anything else, including a failed deserialize in thenApply, becomes
     * ServiceCommunicationException.
     */
    private <T> T convertAndThrow(final String message, final Throwable e) {
        log.error(message, e.getMessage(), e);
        // exceptionally can receive the failure wrapped in a CompletionException, so the type
        // checks run on what cleanseTop returns rather than on e.
        final Throwable cause = ExceptionUtils.cleanseTop(e);
        if (cause instanceof ScNotFoundException) {
            throw new AccessPolicyNotFoundException(cause);
        } else if (cause instanceof ScBadRequestException) {
            throw new NeedGroupInfoException(cause);
        }
        throw new ServiceCommunicationException(cause);
    }

}
