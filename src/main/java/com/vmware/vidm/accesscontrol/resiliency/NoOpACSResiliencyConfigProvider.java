/*
 * Resiliency provider registered when accesscontrol.ratelimit.enabled is false or unset. It gives
 * the global lookup and every tenant lookup one shared configuration with concurrency throttling
 * and rate limiting both turned off.
 */
package com.vmware.vidm.accesscontrol.resiliency;

import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.ResiliencyConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Disabled implementation of ResiliencyConfigProvider for ACS
 * Returns a resiliency configuration that disables all rate limiting
 */
@Component
@ConditionalOnProperty(
    name = "accesscontrol.ratelimit.enabled",
    havingValue = "false",
    matchIfMissing = true
)
public class NoOpACSResiliencyConfigProvider implements ResiliencyConfigProvider {

    private static final Logger logger = LoggerFactory.getLogger(NoOpACSResiliencyConfigProvider.class);
    /**
     * Built once in the static initializer below. Both methods return this same instance, so any
     * change a caller makes to its flags applies to every tenant.
     */
    private static final ResiliencyConfiguration DISABLED_RESILIENCY_CONFIG = new ResiliencyConfiguration();

    static {
        DISABLED_RESILIENCY_CONFIG.setConcurrencyThrottlingDisabled(true);
        DISABLED_RESILIENCY_CONFIG.setRateLimitingDisabled(true);
        logger.info("NoOpACSResiliencyConfigProvider initialized - all throttling and rate limiting DISABLED for performance");
    }

    @Override
    public ResiliencyConfiguration getGlobalConfiguration() {
        return DISABLED_RESILIENCY_CONFIG;
    }

    @Override
    public ResiliencyConfiguration getConfiguration(final String tenantId) {
        // tenantId is ignored, so per-tenant resiliency settings have no effect while this
        // provider is active.
        return DISABLED_RESILIENCY_CONFIG;
    }
}
