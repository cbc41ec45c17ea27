package com.vmware.workspace.directory;

import com.vmware.horizon.connector.management.rest.media.directoryconfig.DirectoryDomainAssociations;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client of the directory configuration API of the legacy directory service ("SAAS"). Instances are
 * immutable; forTenant gives a copy that sends the tenant id with every request.
 */
@Gateway(service = "SAAS", version = Version.V1_0)
public class DirectoryOperations {

    static final String DOMAIN_ASSOCIATIONS_PATH = "connectormanagement/domain-associations";

    private final URI uri;
    private final HttpClient client;
    private final AuthProvider authProvider;
    private final String tenantId;

    public DirectoryOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null);
    }

    private DirectoryOperations(final URI uri, final HttpClient client, final AuthProvider authProvider, final String tenantId) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.tenantId = tenantId;
    }

    /**
     * A copy of these operations for the given tenant.
     */
    @Nonnull
    public DirectoryOperations forTenant(@Nonnull final String tenantId) {
        return new DirectoryOperations(uri, client, authProvider, tenantId);
    }

    /**
     * The tenant's directories with their domains, and its global catalog directories.
     */
    public CompletableFuture<DirectoryDomainAssociations> getDirectoryDomainAssociations() {
        return client.target(uri).path(DOMAIN_ASSOCIATIONS_PATH).request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withAccept(DirectoryDomainAssociations.MEDIA_TYPE)
                .withContextForwardingEnabled(true)
                .get(DirectoryDomainAssociations.class);
    }
}
