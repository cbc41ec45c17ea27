package com.vmware.vidm.common.gateway.mesh.operations;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;

import io.vertx.core.json.Json;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provide method to access for tenant level configuration.
 */
@Deprecated
@Gateway(service = "tenant", version = Version.V1_0)
public class TenantConfigStopGapOperations {

    private static final Logger                     log                                 = LoggerFactory.getLogger(TenantConfigStopGapOperations.class);

    static final String QUERY_TENANT_ID                        = "tenantId";

    //Configuration name
    static final String CONFIG_NAME                            = "configName";

    static final String TENANT_CONFIG_API_PATH                 = "/SAAS/jersey/manager/api/tenants/settings/{configName}";

    protected final URI                     uri;
    protected final String                  tenantId;
    protected final AuthProvider            authProvider;
    protected final HttpClient              client;

    public TenantConfigStopGapOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                                         @Nullable final AuthProvider authProvider) {
        // Leaves tenantId null, so getTenantId returns an empty Optional and the tenantId query
        // parameter gets a null value.
        this(uri, client, authProvider, null);
    }

    public TenantConfigStopGapOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                                         @Nullable final AuthProvider authProvider, @Nonnull final String tenantId) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.tenantId = tenantId;
    }

    @Nonnull
    public TenantConfigStopGapOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new TenantConfigStopGapOperations(uri, client, authProvider, tenantId);
    }

    /**
     * Get a provider for the given tenantId
     *
     * @param tenantId TenantId to target
     */
    @Nonnull
    public TenantConfigStopGapOperations forTenant(@Nonnull final String tenantId) {
        // Returns a new instance; this one stays bound to its own tenant.
        return new TenantConfigStopGapOperations(uri, client, authProvider, tenantId);
    }

    /**
     * Get the tenantId for which the consumer is scoped
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Get the tenant configuration of a given name of current tenant.
     */
    public CompletableFuture<String> getTenantConfigAsync(final String configName) {
        // A null body is mapped to "", so this future never completes with null.
        return client.target(uri)
                     .path(TENANT_CONFIG_API_PATH)
                     .queryParam(QUERY_TENANT_ID, tenantId)
                     .resolveTemplate(CONFIG_NAME, configName)
                     .request()
                     .withAccept("text/plain")
                     .withAuthProvider(authProvider)
                     .withHttpMethod(HttpMethod.GET)
                     .execute()
                     .thenApply(response -> Optional.ofNullable(response.deserialize(String.class)).orElse(""));
    }

    /**
     * Get the tenant configuration of a given name of current tenant and deserialize to the specific configuration class.
     *
     * @param configName tenant config name
     * @param configClass class to deserialize the config value to
     */
    public <T> CompletableFuture<Optional<T>> getTenantConfigAsync(@Nonnull final String configName,
                                                                   @Nonnull final Class<T> configClass) {
        // An empty Optional results only when the text decodes to null, such as the JSON literal
        // null. Text that is not valid JSON makes decodeValue throw, and the future completes
        // exceptionally.
        return getTenantConfigAsync(configName)
                .thenApply(configString -> Optional.ofNullable(Json.decodeValue(configString, configClass)));
    }
}
