/*
 * Gives callers named accessors for specific global settings and one feature flag. Each accessor
 * delegates to GlobalConfigProviderUgs or GlobalFeatureProviderUgs with a fixed key and target
 * type. The resiliency and latency settings are read synchronously from the cache. The bulk sync
 * and audit settings return futures, where an empty Optional means missing, undecodable or not
 * loadable.
 */
package com.vmware.vidm.usergroup.cds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.usergroup.cds.constants.GlobalConfig;
import com.vmware.vidm.usergroup.cds.constants.GlobalFeatureFlags;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalConfigService {

    /**
     * Keeps the List<String> element type, which a Class token would lose when decoding the
     * disabled tenant list.
     */
    @VisibleForTesting
    static final TypeReference<List<String>> listOfStringTypeRef = new TypeReference<>() {};
    private final GlobalConfigProviderUgs globalConfigProviderUgs;
    private final GlobalFeatureProviderUgs globalFeatureProviderUgs;

    @Autowired
    public GlobalConfigService(GlobalConfigProviderUgs globalConfigProviderUgs,
                               GlobalFeatureProviderUgs globalFeatureProviderUgs) {
        this.globalConfigProviderUgs = globalConfigProviderUgs;
        this.globalFeatureProviderUgs = globalFeatureProviderUgs;
    }

    public Optional<ResiliencyConfiguration> getResiliencyConfiguration() {
        return globalConfigProviderUgs.getConfigurationValue(GlobalConfig.GLOBAL_RESILIENCY_CONFIG, ResiliencyConfiguration.class);
    }

    public Optional<LatencyMonkeyConfig> getLatencyMonkeyConfig() {
        return globalConfigProviderUgs.getConfigurationValue(GlobalConfig.LATENCY_MONKEY_CONFIGURATION, LatencyMonkeyConfig.class);
    }

    /**
     * Uses the TypeReference overload so the JSON array decodes as a list of strings.
     */
    public CompletableFuture<Optional<List<String>>> getBulkSyncDisabledTenants() {
        return globalConfigProviderUgs.getConfiguration(GlobalConfig.BULK_SYNC_DISABLED_TENANTS, listOfStringTypeRef);
    }

    public CompletableFuture<Optional<Long>> getBulkSyncTimeout() {
        return globalConfigProviderUgs.getConfiguration(GlobalConfig.BULK_SYNC_TIMEOUT_IN_SECONDS, Long.class);
    }

    /**
     * Completes with false when the flag has no cached value.
     */
    public CompletableFuture<Boolean> isBulkSyncEnabled() {
        return globalFeatureProviderUgs.getFeatureFlag(GlobalFeatureFlags.BULK_SYNC_ENABLED);
    }

    /**
     * Returns empty rather than false when the setting is absent, so callers choose the default.
     */
    public CompletableFuture<Optional<Boolean>> isAuditCrudEnabled() {
        return globalConfigProviderUgs.getConfiguration(GlobalConfig.AUDIT_CRUD_ENABLED, Boolean.class);
    }
}
