package com.vmware.vidm.accesscontrol.cache;

import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.eecache.KeyBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods specific to caching
 *
 */
public class CacheUtils {
    /**
     * Key delimiter for memcache
     */
    private static final String KEY_DELIMITER = "-";

    /**
     * Subject type variable of the eecache key
     */
    private static final String SUBJECT_TYPE = "subject_type";

    /**
     * Subject id variable of the eecache key
     */
    private static final String SUBJECT_ID = "subject_id";

    /**
     * Refresh query param is used for cache
     */
    private static final String REFRESH_QUERY_PARAM = "refresh";

    /**
     * Prefix for cache key
     */
    private static final String RULES_BY_CLIENTID = "RULES_BY_CLIENTID";

    /**
     * Eecache Key pattern for effective rules. Similar syntax is used for all eecache based rules caching
     */
    public static final String EECACHE_EFFECTIVE_RULES_KEY_PATTERN = "RULES--{x-tenant-id}--{subject_type}--{subject_id}--{refresh}";

    /**
     * Throws so that even a reflective instantiation fails.
     */
    private CacheUtils(){
        throw new IllegalStateException("Utility class");
    }

    private static final Logger logger = LoggerFactory.getLogger(CacheUtils.class);

    /**
     * Example: tenant "acme" gives "RULES_BY_CLIENTID-acme-<subjectType>-<subjectId>". The subject
     * type and id contribute their toString forms.
     */
    public static String getKey(String tenantId, SubjectType subjectType, UUID subjectId) {
        if (StringUtils.isBlank(tenantId) || subjectType == null || subjectId == null) {
            // software data contract violation, the cache rely on stable keys in order to function properly
            throw new IllegalArgumentException("Cannot create cache key with null values, "
                    + "[tenantId]: " + tenantId + " ,[subjectType]: " + subjectType + " ,[subjectId]: " + subjectId);
        }
        // legacy key is generated as follows:
        // "RULES_BY_CLIENTID-" + tenantId + "-" + subject_type + "-" + subject_id
        return StringUtils.join(Arrays.<Serializable>asList(RULES_BY_CLIENTID, tenantId, subjectType, subjectId), KEY_DELIMITER);
    }

    /**
     * Cache key contains tenantId and client id
     *
     * @return String
     */
    public static String getRulesCacheKeyForClientId(String tenantId, String clientId) {
        // isAnyBlank rejects null, empty and whitespace-only values.
        if (StringUtils.isAnyBlank(tenantId, clientId)) {
            throw new IllegalArgumentException("Cannot create cache key with null values for rules cache with " +
                    "client id, [tenantId]: " + tenantId + ",[clientId]: " + clientId);
        }

        // Example: "t1", "c1" gives "t1-c1". No prefix is added.
        return StringUtils.join(Arrays.asList(tenantId, clientId), KEY_DELIMITER);
    }

    /***
     * Cache key contains tenantId and client uuid
     *
     * @return String
     */
    public static String getOidcClientKey(final String tenantId, final UUID clientUuid) {
        if (StringUtils.isBlank(tenantId) || clientUuid == null) {
            // software data contract violation, the cache rely on stable keys in order to function properly
            throw new IllegalArgumentException(
                    "Cannot create cache key with null values for oidc client cache, " + "[tenantId]: " + tenantId + " ,[clientUuid]: " + clientUuid);
        }
        // Example: tenant "t1" gives "t1-<clientUuid>".
        return StringUtils.join(Arrays.<Serializable>asList(tenantId, clientUuid), KEY_DELIMITER);
    }

    /**
     * Generic method to execute a lambda within the context of the tracing and general exception handling commandHandler.
     * All cache operations should flow through this method in order to be consistent with tracing and handling persistence
     * exceptions
     *
     * @param <T> result type of the operation
     * @param function cache operation to run
     * @param operation operation name used in logs
     * @param cacheKey cache key used in logs
     * @return the operation result, or null if it failed
     */
    public static <T> T withTracing(Supplier<T> function, String operation, String cacheKey) {
        // Only RuntimeException is caught. After it is logged, the result is null, so a failure
        // looks the same as a null result. Timing is taken only when trace logging is enabled.
        T val = null;
        long startTime = logger.isTraceEnabled() ? System.currentTimeMillis() : 0L;
        boolean isFailed = false;
        try {
            val = function.get();
        } catch (RuntimeException e) {
            logger.error("Cache Operation Failed [Operation: {}, Key: {}] - ", operation, cacheKey, e);
            isFailed = true;
        } finally {
            if (logger.isTraceEnabled()) {
                long endTime = System.currentTimeMillis();
                // The duration is zero-padded to six digits, so 42 ms prints as "000042".
                logger.trace(String.format("[Operation: %s, Start: %s, End: %s, Duration :%s, Failed: %s, Key: %s]",
                        operation, startTime, endTime,
                        StringUtils.leftPad(String.valueOf(endTime - startTime), 6, '0'),
                        isFailed ? 'Y' : 'N', cacheKey));
            }
        }
        return val;
    }

    /**
     * Build the cache key for KeyBuilder and return the EECache key.
     * All EECache based caching will follow similar key pattern
     */
    public static String buildEECacheKeyForEffectiveRules(String tenantId, String subjectType, UUID subjectId) {
        // Unlike getKey there is no validation: a null subjectId throws NullPointerException on
        // toString. refresh is always false here.
        return new KeyBuilder(EECACHE_EFFECTIVE_RULES_KEY_PATTERN)
                .withVariable("x-tenant-id", tenantId)
                .withVariable(SUBJECT_TYPE, subjectType)
                .withVariable(SUBJECT_ID, subjectId.toString())
                .withVariable(REFRESH_QUERY_PARAM, false)
                .build();
    }
}
