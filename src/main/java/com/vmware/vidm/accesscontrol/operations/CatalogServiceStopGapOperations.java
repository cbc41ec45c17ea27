package com.vmware.vidm.accesscontrol.operations;

import static com.vmware.vidm.accesscontrol.operations.OperationConstants.OIDC_APP_LOOKUP_PATH;
import static com.vmware.vidm.accesscontrol.operations.OperationConstants.PARAM_OAUTH2_CLIENT_ID;
import static com.vmware.vidm.accesscontrol.operations.OperationConstants.RESOURCE_LOOKUP_ACTIVATION_PATH;
import static com.vmware.vidm.accesscontrol.operations.OperationConstants.TENANT_ID_HEADER;
import static com.vmware.vidm.accesscontrol.operations.OperationConstants.USER_ID_PATH_VARIABLE;

import com.vmware.vidm.accesscontrol.exceptions.ResourceNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.SubscriptionNotFoundException;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.ResourceUUID;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.UserSubscription;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "SAAS", version = Version.V1_0)
@Nonnull
public class CatalogServiceStopGapOperations {

    private static final Logger log = LoggerFactory.getLogger(CatalogServiceStopGapOperations.class);
    private final URI uri;
    private final HttpClient client;
    private final AuthProvider authProvider;

    public CatalogServiceStopGapOperations(final URI uri, final HttpClient client, final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * This operation is to fetch the resourceUUID for a given CLient ID by mapping to a SAAS
     * backend service which owns the data of the catalog entities
     *
     * @param tenantId The tenant id to use for the request.
     * @param clientId The OAuth2 client id to look up.
     * @return the resource UUID of the OIDC catalog item
     */
    public CompletableFuture<UUID> getOidcResourceUuid(final String tenantId, final String clientId) {
        // The client id is sent as the oauth2ClientId query parameter, and the reply is reduced to
        // its UUID. A failure in the GET, in deserializing or in getUuid is handled by
        // handleOIDCResourceFetchExceptions.
        return client.target(uri)
                .path(OIDC_APP_LOOKUP_PATH)
                .queryParam(PARAM_OAUTH2_CLIENT_ID, clientId)
                .request()
                .withAuthProvider(authProvider)
                .withAccept("application/vnd.vmware.horizon.manager.catalog.item-uuid+json")
                .withContentType("application/vnd.vmware.horizon.manager.catalog.item-uuid+json")
                .withHeader(TENANT_ID_HEADER, tenantId)
                .withContextForwardingEnabled(true)
                .get()
                .thenApply(response -> response.deseralize(ResourceUUID.class))
                .thenApply(ResourceUUID::getUuid)
                .exceptionally(e -> handleOIDCResourceFetchExceptions(clientId, e));
    }

    /**
     * This operation would call or map to the SAAS service API to look up and activate the user's subscription
     * to the given catalog item
     *
     * @param tenantId          The tenant id to use for the request.
     * @param userUuid          The user id to use for the request.
     * @param catalogItemUuid   The resource to lookup.
     * @return the user's subscription to the resource
     */
    public CompletableFuture<UserSubscription> lookupAndActivateSubscription(final String tenantId, final UUID userUuid, final UUID catalogItemUuid) {
        // Both placeholders in RESOURCE_LOOKUP_ACTIVATION_PATH must be resolved by exactly these
        // names. For example, user u1 and item c1 give catalogitems/lookup/user/u1/resource/c1.
        // This is a GET with no body, so no content type is set. Every failure goes through
        // handleSubscriptionLookupExceptions.
        return client.target(uri)
                .path(RESOURCE_LOOKUP_ACTIVATION_PATH)
                .resolveTemplate(USER_ID_PATH_VARIABLE, userUuid)
                .resolveTemplate("catalogItemUuid", catalogItemUuid)
                .request()
                .withAuthProvider(authProvider)
                .withHeader(TENANT_ID_HEADER, tenantId)
                .withAccept("application/vnd.vmware.horizon.manager.user.subscription+json")
                .withContextForwardingEnabled(true)
                .get()
                .thenApply(response -> response.deseralize(UserSubscription.class))
                .exceptionally(ex -> handleSubscriptionLookupExceptions(userUuid, catalogItemUuid, ex));
    }

    /**
     * Logs at error with the client id, then always throws. Not found becomes
     * ResourceNotFoundException and anything else ServiceCommunicationException. The generic
     * return type only fits the exceptionally signature.
     */
    private <T> T handleOIDCResourceFetchExceptions(String clientId, Throwable e) {
        log.error("Error while fetching OIDC resource for client {}", clientId, e);
        final Throwable cause = ExceptionUtils.cleanseTop(e);
        if (cause instanceof ScNotFoundException) {
            throw new ResourceNotFoundException(cause);
        } else {
            throw new ServiceCommunicationException(cause);
        }
    }

    /**
     * Logs at warn, not error, with both ids, then always throws. Not found becomes
     * SubscriptionNotFoundException and anything else ServiceCommunicationException.
     */
    private <T> T handleSubscriptionLookupExceptions(UUID userUuid, UUID catalogItemUuid, Throwable e) {
        log.warn("Subscription lookup or activation failed for userId {} and resource UUID {}", userUuid, catalogItemUuid, e);
        final Throwable cause = ExceptionUtils.cleanseTop(e);
        if (cause instanceof ScNotFoundException) {
            throw new SubscriptionNotFoundException(cause);
        } else {
            throw new ServiceCommunicationException(cause);
        }
    }

}
