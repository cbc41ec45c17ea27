/*
 * Spring configuration that registers one CacheService bean per cached federation type, each built
 * from the shared CacheProvider, a key prefix, two retry settings and an injected executor. It
 * also registers a tenant-config supplier and an optional Redis settings bean. Retry counts,
 * intervals and the Redis host, port and TLS flag come from properties with defaults. The
 * login-context and login-failure caches share one retry count and interval, the SAML
 * logout-request cache has its own pair, and the other caches receive zero for both. The Redis
 * bean exists only when a host is configured.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.auth.common.user.VidmTenantConfigItemSupplier;
import com.vmware.vidm.cache.CacheProvider;
import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;
import com.vmware.vidm.federation.authenticator.saml.CachedIdpMetadata;
import com.vmware.vidm.federation.authenticator.saml.CachedSamlResponseReplay;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.customerror.CachedCustomError;
import com.vmware.vidm.federation.idp.ActiveIdentityProviders;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginFailureContext;
import com.vmware.vidm.federation.logout.SamlSloRequestContext;
import com.vmware.vidm.federation.oidc.OidcConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(value = "businessAutoConfigurationFederation")
public class BusinessAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(BusinessAutoConfiguration.class);

    /**
     * Public bean names, so other classes can pick a specific cache service by referring to these
     * constants rather than repeating the strings.
     */
    public static final String IDP_METADATA_CACHE_SERVICE_BEAN = "IDP_METADATA_CACHE_SERVICE_BEAN";
    public static final String SAML_REPLAY_CACHE_SERVICE_BEAN = "SAML_REPLAY_CACHE_SERVICE_BEAN";
    public static final String ACTIVE_IDP_CACHE_SERVICE_BEAN = "ACTIVE_IDP_CACHE_SERVICE_BEAN";
    public static final String OIDC_CONFIG_CACHE_SERVICE_BEAN = "OIDC_CONFIG_CACHE_SERVICE_BEAN";
    public static final String CUSTOM_ERROR_CACHE_SERVICE_BEAN = "CUSTOM_ERROR_CACHE_SERVICE_BEAN";
    public static final String SAML_SLO_REQUEST_CONTEXT_CACHE_SERVICE_BEAN =
            "SAML_SLO_REQUEST_CONTEXT_CACHE_SERVICE_BEAN";
    public static final String LOGIN_FAILURE_CONTEXT_CACHE_SERVICE_BEAN =
            "LOGIN_FAILURE_CONTEXT_CACHE_SERVICE_BEAN";
    public static final String RESILIENCY_REDIS_CONFIG_BEAN = "RESILIENCY_REDIS_CONFIGURATION_BEAN";

    /**
     * Key prefixes for three of the cache services; the remaining prefixes are written inline in
     * their bean methods.
     */
    private static final String ACTIVE_IDP_CACHE_PREFIX = "active-idp";
    private static final String OIDC_CONFIG_CACHE_PREFIX = "oidc-config";
    private static final String LOGIN_CONTEXT_CACHE_PREFIX = "ctx";

    /**
     * Defaults to three retries at 1000 ms intervals; these two values feed both the login-context
     * cache and the login-failure cache.
     */
    @Value("${federation.cache.login.context.maxRetries:3}")
    private int maxRetries;
    @Value("${federation.cache.login.context.retry.interval.in.milliseconds:1000}")
    private int retryIntervalInMilliseconds;

    /**
     * Separate retry pair for the SAML logout-request context cache, defaulting to one retry and
     * 1000 ms.
     */
    @Value("${federation.cache.saml.slo.request.context.maxRetries:1}")
    private int maxSamlSloRequestContextRetries;
    @Value("${federation.cache.saml.slo.request.context.retry.interval.in.milliseconds:1000}")
    private int retryIntervalInMillisecondsForSamlSloRequestContext;

    /**
     * Empty by default; an empty host also keeps the Redis configuration bean from being created,
     * see the condition on redisConfiguration.
     */
    @Value("${federation.redis.host:}")
    private String redisHost;

    @Value("${federation.redis.port:6379}")
    private int redisPort;

    @Value("${federation.redis.tls.enabled:false}")
    private boolean redisUseTls;

    @Bean(name = ACTIVE_IDP_CACHE_SERVICE_BEAN)
    public CacheService<ActiveIdentityProviders> getIdentityProvidersCacheService(
            CacheProvider cacheProvider,
            @Qualifier("cacheOperationsExecutorFederation") ContextPassingExecutor executor) {
        // Passes 0 and 0L in the positions where the login-context cache passes its retry count
        // and interval, so this cache gets none of the configured retry values.
        return new CacheService(cacheProvider, ACTIVE_IDP_CACHE_PREFIX, 0, 0L, executor);
    }

    @Bean(name = OIDC_CONFIG_CACHE_SERVICE_BEAN)
    public CacheService<OidcConfiguration> getOidcConfigurationCacheService(
            CacheProvider cacheProvider,
            @Qualifier("cacheOperationsExecutorFederation") ContextPassingExecutor executor) {
        return new CacheService(cacheProvider, OIDC_CONFIG_CACHE_PREFIX, 0, 0L, executor);
    }

    /**
     * No explicit name, so Spring registers this bean under the method name
     * getLoginContextCacheService.
     */
    @Bean
    public CacheService<LoginContext> getLoginContextCacheService(
            CacheProvider cacheProvider,
            @Qualifier("cacheOperationsExecutorFederation") ContextPassingExecutor executor) {
        return new CacheService(cacheProvider, LOGIN_CONTEXT_CACHE_PREFIX, maxRetries,
                retryIntervalInMilliseconds, executor);
    }

    @Bean(name = IDP_METADATA_CACHE_SERVICE_BEAN)
    public CacheService<CachedIdpMetadata> getIdPMetaDataManagerCacheService(
            CacheProvider cacheProvider,
            @Qualifier("cacheOperationsExecutorFederation") ContextPassingExecutor executor) {
        return new CacheService(cacheProvider, "idp-metadata", 0, 0L, executor);
    }

    @Bean(name = SAML_REPLAY_CACHE_SERVICE_BEAN)
    public CacheService<CachedSamlResponseReplay> getSamlReplayCacheService(
            CacheProvider cacheProvider,
            @Qualifier("cacheOperationsExecutorFederation") ContextPassingExecutor executor) {
        return new CacheService(cacheProvider, "saml-replay", 0, 0L, executor);
    }

    @Bean(name = CUSTOM_ERROR_CACHE_SERVICE_BEAN)
    public CacheService<CachedCustomError> getCustomErrorCacheService(
            CacheProvider cacheProvider,
            @Qualifier("cacheOperationsExecutorFederation") ContextPassingExecutor executor) {
        return new CacheService(cacheProvider, "cust-error", 0, 0L, executor);
    }

    /**
     * Unlike the cache beans above, this one and the login-failure bean run on the
     * businessOperationsExecutorFederation executor.
     */
    @Bean(name = SAML_SLO_REQUEST_CONTEXT_CACHE_SERVICE_BEAN)
    public CacheService<SamlSloRequestContext> getSamlSloRequestContextCacheService(
            CacheProvider cacheProvider,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        return new CacheService(cacheProvider, "slo-ctx", maxSamlSloRequestContextRetries,
                retryIntervalInMillisecondsForSamlSloRequestContext, executor);
    }

    /**
     * Reuses maxRetries and retryIntervalInMilliseconds, so changing the login-context retry
     * properties changes this cache too.
     */
    @Bean(name  = LOGIN_FAILURE_CONTEXT_CACHE_SERVICE_BEAN)
    public CacheService<LoginFailureContext> getLoginFailureContextCacheService(
            CacheProvider cacheProvider,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        return new CacheService(cacheProvider, "logfail-ctx", maxRetries,
                retryIntervalInMilliseconds, executor);
    }

    /**
     * Create a VidmTenantConfigItemSupplier bean
     * @param tenantConfigProvider TenantConfigProvider implementation
     * @return VidmTenantConfigItemSupplier
     */
    @Bean
    public VidmTenantConfigItemSupplier vidmTenantConfigItemSupplier(
            TenantConfigProvider tenantConfigProvider) {
        // Exposes whatever supplier the provider returns as a bean of its own, so consumers can
        // inject the supplier directly.
        return tenantConfigProvider.getVidmTenantConfigItemSupplier();
    }

    @Bean(name = RESILIENCY_REDIS_CONFIG_BEAN)
    @ConditionalOnExpression("!T(org.springframework.util.StringUtils).isEmpty('${federation.redis.host:}')")
    public RedisConfiguration redisConfiguration() {
        // Logs the host, port and TLS flag at info level once, when the bean is created.
        log.info("Initializing resiliency redis configuration with host {} and port {} and ssl {}", redisHost,
                redisPort, redisUseTls);
        return new RedisConfiguration(redisHost, redisPort, redisUseTls);
    }
}
