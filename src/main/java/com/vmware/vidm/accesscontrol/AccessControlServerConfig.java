/*
 * Builds the Spring context of the access control server: it imports the Vert.x, cache, tracing,
 * metrics and HTTP client configurations, scans the listed packages while skipping any type
 * assignable to UserGroupOperations, and defines beans for rule fetching and decisions, messages,
 * HTTP client settings, scheduling and telemetry. Property values feed the beans, and the rules
 * cache bean goes into the rule fetcher provider, which the rule decision engine then uses
 * together with the information provider registry. Only after the context refreshes is a
 * Spring-aware verticle factory registered and AccessControlVerticle deployed, so the verticles
 * start once all beans exist. At construction the class also logs the security setup and fails
 * startup if approved-only crypto mode is on without BCFIPS as the first provider.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.telemetry.CeipConsentConfiguration;
import com.vmware.vidm.accesscontrol.telemetry.RefreshableTelemetryService;
import com.vmware.vidm.common.accesscontrol.decision.RuleDecisionEngine;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcherProvider;
import com.vmware.vidm.common.accesscontrol.retrieval.cache.LocalRulesCache;
import com.vmware.vidm.common.accesscontrol.retrieval.cache.RulesCache;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.tracing.config.TraceAutoConfiguration;
import com.vmware.vidm.common.vertx.SpringVerticleFactory;
import com.vmware.vidm.common.vertx.exception.handler.ExceptionConverter;
import com.vmware.vidm.common.vertx.exception.handler.FormattableExceptionConverter;
import com.vmware.vidm.federation.HttpClientProviderConfig;
import com.vmware.vidm.telemetry.AnalyticsTelemetryServiceImpl;
import com.vmware.vidm.telemetry.NoOpTelemetryService;
import com.vmware.vidm.telemetry.SuperColliderTelemetryServiceImpl;
import com.vmware.vidm.telemetry.TelemetryService;
import com.vmware.vidm.usergroup.UserGroupOperations;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.service.bulksync.UgsUserGroupDirectoryDomainOperations;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertxbeans.VertxBeans;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Optional;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.system.JavaVersion;
import org.springframework.context.ApplicationListener;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration

@Import({ VertxBeans.class, ACSCacheServiceConfig.class, TraceAutoConfiguration.class, SpringMetricsConfig.class,
        HttpClientProviderConfig.class })

@EnableAutoConfiguration
@ComponentScan(basePackages = {
        "com.vmware.vidm.auth.common",
        "com.vmware.vidm.accesscontrol",
        "com.vmware.vidm.common.resiliency",
        "com.vmware.vidm.common.auth",
        "com.vmware.vidm.token",
        "com.vmware.vidm.usergroup",
        "com.vmware.vidm.crypto",
        "com.vmware.vidm.federation",
        "com.vmware.vidm.config",
        "com.vmware.vidm.calculators",
        "com.vmware.vidm.dirsynclib",
        "com.vmware.vidm.migration"
}, excludeFilters = {
        @ComponentScan.Filter(type= FilterType.ASSIGNABLE_TYPE, value=UserGroupOperations.class)
})
public class AccessControlServerConfig implements ApplicationListener<ContextRefreshedEvent>, SchedulingConfigurer {

    // getConverter qualifies its parameter with this name, so it receives the primary message
    // source defined below.
    public static final String ACS_MESSAGE_SOURCE_BEAN_NAME = "messageSource";

    private static final Logger log = LoggerFactory.getLogger(AccessControlServerConfig.class);

    // Passed to RuleFetcherProvider as its client config; being empty, no client settings are
    // supplied from here.
    public static final Optional<ClientConfig> DEFAULT_CLIENT_CONFIG = Optional.empty();

    @Autowired
    private Vertx vertx;

    // Number of AccessControlVerticle instances deployed on context refresh, one by default.
    @Value("${accesscontrol.vertx.instances:1}")
    private Integer instances;

    @Value("${accesscontrol.rule.fetcher.cache.size:100}")
    private Integer rulesFetcherCacheSize;

    // The default of 28800 seconds is eight hours; it is passed to LocalRulesCache together with
    // the size above.
    @Value("${accesscontrol.rules.effective.cache.timeToLiveInSeconds:28800}")
    private long rulesFetcherCacheTtlInSec;

    // Handed to RuleFetcherProvider separately from the rules cache TTL; the default of 300
    // seconds is five minutes.
    @Value("${accesscontrol.rules.resource.effective.cache.timeToLiveInSeconds:300}")
    private long resourceCacheTTLInSec;

    @Value("${accesscontrol.gateway.url:}")
    private String acsUrl;

    // Reused as the idle timeout of the routeComposerConfig client config.
    @Value("${accesscontrol.blocking.handler.timeout.seconds:20}")
    private int handlerExecutionTimeInSeconds;

    // Maximum pool size of the AuthHandlerClientConfig client.
    @Value("${accesscontrol.auth.handler.max.connections:10}")
    private int authHandlerMaxConnection;

    // Used as the idle timeout of the AuthHandlerClientConfig client.
    @Value("${accesscontrol.auth.handler.timeout.seconds:20}")
    private int authHandlerRequestTimeout;

    // Has no default, so the property must be set for this bean to be created; it is passed to
    // both telemetry implementations.
    @Value("${vidb.broker.instance.id}")
    private String instanceId;

    // Compared case-insensitively with DeploymentType names in getTelemetryService to choose the
    // telemetry implementation.
    @Value("${broker.executing.env:EMBEDDED}")
    String brokerEnv;

    // Read only on the APPLIANCE path, where it decides whether the SuperCollider service is
    // wrapped in RefreshableTelemetryService.
    @Value("${ceip.refresh.enabled:true}")
    private boolean ceipRefreshEnabled;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The factory is registered first so that the spring:-prefixed name below is resolved
        // through it, with the refreshed application context behind it.
        vertx.registerVerticleFactory(new SpringVerticleFactory(event.getApplicationContext()));
        // Deploys as many instances as the property asks for, one with the default; each
        // ContextRefreshedEvent this listener receives registers and deploys again.
        vertx.deployVerticle("spring:" + AccessControlVerticle.class.getName(), new DeploymentOptions().setInstances(instances));
    }

    // Registry handed to ruleDecisionEngine together with the rule fetcher provider.
    @Bean
    public ResourceInformationProviderRegistry ruleInformationProviderRegistry() {
        return new ResourceInformationProviderRegistry();
    }

    @Bean
    public RulesCache rulesCache() {
        // With the defaults, the cache is built with size 100 and a TTL of 28800 seconds.
        return new LocalRulesCache(rulesFetcherCacheSize, rulesFetcherCacheTtlInSec);
    }

    @Bean
    public RuleFetcherProvider ruleFetcherProvider(HttpClientProvider httpClientProvider,
                                                   RulesCache rulesCache,
                                                   @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
        // The cache and executor are wrapped with Optional.of, so both are always present; the
        // qualifier selects the businessOperationsExecutor bean among the executors.
        return new RuleFetcherProvider(httpClientProvider, DEFAULT_CLIENT_CONFIG, Optional.of(rulesCache), acsUrl, resourceCacheTTLInSec, Optional.of(executor));
    }

    @Bean
    public RuleDecisionEngine ruleDecisionEngine(RuleFetcherProvider ruleFetcherProvider, ResourceInformationProviderRegistry resourceInformationProviderRegistry) {
        return new RuleDecisionEngine(ruleFetcherProvider, resourceInformationProviderRegistry);
    }

    // Primary makes this the preferred MessageSource wherever one is injected by type without a
    // qualifier.
    @Primary
    @Bean(name = ACS_MESSAGE_SOURCE_BEAN_NAME)
    public static MessageSource getMessageSource() {
        ReloadableResourceBundleMessageSource messageResources = new ReloadableResourceBundleMessageSource();
        // Bundles are looked up under the MessageResources base name.
        messageResources.setBasenames("/MessageResources");
        messageResources.setDefaultEncoding(StandardCharsets.UTF_8.name());
        // With this on, even messages without arguments go through MessageFormat, so bundle texts
        // must follow its quoting rules.
        messageResources.setAlwaysUseMessageFormat(true);
        return messageResources;
    }

    @Bean
    public ClientConfig routeComposerConfig() {
        // With the default of 20, the client config gets an idle timeout of 20 seconds.
        return ClientConfig.newConfig().withIdleTimeoutSeconds(handlerExecutionTimeInSeconds);
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Calling the bean method inside this @Configuration class returns the scheduler bean
        // rather than a second instance.
        taskRegistrar.setTaskScheduler(threalPoolTaskScheduler());
    }

    @Bean
    public TaskScheduler threalPoolTaskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // At most three scheduled tasks run at the same time.
        taskScheduler.setPoolSize(3);
        taskScheduler.initialize();
        return taskScheduler;
    }

    @PostConstruct
    void validatePrimarySecurityProvider() {
        // Index 0 is the provider with the highest preference in the JVM's list.
        Provider primarySecurityProvider =  Security.getProviders()[0];

        log.info("Security Provider name:{} and version:{}", primarySecurityProvider.getName(), primarySecurityProvider.getVersionStr());
        log.info("Fips Mode:{}",CryptoServicesRegistrar.isInApprovedOnlyMode());
        log.info("Java Version is:{}", JavaVersion.getJavaVersion());
        log.info("Security file name: {}" ,Security.getProperty("security.filename"));

        // Outside approved-only mode the provider is not checked, so startup goes on with any
        // provider first.
        if (!CryptoServicesRegistrar.isInApprovedOnlyMode()){
            // We can't validate anything here .
            return ;
        }

        // Only the exact name BCFIPS passes; for example, with approved-only mode on and another
        // provider at index 0, the exception below stops this bean and so startup.
        if ("BCFIPS".equals(primarySecurityProvider.getName())){
            return;
        }else{
            throw new IllegalStateException("BCFIPS provider is not the configured primary security provider.");
        }
    }

    @Bean(name = "exceptionConverter")
    public ExceptionConverter getConverter(@Qualifier(value = ACS_MESSAGE_SOURCE_BEAN_NAME) MessageSource messageSource) {
        // The converter is built on the message source selected by name, so it reads the same
        // bundles.
        return new FormattableExceptionConverter(messageSource);
    }

    // Named so consumers can qualify it; it is separate from routeComposerConfig, which is the
    // other ClientConfig bean here.
    @Bean(name = "AuthHandlerClientConfig")
    public ClientConfig getAuthHandlerClientConfig() {
        log.info("Http client config for Auth handler: authHandlerMaxConnection {}, authHandlerRequestTimeout in seconds {}", authHandlerMaxConnection, authHandlerRequestTimeout);
        // SSL on, with defaults of 10 pooled connections and a 20-second idle timeout.
        return ClientConfig.newConfig()
                .setSsl(true)
                .withMaxPoolSize(authHandlerMaxConnection)
                .withIdleTimeoutSeconds(authHandlerRequestTimeout);
    }

    // Primary makes this instance win wherever more than one bean of its type could be injected.
    @Bean
    @Primary
    public UgsUserGroupDirectoryDomainOperations getUserGroupDirectoryDomainOperationsUgs(BrokerDirectoryService brokerDirectoryService,
                                                                                          LdapDirectoryConfigService ldapDirectoryConfigService) {
        return new UgsUserGroupDirectoryDomainOperations(brokerDirectoryService, ldapDirectoryConfigService);
    }

    // Lazy defers creation, and with it the resolution of ceip.consent and sc.url, until the
    // service is first requested.
    @Bean
    @Lazy
    public TelemetryService getTelemetryService(AnalyticsConfigurationProperties analyticsConfigurationProperties,
                                                SuperColliderConfigurationProperties superColliderConfigurationProperties,
                                                HttpClientProvider httpClientProvider, @Value("${ceip.consent}") boolean ceipConsent,
                                                @Value("${sc.url}") String superColliderBaseUrl,
                                                CeipConsentConfiguration ceipConsentConfiguration) {
        // EMBEDDED uses the analytics properties and instance id; the consent flag, the
        // SuperCollider URL and the SuperCollider properties are not used on this path.
        if (DeploymentType.EMBEDDED.name().equalsIgnoreCase(brokerEnv)) {
            return new AnalyticsTelemetryServiceImpl(analyticsConfigurationProperties.getHost(), analyticsConfigurationProperties.getIngestApi(),
                    analyticsConfigurationProperties.getCeipApi(), analyticsConfigurationProperties.getCollectorId(), instanceId, httpClientProvider);
        } else if (DeploymentType.APPLIANCE.name().equalsIgnoreCase(brokerEnv)) {
            // Create base SuperColliderTelemetryServiceImpl
            SuperColliderTelemetryServiceImpl baseService = new SuperColliderTelemetryServiceImpl(superColliderBaseUrl,
                    superColliderConfigurationProperties.getIngestApi(), ceipConsent, superColliderConfigurationProperties.getCollectorId(),
                    instanceId, httpClientProvider, Optional.of(ClientConfig.newConfig()
                    .withRetryConfig(new ClientConfig.RetryConfig()
                            .withMaxRetries(superColliderConfigurationProperties.getMaxRetries()))));

            // Conditional injection based on the CEIP refresh flag
            if (ceipRefreshEnabled) {
                log.info("✅ VIDB 9.1 mode: Dynamic CEIP refresh enabled - using RefreshableTelemetryService");
                // The wrapper gets the base service and the consent configuration.
                return new RefreshableTelemetryService(baseService, ceipConsentConfiguration);
            } else {
                log.info("📋 VIDB 9.0 mode: Dynamic CEIP refresh disabled - using SuperColliderTelemetryServiceImpl directly");
                return baseService;
            }
        }
        // Reached when brokerEnv matches neither EMBEDDED nor APPLIANCE.
        return new NoOpTelemetryService();
    }

}
