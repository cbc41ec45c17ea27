/*
 * Supplies resiliency settings per tenant and is registered only when
 * accesscontrol.ratelimit.enabled is true. Each tenant lookup reads that tenant's
 * orgACSResiliencyConfiguration JSON value and parses it with ResiliencyConfigUtil. If parsing
 * yields nothing, it falls back to a shared empty configuration. The global configuration is
 * always that same empty instance.
 */
package com.vmware.vidm.accesscontrol.resiliency;

import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.ResiliencyConfigProvider;
import com.vmware.vidm.common.resiliency.config.provider.util.ResiliencyConfigUtil;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Implementation for getting tenant resiliency configurations
 */
@Component
@ConditionalOnProperty(name = "accesscontrol.ratelimit.enabled", havingValue = "true", matchIfMissing = false)
public class ACSResiliencyConfigProvider implements ResiliencyConfigProvider {
    /**
     * Both methods return this one instance to every caller, so changing its fields would change
     * what every tenant receives.
     */
    private static final ResiliencyConfiguration NO_RESILIENCY_CONFIG = new ResiliencyConfiguration();
    /**
     * Passed as the default value to the tenant config lookup.
     */
    protected static final String EMPTY_CONFIGURATION = "{}";

    private static final Logger logger = LoggerFactory.getLogger(ACSResiliencyConfigProvider.class);
    private TenantConfigProvider tenantConfigProvider;

    @Autowired
    public ACSResiliencyConfigProvider(final TenantConfigProvider tenantConfigProvider) {
        this.tenantConfigProvider = tenantConfigProvider;
    }

    /**
     * Returns global ACS configuration.
     * In current implementation this is not used for ACS
     */
    @Override
    public ResiliencyConfiguration getGlobalConfiguration() {
        return NO_RESILIENCY_CONFIG;
    }

    @Override
    public ResiliencyConfiguration getConfiguration(final String tenantId) {
        final String resiliencyConfig = tenantConfigProvider.fetchTenantConfigValue(tenantId,
                        "orgACSResiliencyConfiguration",
                        EMPTY_CONFIGURATION);

        // An empty Optional counts as a failed parse. The warning is logged and the shared
        // fallback is returned, so this method never returns null.
        final Optional<ResiliencyConfiguration> tenantConfigOptional = ResiliencyConfigUtil.fromJson(resiliencyConfig);

        if (!tenantConfigOptional.isPresent()) {
            logger.warn("Failed to deserialize tenant resiliency configuration");
        }

        return tenantConfigOptional.orElse(NO_RESILIENCY_CONFIG);
    }
}
