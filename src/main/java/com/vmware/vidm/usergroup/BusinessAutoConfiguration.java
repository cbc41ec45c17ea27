/*
 * Builds the shared Spring beans for the usergroup code. It provides a JSON mapper that tolerates
 * extra fields, an access-control rule engine over a provider registry, an optional Redis
 * configuration, a Bean Validation validator, a reminders config provider, a telemetry service and
 * a fixed thread pool for parallel sync. Property values are injected into the fields first and
 * then read by the bean methods. brokerEnv alone decides which telemetry implementation is built,
 * and the Redis bean exists only when a host is configured.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.telemetry.CeipConsentConfiguration;
import com.vmware.vidm.accesscontrol.telemetry.RefreshableTelemetryService;
import com.vmware.vidm.common.accesscontrol.decision.RuleDecisionEngine;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcherProvider;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.reminders.provider.RemindersConfigProvider;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;
import com.vmware.vidm.telemetry.AnalyticsTelemetryServiceImpl;
import com.vmware.vidm.telemetry.NoOpTelemetryService;
import com.vmware.vidm.telemetry.SuperColliderTelemetryServiceImpl;
import com.vmware.vidm.telemetry.TelemetryService;
import com.vmware.vidm.usergroup.configs.AnalyticsServiceTelemetryProperties;
import com.vmware.vidm.usergroup.configs.SuperColliderServiceTelemetryProperties;

import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The explicit bean name replaces Spring's default name for this class, which would be the
 * decapitalised class name businessAutoConfiguration.
 */
@Configuration("businessAutoConfigurationUsergroup")
@EnableConfigurationProperties(AnalyticsServiceTelemetryProperties.class)
public class BusinessAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(BusinessAutoConfiguration.class);

    /**
     * brokerEnv is compared with these two values using case-sensitive equals, so "embedded" in
     * lower case matches neither and falls through to the no-op telemetry service.
     */
    private static final String EMBEDDED_DEPLOYMENT_TYPE = "EMBEDDED";
    private static final String APPLIANCE_DEPLOYMENT_TYPE = "APPLIANCE";

    @Value("${usergroup.audit.disabled:false}")
    private boolean isAuditDisabled;

    /**
     * Defaults to the empty string, and the condition on redisConfiguration then keeps the Redis
     * bean from being created at all.
     */
    @Value("${usergroup.redis.host:}")
    private String redisHost;

    @Value("${usergroup.redis.port:6379}")
    private int redisPort;

    @Value("${usergroup.redis.enable.ssl:true}")
    private boolean useSsl;

    /**
     * With no property set, the default EMBEDDED selects AnalyticsTelemetryServiceImpl in
     * telemetryService.
     */
    @Value("${broker.executing.env:EMBEDDED}")
    private String brokerEnv;

    /**
     * Has no default, so the property must be defined for this configuration to start; it is
     * passed to both telemetry implementations as the instance id.
     */
    @Value("${vidb.broker.instance.id}")
    private String vidbInstanceId;

    /**
     * Read only by executorServiceForParallelSync; the default of 1 makes parallel sync pushes run
     * one at a time.
     */
    @Value("${usergroup.sync.push.threads.count:1}")
    private int syncPushFixedThreadsCount;

    @Bean
    public ObjectMapper objectMapper() {
        // With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields that have no matching Java property are
        // skipped instead of making deserialization throw.
        return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    @Bean
    @Primary
    public ResourceInformationProviderRegistry getResourceInformationProviderRegistry() {
        return new ResourceInformationProviderRegistry();
    }

    @Bean
    public RuleDecisionEngine getRuleDecisionEngine(HttpClientProvider httpClientProvider,
                                                    ResourceInformationProviderRegistry registry) {
        // The rule fetcher reuses the shared HttpClientProvider, so rule retrieval goes through
        // the same HTTP client setup as the rest of the service.
        return new RuleDecisionEngine(new RuleFetcherProvider(httpClientProvider), registry);
    }

    @Bean
    @ConditionalOnExpression("!T(org.springframework.util.StringUtils).isEmpty('${usergroup.redis.host:}')")
    public RedisConfiguration redisConfiguration() {
        log.info("Initializing redis configuration with host {} and port {} and ssl {}", redisHost, redisPort,
                useSsl);
        return new RedisConfiguration(redisHost, redisPort, useSsl);
    }

    @Bean
    public Validator getInputValidator() {

        // try-with-resources closes the factory as the method returns, and only the Validator
        // obtained from it becomes the bean.
        try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
            return factory.getValidator();
        }
    }

    /**
     * The bean is created when reminders.global.disable is "false" or absent, and only if no other
     * RemindersConfigProvider bean is already defined. The Durations use ISO-8601, so PT4H means a
     * scan every 4 hours and P30D means 30 days of retention after the due date.
     */
    @Bean
    @Qualifier("remindersConfigProvider")
    @ConditionalOnProperty(name = "reminders.global.disable", havingValue = "false", matchIfMissing = true)
    @ConditionalOnMissingBean
    public RemindersConfigProvider remindersConfigProvider(
        @Value("${usergroup.reminders.scan.frequency:PT4H}")
        Duration remindersScanFrequency,
        @Value("${usergroup.reminders.retention.after.due.date:P30D}")
        Duration recordTtl,
        @Value("${usergroup.reminders.page.limit:10}")
        int pageLimit,
        @Value("${sync.client.notifications.disabled:true}")
        boolean syncClientReminderTaskDisabled) {
        // The last argument defaults to true through sync.client.notifications.disabled, so the
        // sync client reminder task is off unless that property is set to false.
        return new UsergroupRemindersConfigProvider(remindersScanFrequency, recordTtl, pageLimit,
            syncClientReminderTaskDisabled);
    }

    // Dynamically creates and exposes a TelemetryService bean based on the specified deployment type and configuration parameters
    @Bean
    public TelemetryService telemetryService(@Autowired HttpClientProvider httpClientProvider,
                                             @Autowired AnalyticsServiceTelemetryProperties analyticsServiceTelemetryProperties,
                                             @Autowired SuperColliderServiceTelemetryProperties superColliderServiceTelemetryProperties,
                                             @Autowired CeipConsentConfiguration ceipConsentConfiguration,
                                             @Value("${ceip.consent}") boolean ceipConsent,
                                             @Value("${sc.url}") String superColliderBaseUrl,
                                             @Value("${ceip.refresh.enabled:true}") boolean ceipRefreshEnabled) {
        // ceip.consent and sc.url have no defaults, so they must be defined even when this branch
        // is taken and neither value is used.
        if (EMBEDDED_DEPLOYMENT_TYPE.equals(brokerEnv)) {
            return new AnalyticsTelemetryServiceImpl(analyticsServiceTelemetryProperties.getHost(),
                    analyticsServiceTelemetryProperties.getIngestApi(),
                    analyticsServiceTelemetryProperties.getCeipApi(),
                    analyticsServiceTelemetryProperties.getCollectorId(), vidbInstanceId, httpClientProvider);
        } else if (APPLIANCE_DEPLOYMENT_TYPE.equals(brokerEnv)) {
            // Create base SuperColliderTelemetryServiceImpl
            SuperColliderTelemetryServiceImpl baseService = new SuperColliderTelemetryServiceImpl(
                    superColliderBaseUrl, superColliderServiceTelemetryProperties.getIngestApi(),
                    ceipConsent,
                    superColliderServiceTelemetryProperties.getCollectorId(), vidbInstanceId, httpClientProvider,
                    Optional.of(ClientConfig.newConfig().withRetryConfig(
                            new ClientConfig.RetryConfig().withMaxRetries(
                                    superColliderServiceTelemetryProperties.getMaxRetries()))));

            // Conditionally wrap with RefreshableTelemetryService based on flag
            if (ceipRefreshEnabled) {
                // The refreshable wrapper is the default path because ceip.refresh.enabled
                // defaults to true.
                log.info("✅ VIDB 9.1 mode: Dynamic CEIP refresh enabled - using RefreshableTelemetryService");
                // The base service is wrapped together with the CeipConsentConfiguration bean
                // instead of being returned directly.
                return new RefreshableTelemetryService(baseService, ceipConsentConfiguration);
            } else {
                log.info("📋 VIDB 9.0 mode: Dynamic CEIP refresh disabled - using SuperColliderTelemetryServiceImpl directly");
                // Returned unwrapped, so the consent flag it was built with is the ceip.consent
                // value read once when the bean was created.
                return baseService;
            }
        }
        // Reached for any brokerEnv other than exactly EMBEDDED or APPLIANCE, for example CLOUD.
        return new NoOpTelemetryService();
    }

    /**
     * The explicit name lets injection points select this pool by qualifier when other
     * ExecutorService beans exist.
     */
    @Bean(name = "executorServiceForParallelSync")
    public ExecutorService executorServiceForParallelSync() {
        log.info("Creating ExecutorService for parallel push users and groups to database with threadCount = {}",
                syncPushFixedThreadsCount);
        // A thread count of zero or less makes newFixedThreadPool throw IllegalArgumentException,
        // which fails creation of this bean.
        return Executors.newFixedThreadPool(syncPushFixedThreadsCount);
    }
}
