/*
 * Turns each @EnableCalculators config entry into a set of Spring beans for one calculator type.
 * For every entry the registrar registers one CalculatorBootstrapConfiguration bean, named after
 * the type and built from the entry's strings and its factory class's bean definition. It then
 * registers ten singleton beans whose factory is that configuration bean and whose factory method
 * is one of its getters. The configuration bean gets shared infrastructure autowired and builds
 * the whole object graph in its @PostConstruct method. It starts three of those objects on context
 * refresh and stops them on context close. Each exposed bean is therefore the same instance the
 * configuration built and wired together.
 */
package com.vmware.vidm.calculators.runtime.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.vmware.vidm.calculators.CalculatorFactory;
import com.vmware.vidm.calculators.CalculatorInstance;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.management.metrics.DelayedCalculationJobService;
import com.vmware.vidm.calculators.management.metrics.LongRunningCalculationJobService;
import com.vmware.vidm.calculators.management.service.CalculatorJobManagementImpl;
import com.vmware.vidm.calculators.runtime.CachedCalculatorConfiguration;
import com.vmware.vidm.calculators.runtime.CalculationExecutorService;
import com.vmware.vidm.calculators.runtime.CalculationJobProducer;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorConfigurationService;
import com.vmware.vidm.calculators.runtime.CalculatorMessagingService;
import com.vmware.vidm.calculators.runtime.JobCleanUpVetter;
import com.vmware.vidm.calculators.runtime.rds.CalculationJobServiceImpl;
import com.vmware.vidm.calculators.runtime.rds.CalculatorConfigurationServiceImpl;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobRepository;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculatorConfigurationRepository;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import jakarta.annotation.PostConstruct;

import java.time.Clock;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

@Slf4j
public class CalculatorBootstrapImportBeanRegistar implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // The attributes are null when the importing class does not carry @EnableCalculators, and
        // that case is turned into an immediate startup failure.
        AnnotationAttributes attributes = Optional.ofNullable(metadata.getAnnotationAttributes(EnableCalculators.class.getName()))
                .map(AnnotationAttributes::new)
                .orElseThrow(() -> new IllegalStateException("Passed in metadata does not have any annotationAttributes"));

        // Nested Config annotations come back as an array of attribute maps; an empty array is
        // rejected because no calculator would be configured.
        AnnotationAttributes[] configs = attributes.getAnnotationArray("value");
        if (configs.length == 0) {
            throw new IllegalStateException("@EnableCalculators does not have any configs");
        }

        for (AnnotationAttributes config : configs) {
            String type = config.getString("type");
            Class<?> factory = config.getClass("factory");
            log.info("Configuring calculator : {} -> {}", type, factory);

            // Bean names derive from the type, so for type "billing" the configuration bean is
            // "calculator-bootstrap-config-billing" and the getter beans are
            // "calculatorType@billing", "calculationJobService@billing" and so on, which lets
            // several types coexist in one context.
            String factoryBeanName = "calculator-bootstrap-config-" + type;
            registry.registerBeanDefinition(factoryBeanName, defineCalculatorBootstrapConfigurationBean(registry, config, type, factory));

            // TODO : separate field config vs wiring config
            // Across all - We may be able to reduce number of beans in this
            registerCalculatorBean(registry, CalculatorType.class, factoryBeanName, "calculatorType", type);
            // Each name passed in these calls must match a public no-argument method on
            // CalculatorBootstrapConfiguration, since Spring invokes that method by name on the
            // configuration bean to obtain the instance.
            registerCalculatorBean(registry, CalculatorConfigurationService.class, factoryBeanName, "calculatorConfigurationService", type);
            registerCalculatorBean(registry, CachedCalculatorConfiguration.class, factoryBeanName, "cachedCalculatorConfiguration", type);
            registerCalculatorBean(registry, CalculationJobService.class, factoryBeanName, "calculationJobService", type);
            registerCalculatorBean(registry, CalculatorMessagingService.class, factoryBeanName, "calculatorMessagingService", type);
            registerCalculatorBean(registry, CalculationExecutorService.class, factoryBeanName, "calculationExecutorService", type);
            registerCalculatorBean(registry, CalculationJobProducer.class, factoryBeanName, "calculationJobProducer", type);
            registerCalculatorBean(registry, CalculatorJobManagementImpl.class, factoryBeanName, "calculatorJobManagement", type);
            registerCalculatorBean(registry, LongRunningCalculationJobService.class, factoryBeanName, "longRunningCalculationJobService", type);
            registerCalculatorBean(registry, DelayedCalculationJobService.class, factoryBeanName, "delayedCalculationJobService", type);
        }
    }

    /**
     * Registers an eager singleton named factoryMethod@type, obtained by invoking factoryMethod on
     * the bean named factoryBeanName.
     */
    private void registerCalculatorBean(BeanDefinitionRegistry registry, Class<?> beanClass, String factoryBeanName,
                                        String factoryMethod, String type) {
        GenericBeanDefinition definition = new GenericBeanDefinition();
        definition.setBeanClass(beanClass);
        definition.setScope(BeanDefinition.SCOPE_SINGLETON);
        // Non-lazy, so each of these beans is created during context startup, after the
        // configuration bean's @PostConstruct has built the object it returns.
        definition.setLazyInit(false);
        definition.setFactoryBeanName(factoryBeanName);
        definition.setFactoryMethodName(factoryMethod);

        registry.registerBeanDefinition(factoryMethod + "@" + type, definition);
    }

    /**
     * Defines the per-type configuration bean; its six constructor arguments are generic, so
     * Spring matches them to the constructor by type, taking the five Strings in the order added
     * and the factory definition for the CalculatorFactory parameter.
     */
    private GenericBeanDefinition defineCalculatorBootstrapConfigurationBean(BeanDefinitionRegistry registry,
                                                                             final AnnotationAttributes config, final String type,
                                                                             final Class<?> factory) {
        GenericBeanDefinition calculatorBootstrapConfigurationBean = new GenericBeanDefinition();
        calculatorBootstrapConfigurationBean.setBeanClass(CalculatorBootstrapConfiguration.class);

        ConstructorArgumentValues arguments = new ConstructorArgumentValues();
        arguments.addGenericArgumentValue(type);
        // Blank values are allowed here; the constructor replaces a blank lock or topic name with
        // one derived from the type.
        arguments.addGenericArgumentValue(config.getString("lock"));
        arguments.addGenericArgumentValue(config.getString("startTopic"));
        arguments.addGenericArgumentValue(config.getString("abortTopic"));
        arguments.addGenericArgumentValue(config.getString("dataChangeNotificationTopic"));
        // Fails registration with NoSuchBeanDefinitionException if no definition for the factory
        // class is in the registry at this point.
        arguments.addGenericArgumentValue(findDefinition(registry, factory));
        arguments.addArgumentValues(arguments);
        calculatorBootstrapConfigurationBean.setConstructorArgumentValues(arguments);
        return calculatorBootstrapConfigurationBean;
    }

    /**
     * Scans every registered definition and returns the first whose declared bean class name
     * equals the given class name exactly; a definition declared under another class name, or with
     * none, is not matched, and Guava's Objects.equal compares a null class name without throwing.
     */
    private BeanDefinition findDefinition(BeanDefinitionRegistry registry, Class<?> type) {
        return Stream.of(registry.getBeanDefinitionNames())
                .map(registry::getBeanDefinition)
                .filter(def -> Objects.equal(def.getBeanClassName(), type.getName()))
                .findFirst()
                .orElseThrow(() -> new NoSuchBeanDefinitionException(type));
    }

    /**
     * Holds the bean wiring of all the individual beans.
     * Consuming clients should autowire the explicit beans and not the configuration.
     */
    public static class CalculatorBootstrapConfiguration implements ApplicationListener<ApplicationEvent> {
        /**
         * Passed in init as the delay of the DelayedExecutor given to
         * CachedCalculatorConfiguration; the field initializer matches the placeholder default of
         * 30000 ms.
         */
        @Value("${calc-lib.configuration.refresh.interval.millis:30000}")
        private int configRefreshIntervalMillis = 30 * 1000;

        /**
         * When true, init requires a MetricsPublisher and builds the two metrics job services;
         * when false those stay null.
         */
        @Value("${calc-lib.enable.metrics:false}")
        private boolean enableCalculatorMetrics;

        /**
         * Only suppresses the init calls on context refresh; the objects are still built in init
         * and still receive destroy on close.
         */
        @Value("${calc-lib.calculators.disable:false}")
        private boolean calculatorsDisabled;

        /**
         * Passed, together with the retry interval below, to CalculatorJobManagementImpl.
         */
        @Value("${calc-lib.calculators.suspension.check.max.retries:40}")
        private int suspensionCheckMaxRetries;

        @Value("${calc-lib.calculators.suspension.check.retry.interval.millis:250}")
        private long suspensionCheckRetryIntervalInMillis;


        @Autowired
        private Clock clock;
        @Autowired
        private CalculatorInstance instance;
        @Autowired
        private DistributedLockService distributedLockService;
        @Autowired
        private MessagingProvider messagingProvider;
        @Autowired
        private CalculatorConfigurationRepository calculatorConfigurationRepository;
        @Autowired
        private CalculationJobRepository calculationJobRepository;
        /**
         * Both executors are selected by name, matching the constants in
         * GlobalCalculatorConfiguration; repository-facing objects get the database executor and
         * the rest get the business executor.
         */
        @Autowired
        @Qualifier("calculator-lib-database-executor")
        private ContextPassingExecutor databaseExecutor;
        @Autowired
        @Qualifier("calculator-lib-business-executor")
        private ContextPassingExecutor businessexecutor;
        /**
         * Optional; init rejects a missing publisher only when metrics are enabled.
         */
        @Autowired(required = false)
        private MetricsPublisher metricsPublisher;
        @Autowired
        private LocalContainerEntityManagerFactoryBean localContainerEntityManagerFactoryBean;

        /**
         * Built by init and handed out by the getters below; all are null until init has run.
         */
        private CalculatorConfigurationService calculatorConfigurationService;
        private CachedCalculatorConfiguration cachedCalculatorConfiguration;
        private CalculationJobService calculationJobService;
        private CalculatorMessagingService calculatorMessagingService;
        private CalculationExecutorService calculationExecutorService;
        private CalculationJobProducer calculationJobProducer;
        private JobCleanUpVetter jobCleanUpVetter;
        private CalculatorJobManagementImpl calculatorJobManagementImpl;
        private LongRunningCalculationJobService longRunningCalculationJobService;
        private DelayedCalculationJobService delayedCalculationJobService;

        /**
         * Fixed at construction from the annotation values, before any field injection happens.
         */
        private final CalculatorType type;
        private final CalculatorFactory factory;
        private final String lockName;
        private final String startTopicName;
        private final String abortTopicName;
        private final String dataChangeNotificationTopicName;

        public CalculatorBootstrapConfiguration(final String type, final String lockName, final String startTopicName,
                                                final String abortTopicName, final String dataChangeNotificationTopicName,
                                                final CalculatorFactory factory) {
            // type must be assigned before the getOrResolve calls, because those read type to fill
            // the patterns.
            this.type = new CalculatorType(type);
            this.lockName = getOrResolve(lockName, GlobalCalculatorConfiguration.LOCK_NAME_PATTERN);
            this.startTopicName = getOrResolve(startTopicName, GlobalCalculatorConfiguration.START_TOPIC_PATTERN);
            this.abortTopicName = getOrResolve(abortTopicName, GlobalCalculatorConfiguration.ABORT_TOPIC_PATTERN);
            this.dataChangeNotificationTopicName = getOrResolve(dataChangeNotificationTopicName, GlobalCalculatorConfiguration.DATA_CHANGE_NOTIFICATION_TOPIC_PATTERN);

            this.factory = factory;
        }

        /**
         * Returns value unless it is null, empty or whitespace, in which case the pattern is
         * formatted with the type value; for type "billing" and an empty startTopic this yields
         * "calc-lib-start-billing".
         */
        private String getOrResolve(String value, String pattern) {
            return Optional.ofNullable(value)
                    .filter(StringUtils::isNotBlank)
                    .orElseGet(() -> String.format(pattern, type.getValue()));
        }

        /**
         * Receives every application event but acts only on exactly ContextRefreshedEvent and
         * ContextClosedEvent; the class comparison is exact, so subclasses of either are ignored.
         */
        @Override
        public void onApplicationEvent(ApplicationEvent event) {
            if (event.getClass().equals(ContextRefreshedEvent.class)) {
                if (calculatorsDisabled) {
                    log.info("Not initializing calculator {} since all calculators are disabled", type);
                } else {
                    log.info("Calculator is initialized : {}", type);
                    // Starts the configuration cache first, then the producer, then the executor
                    // service.
                    cachedCalculatorConfiguration.init();
                    calculationJobProducer.init();
                    calculationExecutorService.init();
                }
            }
            if (event.getClass().equals(ContextClosedEvent.class)) {
                log.info("Calculator is destroyed : {}", type);
                // Runs even when calculators are disabled, since init always builds these objects.
                cachedCalculatorConfiguration.destroy();
                calculationJobProducer.destroy();
                calculationExecutorService.destroy();
            }
        }

        /**
         * Builds the object graph after injection; each constructor receives objects created on
         * earlier lines, so reordering these statements would hand null references to later
         * constructors.
         */
        @PostConstruct
        public void init() {

            // Fails startup here rather than pass a null publisher to the metrics services below.
            if (enableCalculatorMetrics && metricsPublisher == null) {
                log.debug("Ensure metricsPublisher is configured when enableCalculatorMetrics is set to true");
                throw new IllegalArgumentException("Ensure metricsPublisher is configured when enableCalculatorMetrics " +
                        "is set to true");
            }

            calculatorConfigurationService = new CalculatorConfigurationServiceImpl(type, databaseExecutor, calculatorConfigurationRepository);
            cachedCalculatorConfiguration = new CachedCalculatorConfiguration(calculatorConfigurationService,
                    new DelayedExecutor(configRefreshIntervalMillis, TimeUnit.MILLISECONDS, businessexecutor));
            calculationJobService = new CalculationJobServiceImpl(type, instance, clock, cachedCalculatorConfiguration,
                    calculationJobRepository, databaseExecutor);
            calculatorMessagingService = new CalculatorMessagingService(type, clock, businessexecutor, messagingProvider,
                    startTopicName, abortTopicName, dataChangeNotificationTopicName);
            calculationExecutorService = new CalculationExecutorService(type, instance, clock, businessexecutor,
                    calculationJobService, cachedCalculatorConfiguration, calculatorMessagingService, factory);
            jobCleanUpVetter = new JobCleanUpVetter(type, calculationJobRepository, databaseExecutor);
            // The lock keeper is requested under lockName for this instance's name, and receives a
            // method reference so the producer frequency is read from the cached configuration
            // rather than fixed at construction.
            calculationJobProducer = new CalculationJobProducer(type, instance, clock, calculatorMessagingService,
                    distributedLockService.getLockKeeper(lockName, instance.getName(), cachedCalculatorConfiguration::getProducerFrequency),
                    calculationJobService, cachedCalculatorConfiguration, businessexecutor,
                    Collections.singletonList(jobCleanUpVetter), calculationExecutorService);
            calculatorJobManagementImpl = new CalculatorJobManagementImpl(type, calculationJobProducer, calculationJobRepository,
                    databaseExecutor, suspensionCheckMaxRetries, suspensionCheckRetryIntervalInMillis);
            // Without metrics these two fields remain null, so their getter beans resolve to null.
            if (enableCalculatorMetrics) {
                longRunningCalculationJobService = new LongRunningCalculationJobService(type,
                        distributedLockService, calculationJobRepository, metricsPublisher,
                        calculatorConfigurationService, databaseExecutor);
                delayedCalculationJobService = new DelayedCalculationJobService(type, distributedLockService,
                        calculationJobRepository, metricsPublisher, calculatorConfigurationService,
                        databaseExecutor, localContainerEntityManagerFactoryBean);
            }
            log.info("Calculator is configured : {}", type);
        }

        /**
         * These getters are the factory methods named in the registrar's registerCalculatorBean
         * calls; renaming one requires changing the matching string there.
         */
        public CalculatorType calculatorType() {
            return type;
        }

        public CalculatorConfigurationService calculatorConfigurationService() {
            return calculatorConfigurationService;
        }

        public CachedCalculatorConfiguration cachedCalculatorConfiguration() {
            return cachedCalculatorConfiguration;
        }

        public CalculationJobService calculationJobService() {
            return calculationJobService;
        }

        public CalculatorMessagingService calculatorMessagingService() {
            return calculatorMessagingService;
        }

        public CalculationExecutorService calculationExecutorService() {
            return calculationExecutorService;
        }

        public CalculationJobProducer calculationJobProducer() {
            return calculationJobProducer;
        }

        /**
         * The bean is named "calculatorJobManagement@type" after this method, not after the field.
         */
        public CalculatorJobManagementImpl calculatorJobManagement() {
            return calculatorJobManagementImpl;
        }

        public LongRunningCalculationJobService longRunningCalculationJobService() {
            return longRunningCalculationJobService;
        }

        public DelayedCalculationJobService delayedCalculationJobService() {
            return delayedCalculationJobService;
        }

        /**
         * Lets tests switch metrics on or off without property injection, before calling init.
         */
        @VisibleForTesting
        void setEnableCalculatorMetrics(boolean enableCalculatorMetrics) {
            this.enableCalculatorMetrics = enableCalculatorMetrics;
        }
    }

}
