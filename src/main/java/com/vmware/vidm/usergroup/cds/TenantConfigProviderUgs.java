package com.vmware.vidm.usergroup.cds;

import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.config.CdsChangeEvent;
import com.vmware.vidm.usergroup.GlobalConstants;
import com.vmware.vidm.usergroup.cds.constants.GlobalConfig;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TenantConfigProviderUgs extends AbstractConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(TenantConfigProviderUgs.class);

    private final LoadingCacheService<String> tenantConfigItemCache;

    public static final String ORG_WS1C_IDENTIFIER = "orgWs1cIdentifier";
    public static final String ORG_MIGRATION_CONFIGURATION = "orgMigrationConfiguration";

    @Autowired
    public TenantConfigProviderUgs(@Qualifier("tenantConfigLoadingCache")
                                   final LoadingCacheService<String> tenantConfigItemCache) {
        this.tenantConfigItemCache = tenantConfigItemCache;
    }

    /**
     * Key format is service##tenant##name, for example "usergroup##t1##orgMigrationConfiguration".
     * A blank or undecodable value gives an empty Optional.
     */
    public <T> Optional<T> getTenantConfigurationValue(GlobalConfig globalConfig, String tenantId, final Class<T> clazz) {
        String cacheKey = getCacheKey(globalConfig.getService(), tenantId, globalConfig.getName());

        return tenantConfigItemCache.getValue(cacheKey)
            .filter(StringUtils::isNotBlank)
            .flatMap(value -> deserialize(cacheKey, value, clazz));
    }

    /**
     * tenantId must not contain "##", or the loader rejects the three-part key.
     */
    private String getCacheKey(String serviceName, String tenantId, String configName) {
        return serviceName + CACHE_KEY_SEPARATOR + tenantId + CACHE_KEY_SEPARATOR + configName;
    }

    /**
     * Evicts tenant config entries for the item that notified about change.
     *
     * @param event is the event that notified that tenant config change. In cases of tenant config item metadata there is no
     *              tenant id associated so we need to clear the whole cache.
     */
    @Override
    public void accept(CdsChangeEvent event) {
        if("application/vnd.vmware.vidm.cds.tenant.item+json".equals(event.getMediaType())) {
            Optional<String> optionalTenantId = event.getTenantId();
            // An item change without a tenant only logs a warning; nothing is evicted.
            if (optionalTenantId.isPresent()) {
                String cacheKey = getCacheKey(event.getService(), optionalTenantId.get(), event.getName());
                log.info("Invalidating tenant config item cache {} for service {} tenant {} from cache",
                        event.getName(), event.getService(), optionalTenantId);
                tenantConfigItemCache.invalidate(cacheKey);
            } else {
                log.warn("Received notification without tenantId for tenant config item {}", event.getName());
            }
        }
        // This check is independent of the one above. The media types differ, so at most one
        // branch runs.
        if("application/vnd.vmware.vidm.cds.tenant.item.metadata+json".equals(event.getMediaType())) {
            // no tenant id is available, can not clear specific cache key
            log.info("Clearing all items in tenant config item cache since metadata has changed");
            tenantConfigItemCache.invalidateAllEntries();
        }
    }

    /**
     * Evicts a tenant config item of this service from the cache.
     *
     * @param tenantId the tenant whose config item should be cleared
     * @param configItemName is the name of the config item to evict
     */
    public void clearCacheEntry(String tenantId, String configItemName) {
        // Always uses this service's name, so entries of other services, such as the "vidm" ones,
        // cannot be evicted here.
        String cacheKey = getCacheKey(GlobalConstants.SERVICE_NAME, tenantId, configItemName);
        tenantConfigItemCache.invalidate(cacheKey);
    }

    /**
     * Blank values and lookup failures both become an empty Optional, so callers cannot tell them
     * apart.
     */
    private CompletableFuture<Optional<String>> safeLoadFromCache(String serviceName, String tenantId, String configName) {
        return tenantConfigItemCache.get(getCacheKey(serviceName, tenantId, configName))
            .thenApply(configValueOpt -> configValueOpt.filter(StringUtils::isNotBlank))
            .exceptionally(ex -> Optional.empty());
    }

    /**
     * @param tenantId tenant for which we would like to get ws1cOrgIdentifier
     * @return CompletableFuture with cached ws1cOrgIdentifier
     */
    public CompletableFuture<String> getWs1cOrgIdentifier(String tenantId) {
        // Read under the "vidm" service, not this one. An absent value gives "".
        return safeLoadFromCache("vidm", tenantId, ORG_WS1C_IDENTIFIER).thenApply(ws1OrgIdentifierOpt -> ws1OrgIdentifierOpt.orElse(""));
    }

    /**
     * A missing value fails the future with IllegalStateException. Because safeLoadFromCache hides
     * lookup failures, a CDS error also ends up here.
     */
    public CompletableFuture<String> getMigrationConfiguration(String tenantId) {
        return safeLoadFromCache(GlobalConstants.SERVICE_NAME, tenantId, ORG_MIGRATION_CONFIGURATION).thenApply(
            orgMigrationConfigurationOpt -> orgMigrationConfigurationOpt.orElseThrow(() -> new IllegalStateException(
                "Migration reporting configuration is missing from environment")));
    }

}
