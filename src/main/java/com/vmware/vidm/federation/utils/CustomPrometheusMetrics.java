/*
 * Keeps per-tenant Micrometer meters: login and SCIM operation counters that callers increment
 * asynchronously, and a scheduled info gauge whose tags carry each tenant's signing-key and newest
 * sync-client creation times. Each counter is created lazily the first time a tenant uses it and
 * is cached in one ConcurrentHashMap per metric, so every tenant and metric pair registers once.
 * All meters go to the Vert.x default backend registry, which is fetched lazily and cached, and
 * any call made before that backend exists fails. The increment methods run on the injected
 * executor. updateDBMetrics reads tenant ids from the OAuth2 client store, then reads key and
 * sync-client data for each tenant.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.accesscontrol.OAuth2ClientDataService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;
import com.vmware.vidm.crypto.datastore.model.CryptoKeysDataService;
import com.vmware.vidm.crypto.datastore.model.KeyStatus;
import com.vmware.vidm.usergroup.datastore.SyncClientConfigurationDataService;
import com.vmware.vidm.usergroup.model.Versioned;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.vertx.micrometer.backends.BackendRegistries;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CustomPrometheusMetrics {
    private static final Logger logger =
            LoggerFactory.getLogger(CustomPrometheusMetrics.class);

    /**
     * Null until getRegistry first finds a default registry; once set, it is never reset.
     */
    private MeterRegistry registry;

    /**
     * Tag key shared by every meter here, so the series of all metrics can be filtered by tenant.
     */
    public static final String TENANT_TAG = "tenant";

    /**
     * Tag keys on the vidb_info gauge. Their values are ISO UTC timestamps from convertToUtc, or
     * "" when no key or sync client exists.
     */
    public static final String SIGNING_KEY_CREATION_TIME_TAG = "signing_key_creation_time";

    public static final String SYNC_CLIENT_CREATION_TIME_TAG = "sync_client_creation_time";

    public static final String VIDB_INFO = "vidb_info";

    public static final String SUCCESSFUL_LOGINS = "successful_logins";

    public static final String FAILED_LOGINS = "failed_logins";

    /**
     * Each counter name below pairs with one cache map and one ScimOperationType case.
     */
    public static final String SCIM_OPERATIONS_USER_CREATE = "scim_operations_user_create";
    public static final String SCIM_OPERATIONS_USER_GET = "scim_operations_user_get";
    public static final String SCIM_OPERATIONS_USER_UPDATE = "scim_operations_user_update";
    public static final String SCIM_OPERATIONS_USER_DELETE = "scim_operations_user_delete";

    public static final String SCIM_OPERATIONS_GROUP_CREATE = "scim_operations_group_create";
    public static final String SCIM_OPERATIONS_GROUP_UPDATE = "scim_operations_group_update";
    public static final String SCIM_OPERATIONS_GROUP_GET = "scim_operations_group_get";
    public static final String SCIM_OPERATIONS_GROUP_DELETE = "scim_operations_group_delete";

    /**
     * Caches are keyed by the tenant string exactly as passed, so tenants that differ only in case
     * get separate counters. A null tenant fails the future, because ConcurrentHashMap rejects
     * null keys.
     */
    private final ConcurrentHashMap<String, Counter> successfulLoginCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> failedLoginCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimUserCreateOperationsCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimUserUpdateOperationsCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimUserGetOperationsCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimUserDeleteOperationsCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimGroupCreateOperationsCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimGroupUpdateOperationsCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimGroupGetOperationsCounter = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> scimGroupDeleteOperationsCounter = new ConcurrentHashMap<>();
    /**
     * Latest vidb_info gauge per tenant, kept so that a gauge whose tags changed can be removed
     * from the registry.
     */
    private final ConcurrentHashMap<String, Gauge> vidbInfoGauges = new ConcurrentHashMap<>();

    /**
     * Selects which counter incrementScimOperation increments; each constant maps to exactly one
     * cache map and meter name.
     */
    public enum ScimOperationType {
        USER_CREATE,
        USER_GET,
        USER_UPDATE,
        USER_DELETE,
        GROUP_CREATE,
        GROUP_GET,
        GROUP_UPDATE,
        GROUP_DELETE
    }

    private final CryptoKeysDataService cryptoKeysDataService;
    private final OAuth2ClientDataService oauth2ClientDataService;
    private final SyncClientConfigurationDataService syncClientConfigurationDataService;

    /**
     * Field-injected, so it is still null inside the constructor; only the increment methods read
     * it, when they are called.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    protected ContextPassingExecutor executor;

    @Autowired
    public CustomPrometheusMetrics(
            final CryptoKeysDataService cryptoKeysDataService,
            final OAuth2ClientDataService oauth2ClientDataService,
            final SyncClientConfigurationDataService syncClientConfigurationDataService) {
        this.cryptoKeysDataService = cryptoKeysDataService;
        this.oauth2ClientDataService = oauth2ClientDataService;
        this.syncClientConfigurationDataService = syncClientConfigurationDataService;
    }

    /**
     * Calls BackendRegistries.getDefaultNow until it returns a non-null registry. A null result
     * throws IllegalStateException, which fails the caller's future, and the next call tries
     * again.
     */
    private MeterRegistry getRegistry() {
        if (registry == null) {
            registry = BackendRegistries.getDefaultNow();
            if (registry == null) {
                throw new IllegalStateException("Micrometer registry is not initialized yet.");
            }
        }
        return registry;
    }

    /**
     * Increments the tenant's successful-login counter on the executor. The future completes with
     * null after the increment, or completes exceptionally if the registry is missing.
     */
    public CompletableFuture<Void> incrementSuccessfulLogin(String tenant) {
        return CompletableFuture.supplyAsync(() -> {
            // computeIfAbsent registers the counter only on a tenant's first login. If
            // registration throws, no mapping is stored and the next call retries.
            successfulLoginCounter
                    .computeIfAbsent(tenant, t -> Counter.builder(SUCCESSFUL_LOGINS)
                            .description("Successful Logins")
                            .tag(TENANT_TAG, tenant)
                            .register(getRegistry()))
                    .increment();
            return null;
        }, executor);
    }

    /**
     * Works like incrementSuccessfulLogin, but with its own map and meter name.
     */
    public CompletableFuture<Void> incrementFailedLogin(String tenant) {
        return CompletableFuture.supplyAsync(() -> {
            failedLoginCounter
                    .computeIfAbsent(tenant, t -> Counter.builder(FAILED_LOGINS)
                            .description("Failed Logins")
                            .tag(TENANT_TAG, tenant)
                            .register(getRegistry()))
                    .increment();
            return null;
        }, executor);
    }

    /**
     * Increments the counter for this operation and tenant on the executor, registering it on
     * first use. For example, ("t1", GROUP_GET) registers scim_operations_group_get with tenant=t1
     * once, then adds 1 on each call.
     */
    public CompletableFuture<Void> incrementScimOperation(String tenant, ScimOperationType operation) {
        return CompletableFuture.supplyAsync(() -> {
            // A null operation throws NullPointerException at the switch and fails the future
            // without reaching default.
            switch (operation) {
                case USER_CREATE:
                    scimUserCreateOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_USER_CREATE)
                                    .description("SCIM User Create Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                case USER_GET:
                    scimUserGetOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_USER_GET)
                                    .description("SCIM User Read Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                case USER_UPDATE:
                    scimUserUpdateOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_USER_UPDATE)
                                    .description("SCIM User Update Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                case USER_DELETE:
                    scimUserDeleteOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_USER_DELETE)
                                    .description("SCIM User Delete Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                case GROUP_CREATE:
                    scimGroupCreateOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_GROUP_CREATE)
                                    .description("SCIM Group Create Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                case GROUP_GET:
                    scimGroupGetOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_GROUP_GET)
                                    .description("SCIM Group Read Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                case GROUP_UPDATE:
                    scimGroupUpdateOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_GROUP_UPDATE)
                                    .description("SCIM Group Update Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                case GROUP_DELETE:
                    scimGroupDeleteOperationsCounter
                            .computeIfAbsent(tenant, t -> Counter.builder(SCIM_OPERATIONS_GROUP_DELETE)
                                    .description("SCIM Group Delete Operations")
                                    .tag(TENANT_TAG, tenant)
                                    .register(getRegistry()))
                            .increment();
                    break;
                default:
                    break;
            }
            // Null is the only value a Void future can hold.
            return null;
        }, executor);
    }

    /**
     * Runs every 1800000 ms (30 minutes) unless the property overrides it. The method returns once
     * the tenant lookup is chained; the per-tenant loop runs on whichever thread completes
     * getAllTenantIds, or right here if it is already complete.
     */
    @Scheduled(fixedRateString = "${accesscontrol.scheduler.db-metrics.interval.millis:1800000}")
    public void updateDBMetrics() {
        logger.info("Updating custom database metrics");

        CompletableFuture<List<String>> tenantIds = oauth2ClientDataService.getAllTenantIds();
        tenantIds.thenAccept(tenants -> {
            for (String tenant : tenants) {
                // Active keys are looked up under the upper-cased tenant plus ":JWT", and join
                // blocks this thread for each tenant.
                List<CryptoKeys> cryptoKeys = cryptoKeysDataService.getCryptoKeysByStatus(tenant.toUpperCase() + ":JWT",
                        KeyStatus.ACTIVE, false).join();
                // The first key returned supplies the timestamp, and its string form goes to
                // convertToUtc, which reads it as epoch nanoseconds. With no active key the value
                // is "".
                String signingKeyCreationTime = cryptoKeys.stream().findFirst()
                        .map(CryptoKeys::getTimestamp)
                        .map(Object::toString).orElse("");

                // Takes the newest createdDate among the tenant's sync client configurations,
                // reads it as UTC and turns it into epoch nanoseconds as a string. With no
                // configurations the value is "".
                String syncClientCreationTime = syncClientConfigurationDataService.getAll(tenant)
                        .thenApply(configs -> {
                                    return configs.stream()
                                            .map(Versioned::getCreatedDate)
                                            .max(Comparator.naturalOrder())
                                            .map(ldt -> {
                                                    long millis = ldt.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
                                                    // Scales milliseconds to nanoseconds, so
                                                    // 1500000000000 ms becomes 1500000000000000000.
                                                    // convertToUtc divides back to the same millisecond,
                                                    // because toEpochMilli already dropped anything
                                                    // finer.
                                                    long nanos = millis * 1_000_000;
                                                    return String.valueOf(nanos);
                })
                        .orElse("");
                }).join();

                // The gauge value is always 1 and the data lives in the tags. The tenant tag is
                // upper-cased here, unlike on the counters. A meter id is its name plus its tags,
                // so new timestamps give a new gauge.
                Gauge gauge = Gauge.builder(VIDB_INFO, () -> 1)
                    .description("VIDB metadata")
                    .tag(SIGNING_KEY_CREATION_TIME_TAG, convertToUtc(signingKeyCreationTime))
                    .tag(SYNC_CLIENT_CREATION_TIME_TAG, convertToUtc(syncClientCreationTime))
                    .tag(TENANT_TAG, tenant.toUpperCase())
                    .register(getRegistry());
                // Stores the new gauge, and removes the old one from the registry only when its id
                // differs. With unchanged tags, registration returns the same meter, which has to
                // stay registered.
                Gauge previous = vidbInfoGauges.put(tenant, gauge);
                if (previous != null && !previous.getId().equals(gauge.getId())) {
                    getRegistry().remove(previous);
                }
            }
        }).exceptionally(ex -> {
            // Reached when the tenant lookup fails, and also when any per-tenant step throws,
            // which stops the loop for the remaining tenants. The error is logged and swallowed,
            // so the next scheduled run starts afresh.
            logger.error("Failed to retrieve tenant ids", ex);
            return null;
        });
    }

    /**
     * Parses the input as epoch nanoseconds, truncates it to milliseconds and formats the result
     * as an ISO UTC timestamp ending in Z. Null or empty input is returned unchanged, and text
     * that is not a long is logged and returned as it is.
     */
    private String convertToUtc(final String timeInNanoSeconds) {
        if (StringUtils.isEmpty(timeInNanoSeconds)) {
            return timeInNanoSeconds;
        }
        try {
            long millis = Long.parseLong(timeInNanoSeconds) / 1_000_000;
            Instant instant = Instant.ofEpochMilli(millis);
            ZonedDateTime utcTime = instant.atZone(ZoneOffset.UTC);
            return utcTime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
        } catch (NumberFormatException e) {
            logger.error("Failed to convert time", e);
        }
        return timeInNanoSeconds;


    }
}
