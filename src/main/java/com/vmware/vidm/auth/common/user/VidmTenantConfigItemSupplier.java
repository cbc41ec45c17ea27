package com.vmware.vidm.auth.common.user;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous per-tenant config lookup; an absent item is an empty Optional, not null.
 */
public interface VidmTenantConfigItemSupplier {

    /**
     * Gets the config item value for the given tenant and name.
     * @param tenantId The name of the tenant for which to get the config item.
     * @param configItemName The name of the config item.
     * @return A future of the config item value, if present.
     */
    CompletableFuture<Optional<String>> getTenantConfig(String tenantId, String configItemName);

}
