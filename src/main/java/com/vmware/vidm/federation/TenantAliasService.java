/*
 * Resolves tenant ids and aliases through one cached alias-to-tenant map that is loaded for the
 * root tenant. The constructor builds a loading function: it fetches alias media for the root
 * tenant, converts it on the executor into an alias-to-tenant map, logs the map, and turns any
 * failure into null. If the disabled flag is set, the cache loads an empty map instead. Both
 * lookup methods read the same cache key, "aliasMap". When the cache has no value, they fall back
 * to an empty map, so the input comes back unchanged.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.gateway.TenantAliasOperations;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TenantAliasService {
    private static final Logger log = LoggerFactory.getLogger(TenantAliasService.class);

    private final LoadingCacheService<Map<String, String>> tenantAliasCache;

    @SuppressWarnings("SpringElInspection")
    @Autowired
    public TenantAliasService(  TenantAliasOperations tenantAliasOperations,
                                @Qualifier("gateway-mesh-root-tenant-provider") Supplier<String> rootTenantIdSupplier,
                                @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor,
                                @Value("${federation.tenant.alias.disabled:false}") boolean tenantAliasDisabled ) {

        // The fixedKey argument is ignored: each load fetches for whatever root tenant id the
        // supplier returns at load time, so every key would load the same map.
        Function<String, CompletableFuture<Map<String, String>>> loadingFunction = fixedKey ->
                tenantAliasOperations
                    .fetchTenantAliasMedia(rootTenantIdSupplier.get())
                    .thenApplyAsync(TenantAliasMap::getTenantAliasToTenant, executor)
                    .thenApply(aliasMap -> {
                        log.info("Fetched tenant alias map: {}", aliasMap);
                        return aliasMap;
                    })
                    .exceptionally(exception -> {
                        log.error("Failed to fetch tenant alias", exception);
                        // A failed fetch completes this future with null instead of an exception,
                        // so the failure is logged here and not propagated through the future.
                        return null;
                    });


        tenantAliasCache = new LoadingCacheService<>(
                tenantAliasDisabled ?
                        // If tenant alias disabled, always return an empty map
                        fixedKey -> CompletableFuture.supplyAsync(Collections::emptyMap, executor) :
                        loadingFunction,
                Duration.ofMinutes(30),
                1,
                true,
                1,
                Duration.ofSeconds(1),
                executor
        );
    }

    /**
     * Maps an alias to its tenant, or returns the input itself. With a map of {"acme" -> "t-123"},
     * "acme" gives "t-123", and "t-123" gives "t-123" because it is not a key.
     */
    public String fetchTenantName(String tenantIdOrAlias) {
        return tenantAliasCache
                .getValue("aliasMap")
                .orElse(Collections.emptyMap())
                .getOrDefault(tenantIdOrAlias, tenantIdOrAlias);
    }

    /**
     * Reverse lookup by a linear scan of the entries. If several aliases map to the same tenant,
     * the first one in the map's iteration order wins. If no alias maps to it, the tenantId itself
     * is returned.
     */
    public String getAliasByTenantId(String tenantId) {
        return tenantAliasCache
                .getValue("aliasMap")
                .orElse(Collections.emptyMap())
                .entrySet()
                .stream()
                .filter(ent -> ent.getValue().equals(tenantId))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(tenantId);
    }
}
