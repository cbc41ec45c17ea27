/*
 * Registers the rate-limit and concurrency-throttle enforcers when a ResiliencyConfigProvider bean
 * exists. Each enforcer receives the API namespace, the provider and the list from a named
 * use-case supplier. That supplier defaults to an empty list unless the application defines a bean
 * with the same name. A RedisConfiguration bean decides the constructor: with one, the enforcers
 * also receive the Redis settings, and without one they are built without them. An enforcer bean
 * defined by the application replaces the one declared here.
 */
package com.vmware.vidm.common.resiliency.autoconfigure;

import static com.vmware.vidm.common.resiliency.autoconfigure.ResiliencyConstants.API_NAMESPACE;
import static com.vmware.vidm.common.resiliency.autoconfigure.ResiliencyConstants.CONCURRENCY_THROTTLED_USE_CASE_SUPPLIER_BEAN_NAME;
import static com.vmware.vidm.common.resiliency.autoconfigure.ResiliencyConstants.RATE_LIMITED_USE_CASE_SUPPLIER_BEAN_NAME;

import com.vmware.vidm.common.resiliency.UseCaseDefinition;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;
import com.vmware.vidm.common.resiliency.config.provider.ResiliencyConfigProvider;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimitEnforcer;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottleEnforcer;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Autoconfiguration for rate limiters and throttlers.
 * Relies on presence of the {@link ResiliencyConfigProvider} for configuring concurrency throttling and rate limiting
 * beans.
 * Optionally looks for overrides in the Spring bean factory for injection of use cases to be rate limited or
 * concurrency throttled:
 * - use case beans by qualified name {@link ResiliencyConstants#RATE_LIMITED_USE_CASE_SUPPLIER_BEAN_NAME}
 *                                  {@link ResiliencyConstants#CONCURRENCY_THROTTLED_USE_CASE_SUPPLIER_BEAN_NAME}.
 */
@AutoConfiguration
@ConditionalOnBean(ResiliencyConfigProvider.class)
public class ResiliencyAutoConfiguration {

    /**
     * This bean backs off when a bean named rateLimitedUseCaseSupplier already exists, so an
     * application supplies its own rate-limited use cases just by registering a bean with that
     * name.
     */
    @Bean
    @Qualifier(RATE_LIMITED_USE_CASE_SUPPLIER_BEAN_NAME)
    @ConditionalOnMissingBean(name = RATE_LIMITED_USE_CASE_SUPPLIER_BEAN_NAME)
    public Supplier<List<UseCaseDefinition>> rateLimitedUseCaseSupplier() {
        // With this default, the rate-limit enforcer starts with no use cases.
        return Collections::emptyList;
    }

    /**
     * This is the same override pattern for throttling: a bean named
     * concurrencyThrottledUseCaseSupplier takes the place of this empty default.
     */
    @Bean
    @Qualifier(CONCURRENCY_THROTTLED_USE_CASE_SUPPLIER_BEAN_NAME)
    @ConditionalOnMissingBean(name = CONCURRENCY_THROTTLED_USE_CASE_SUPPLIER_BEAN_NAME)
    public Supplier<List<UseCaseDefinition>> concurrencyThrottledUseCaseSupplier() {
        return Collections::emptyList;
    }

    /**
     * This configuration applies only when a RedisConfiguration bean exists. The configuration
     * below has the opposite condition, so only one of the two contributes enforcer beans.
     */
    @Configuration
    @ConditionalOnBean(RedisConfiguration.class)
    public class ResiliencyConfigurationWithRedis {

        @Bean
        @ConditionalOnMissingBean(RateLimitEnforcer.class)
        RateLimitEnforcer rateLimitEnforcer(ResiliencyConfigProvider resiliencyConfigProvider,
                                             @Qualifier(RATE_LIMITED_USE_CASE_SUPPLIER_BEAN_NAME)
                                             Supplier<List<UseCaseDefinition>> rateLimitedUseCaseSupplier,
                                             RedisConfiguration redisConfiguration) {
            // The supplier is called only once, when this bean is created, and the enforcer
            // receives the list it returned at that moment.
            return new RateLimitEnforcer(API_NAMESPACE,
                    resiliencyConfigProvider,
                    rateLimitedUseCaseSupplier.get(),
                    redisConfiguration);
        }

        @Bean
        @ConditionalOnMissingBean(ConcurrencyThrottleEnforcer.class)
        ConcurrencyThrottleEnforcer concurrencyThrottleEnforcer(ResiliencyConfigProvider resiliencyConfigProvider,
                              @Qualifier(CONCURRENCY_THROTTLED_USE_CASE_SUPPLIER_BEAN_NAME)
                              Supplier<List<UseCaseDefinition>> concurrencyThrottledUseCaseSupplier,
                              RedisConfiguration redisConfiguration) {
            // This works like the rate-limit bean above: the throttled use-case list is taken once
            // from the supplier, and the Redis settings are passed along.
            return new ConcurrencyThrottleEnforcer(API_NAMESPACE,
                    resiliencyConfigProvider,
                    concurrencyThrottledUseCaseSupplier.get(),
                    redisConfiguration);
        }
    }

    /**
     * This configuration is used when no RedisConfiguration bean is present, so the enforcers are
     * built with the constructors that take no Redis settings.
     */
    @Configuration
    @ConditionalOnMissingBean(RedisConfiguration.class)
    public class ResiliencyConfigurationWithoutRedis {

        @Bean
        @ConditionalOnMissingBean(RateLimitEnforcer.class)
        RateLimitEnforcer rateLimitEnforcer(ResiliencyConfigProvider resiliencyConfigProvider,
                                             @Qualifier(RATE_LIMITED_USE_CASE_SUPPLIER_BEAN_NAME)
                                             Supplier<List<UseCaseDefinition>> rateLimitedUseCaseSupplier) {
            // The enforcer gets the same namespace, provider and use-case list as in the Redis
            // case, minus the Redis configuration.
            return new RateLimitEnforcer(API_NAMESPACE,
                    resiliencyConfigProvider,
                    rateLimitedUseCaseSupplier.get());
        }

        @Bean
        @ConditionalOnMissingBean(ConcurrencyThrottleEnforcer.class)
        ConcurrencyThrottleEnforcer concurrencyThrottleEnforcer(ResiliencyConfigProvider resiliencyConfigProvider,
                              @Qualifier(CONCURRENCY_THROTTLED_USE_CASE_SUPPLIER_BEAN_NAME)
                              Supplier<List<UseCaseDefinition>> concurrencyThrottledUseCaseSupplier) {
            // The supplier is again called once, at bean creation, with no Redis settings passed.
            return new ConcurrencyThrottleEnforcer(API_NAMESPACE,
                    resiliencyConfigProvider,
                    concurrencyThrottledUseCaseSupplier.get());
        }
    }
}
