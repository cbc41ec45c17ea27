/*
 * Reads global feature flags through a Boolean cache keyed service##flag and evicts a flag's entry
 * when a global flag change event arrives. A flag with no value reads as false.
 */
package com.vmware.vidm.usergroup.cds;

import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.config.CdsChangeEvent;
import com.vmware.vidm.usergroup.cds.constants.GlobalFeatureFlags;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Uses internal cache for reading global features, backed up by ConfigServiceLoadingFunction
 */
@Component
public class GlobalFeatureProviderUgs extends AbstractConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(GlobalFeatureProviderUgs.class);
    /**
     * Same "##" value as the inherited separator, so keys match those the loading function splits
     * for flags.
     */
    private static final String CACHE_KEY_SEPARATOR = "##";

    private final LoadingCacheService<Boolean> featureCache;

    @Autowired
    public GlobalFeatureProviderUgs(@Qualifier("globalFeaturesLoadingCache")
                                    LoadingCacheService<Boolean> featureCache) {
        this.featureCache = featureCache;
    }

    /**
     * Returns a global feature flag from the feature cache. An absent value is reported as false.
     */
    public CompletableFuture<Boolean> getFeatureFlag(final GlobalFeatureFlags globalFlag) {
        // Unlike the config provider, this does not catch a failed cache lookup, so the returned
        // future completes exceptionally.
        return featureCache.get(buildCacheKey(globalFlag.getService(), globalFlag.getName()))
            .thenApply(value -> value.orElse(false));
    }

    @Override
    public void accept(CdsChangeEvent cdsChangeEvent) {
        String mediaType = cdsChangeEvent.getMediaType();

        // Only flag events are handled; item events are left to the config provider, which checks
        // for the item media type.
        if ("application/vnd.vmware.vidm.cds.global.flag+json".equals(mediaType)) {
            String service = cdsChangeEvent.getService();
            String config = cdsChangeEvent.getName();
            log.info("Clearing out cache key for service: [{}], name: [{}]", service, config);
            // The key built from the event's service and name matches the one getFeatureFlag
            // reads.
            featureCache.invalidate(buildCacheKey(service, config));
        }
    }

    private String buildCacheKey(String serviceName, String flagName) {
        return serviceName + CACHE_KEY_SEPARATOR + flagName;
    }
}
