/*
 * Fetches the tenant alias mappings from the remote service with one asynchronous GET under the
 * configured base URI. It takes no tenant argument, because the tenant header is always the fixed
 * ROOT_TENANT_ID. Any failure, whether from the request or from deserializing TenantsAliasMedia,
 * is logged and rethrown by logException as ServiceCommunicationException.
 */
package com.vmware.vidm.accesscontrol.operations;

import static com.vmware.vidm.accesscontrol.operations.OperationConstants.TENANT_ALIAS_FETCH_PATH;
import static com.vmware.vidm.accesscontrol.operations.OperationConstants.TENANT_ID_HEADER;

import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.TenantsAliasMedia;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "SAAS", version = Version.V1_0)
@Nonnull
public class FederationTenantAliasOperations {

    private static final Logger log = LoggerFactory.getLogger(FederationTenantAliasOperations.class);
    /**
     * Sent as the x-tenant-id header on every fetch, so the lookup is never scoped to a caller's
     * tenant.
     */
    private static final String ROOT_TENANT_ID = "HWS";
    private URI uri;
    private final HttpClient client;
    private final AuthProvider authProvider;

    public FederationTenantAliasOperations(final URI uri, final HttpClient client, final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * This operation would call or map to the SAAS backend service to get tenant mappings
     *
     * @return Tenant Alias Mappings
     */
    public CompletableFuture<TenantsAliasMedia> fetchTenantAliasMedia() {
        // The future completes with the parsed alias list, or exceptionally through logException;
        // no retry happens here.
        return client.target(uri)
                .path(TENANT_ALIAS_FETCH_PATH)
                .request()
                .withAuthProvider(authProvider)
                .withAccept("application/vnd.vmware.horizon.manager.tenants.tenantalias.list+json")
                .withHeader(TENANT_ID_HEADER, ROOT_TENANT_ID)
                .get()
                .thenApply(response -> response.deserialize(TenantsAliasMedia.class))
                .exceptionally(e -> logException("Could not fetch Tenant Alias Mapping From SAAS", e));
    }

    /**
     * Never returns; the generic T only satisfies the exceptionally signature. Every failure,
     * whatever its cause, maps to the same ServiceCommunicationException carrying the throwable
     * from cleanseTop.
     */
    private <T> T logException(final String message, final Throwable e) throws ServiceCommunicationException {
        log.error(message, e.getMessage(), e);
        final Throwable cause = ExceptionUtils.cleanseTop(e);
        throw new ServiceCommunicationException(cause);
    }

}
