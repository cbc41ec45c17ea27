/*
 * Reads, saves and deletes the tenant's "orgMigrationConfiguration" item of the "usergroup"
 * service, whose value is a MigrationReportConfigMap stored as JSON text. getDefaultConfiguration
 * takes its value from the item's metadata default. The three tenant methods go through
 * configOperations.forTenant, and read and delete treat a ScNotFoundException as "no override
 * present" rather than as a failure. After a successful save or delete, the matching entry in
 * tenantConfigProviderUgs's local cache is cleared. JSON work and post-write steps run on the
 * injected business-operations executor.
 */
package com.vmware.vidm.usergroup.service.migration.config;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.MetadataOperations;
import com.vmware.vidm.config.TenantConfigItemMedia;
import com.vmware.vidm.usergroup.cds.TenantConfigProviderUgs;
import com.vmware.vidm.usergroup.model.migration.config.MigrationReportConfigMap;

import io.vertx.core.json.Json;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MigrationReportConfigManager {

    private static final Logger log = LoggerFactory.getLogger(MigrationReportConfigManager.class);

    /**
     * Passed as the last argument of getTenantConfigItem, so every tenant read in this class sends
     * the same false flag.
     */
    private static final Boolean NOT_DEFAULT_VALUE = false;

    private final ConfigOperations configOperations;
    private final TenantConfigProviderUgs tenantConfigProviderUgs;
    private final MetadataOperations metadataOperations;
    /**
     * The "businessOperationsExecutorUgs" executor; the Async continuations below run on it
     * instead of on the thread that completed the remote call.
     */
    private final ContextPassingExecutor executor;

    public MigrationReportConfigManager(final ConfigOperations configOperations,
            final TenantConfigProviderUgs tenantConfigProviderUgs,
            final MetadataOperations metadataOperations,
            @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor) {
        this.configOperations = configOperations;
        this.tenantConfigProviderUgs = tenantConfigProviderUgs;
        this.metadataOperations = metadataOperations;
        this.executor = executor;
    }

    /**
     * Decodes the metadata's default value. A null or blank default fails the returned future with
     * IllegalArgumentException, and malformed JSON fails it with the decoder's exception; neither
     * is caught here.
     */
    public CompletableFuture<MigrationReportConfigMap> getDefaultConfiguration() {
        log.debug("Fetching default migration config");

        return metadataOperations.getTenantItemMetadata("usergroup", "orgMigrationConfiguration")
                .thenApplyAsync(metadataItem -> Optional.ofNullable(metadataItem.getDefaultValue())
                        .filter(StringUtils::isNotBlank)
                        .map(configValue -> Json.decodeValue(configValue, MigrationReportConfigMap.class))
                        .orElseThrow(() -> new IllegalArgumentException("Missing default configuration for migration config")
                        ), executor
                );
    }

    /**
     * Completes with Optional.empty in two cases: the stored value is null or blank, or the lookup
     * fails with ScNotFoundException. Any other failure is passed on to the caller.
     */
    public CompletableFuture<Optional<MigrationReportConfigMap>> getMigrationConfigForTenant(String tenantId) {
        log.debug("Fetching migration config for tenant: {}", tenantId);

        return configOperations.forTenant(tenantId).getTenantConfigItem("usergroup", tenantId, "orgMigrationConfiguration", NOT_DEFAULT_VALUE)
                .thenApplyAsync(
                        configItemMedia -> Optional.ofNullable(configItemMedia.getValue())
                                .filter(StringUtils::isNotBlank)
                                .map(configValue -> Json.decodeValue(configValue, MigrationReportConfigMap.class)),
                        executor
                )
                .exceptionally(ex -> {
                            // A failure from an earlier stage reaches exceptionally wrapped in
                            // CompletionException, so the not-found test is made on what
                            // cleanseTop returns rather than on ex itself.
                            Throwable cleansedException = ExceptionUtils.cleanseTop(ex);
                            if (cleansedException instanceof ScNotFoundException) {
                                log.debug("No override configuration found for tenant: {}", tenantId);
                                return Optional.empty();
                            }
                            // Wrapping in CompletionException lets the lambda rethrow any cause,
                            // checked or not, and keeps the returned future failed with the
                            // cleansed exception.
                            throw new CompletionException(cleansedException);
                        }
                );
    }

    /**
     * Encodes the map, saves it as the item value and clears the cache entry. It then completes
     * with a map decoded back from the exact JSON that was saved, so the result holds only what
     * survived serialization. A failure at any stage is logged and rethrown, and in that case the
     * cache entry is left untouched.
     */
    public CompletableFuture<MigrationReportConfigMap> saveMigrationConfigForTenant(String tenantId, MigrationReportConfigMap migrationReportConfigMap) {
        log.info("Saving migration config for tenant: {}", tenantId);

        return CompletableFuture.supplyAsync(() ->Json.encode(migrationReportConfigMap), executor)
                .thenCompose(configValue -> configOperations.forTenant(tenantId)
                        .saveTenantConfigItem("usergroup", tenantId,
                                new TenantConfigItemMedia()
                                        .withService("usergroup")
                                        .withTenantId(tenantId)
                                        .withName("orgMigrationConfiguration")
                                        .withValue(configValue)
                        )
                        .thenApplyAsync(ignored -> {
                                log.info("Saved migration config for tenant: {}. Clearing local cache", tenantId);
                                // Reached only after saveTenantConfigItem succeeds, so a failed
                                // save never drops the cached entry.
                                clearMigrationConfigCacheEntry(tenantId);
                                return Json.decodeValue(configValue, MigrationReportConfigMap.class);
                        }, executor)
                )
                .exceptionally(ex -> {
                    log.error("Failed to save migration config for tenant: {}", tenantId, ex);
                    // Rethrowing keeps the returned future failed after logging; returning a value
                    // from exceptionally would turn the failure into a success.
                    throw new CompletionException(ex);
                });
    }

    /**
     * Deletes the tenant override and clears its cache entry. When no override exists, the
     * ScNotFoundException is swallowed and the future completes normally, but the cache-clearing
     * step does not run on that path.
     */
    public CompletableFuture<Void> clearMigrationConfigForTenant(String tenantId) {
        log.info("Clearing migration config for tenant: {}", tenantId);

        return configOperations.forTenant(tenantId).deleteTenantConfigItem("usergroup", tenantId, "orgMigrationConfiguration")
                .thenAcceptAsync(ignored -> {
                        log.info("Cleared migration config for tenant: {}. Clearing local cache", tenantId);
                        clearMigrationConfigCacheEntry(tenantId);
                }, executor)
                .exceptionally(
                        ex -> {
                            if (ExceptionUtils.cleanseTop(ex) instanceof ScNotFoundException) {
                                log.debug("No override migration config present for tenant: {}", tenantId);
                                // Null is the only value a CompletableFuture<Void> can carry, so
                                // returning it turns the not-found failure into a normal
                                // completion.
                                return null;
                            }
                            log.error("Failed to clear migration config for tenant: {}", tenantId, ex);
                            throw new CompletionException(ex);
                        }
                );
    }

    private void clearMigrationConfigCacheEntry(String tenantId) {
        // Uses the same item name as the read, save and delete calls above.
        tenantConfigProviderUgs.clearCacheEntry(tenantId, "orgMigrationConfiguration");
    }

}
