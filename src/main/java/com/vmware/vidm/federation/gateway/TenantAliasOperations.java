/*
 * Fetches the tenant alias mapping for a root tenant from the SAAS service and deserializes it
 * into a TenantAliasMap. Any failure is logged with its stack trace and surfaces as an
 * UnexpectedRuntimeException, so the returned future then completes exceptionally.
 */
package com.vmware.vidm.federation.gateway;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.federation.TenantAliasMap;
import com.vmware.vidm.federation.UnexpectedRuntimeException;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "SAAS", version = Version.V1_0)
@ParametersAreNonnullByDefault
public class TenantAliasOperations {
    private static final Logger log = LoggerFactory.getLogger(TenantAliasOperations.class);

    /**
     * SAAS tenant alias API
     */
    static final String TENANT_ALIAS_FETCH_PATH = "/tenants/tenantalias";

    private URI uri;
    private final HttpClient client;
    private final AuthProvider authProvider;

    public TenantAliasOperations(final URI uri, final HttpClient client, final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    /**
     * Sends the root tenant id in the x-tenant-id header and asks for the vendor alias list media
     * type.
     */
    public CompletableFuture<TenantAliasMap> fetchTenantAliasMedia(String rootTenantId) {
        return client.target(uri)
                .path(TENANT_ALIAS_FETCH_PATH)
                .request()
                .withHeader("x-tenant-id", rootTenantId)
                .withAuthProvider(authProvider)
                .withAccept("application/vnd.vmware.horizon.manager.tenants.tenantalias.list+json")
                .get()
                .thenApply(response -> response.deserialize(TenantAliasMap.class))
                .exceptionally(e -> logException("Could not fetch Tenant Alias Mapping From SAAS", e));
    }

    /**
     * Generic so that it fits exceptionally's function type; it always throws. The original
     * failure is logged first. The result of ExceptionUtils.cleanseTop is then wrapped, even when
     * it is already a runtime exception, so callers always see UnexpectedRuntimeException.
     */
    private <T> T logException(final String message, final Throwable e) {
        log.error(message, e.getMessage(), e);
        Throwable cause = ExceptionUtils.cleanseTop(e);
        throw new UnexpectedRuntimeException(cause);
    }
}
