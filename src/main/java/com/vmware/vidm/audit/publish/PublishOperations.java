/*
 * Holds the endpoint, HTTP client, optional auth provider and optional tenant id used to post
 * messages. forTenant derives a copy bound to one tenant, and publishAsync sends a POST built from
 * these fields, returning the client's future response. Instances are immutable: the fields are
 * final, and a tenant switch returns a new object.
 */
package com.vmware.vidm.audit.publish;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.messaging.media.MessageMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

@Gateway(service = "SAAS", version = Version.V1_0)
public class PublishOperations {
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;

    public PublishOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null);
    }

    public PublishOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null);
    }

    public PublishOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final String tenantId) {
        this(uri, client, null, tenantId);
    }

    /**
     * Every other constructor delegates here, storing null for an absent auth provider or tenant
     * id.
     */
    public PublishOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.tenantId = tenantId;
    }

    @Nonnull
    public PublishOperations forTenant(@Nonnull final String tenantId) {
        // The copy shares this instance's URI, client and auth provider; only the tenant differs.
        return new PublishOperations(uri, client, authProvider, tenantId);
    }

    public CompletableFuture<Response> publishAsync(final MessageMedia message) {
        // The tenant header carries whatever tenantId this instance holds, which is null unless a
        // constructor or forTenant set it.
        return client.target(uri)
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withContentType("application/vnd.vmware.horizon.manager.messaging.message+json")
                .withAuthProvider(authProvider)
                .withBody(message)
                .withHttpMethod(HttpMethod.POST)
                .execute();
    }
}
