/*
 * Turns each usecase/handler pair listed on @EnableReminders into Spring bean definitions while
 * the annotated class is imported. For every pair it registers a RemindersBootstrapConfig bean
 * that holds the usecase and handler class. It also registers a ReminderPublisherTask bean whose
 * factory is that config bean's getReminderPublisherTask method. The config bean checks its
 * dependencies and builds the task in its @PostConstruct method, which runs before Spring calls
 * the factory method. When reminders.global.disable is true, no task is built and the factory
 * method hands back null.
 */
package com.vmware.vidm.common.reminders.config;

import com.vmware.vidm.common.reminders.ReminderDataService;
import com.vmware.vidm.common.reminders.ReminderEventProcessor;
import com.vmware.vidm.common.reminders.ReminderJobDataService;
import com.vmware.vidm.common.reminders.ReminderPublisherTask;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

public class ReminderBootstrapImportBeanRegistrar implements ImportBeanDefinitionRegistrar {
    private static final Logger log = LoggerFactory.getLogger(ReminderBootstrapImportBeanRegistrar.class);

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // Attributes come from the class that carries @EnableReminders; if that class has no such
        // annotation the map is null and startup stops with an IllegalStateException.
        final Optional<Map<String, Object>> annotationAttributes =
                Optional.ofNullable(metadata.getAnnotationAttributes(EnableReminders.class.getName()));
        final AnnotationAttributes attributes = annotationAttributes.map(AnnotationAttributes::new)
                .orElseThrow(() -> new IllegalStateException(
                        "Passed in metadata does not have any annotationAttributes"));

        // value() is mandatory on the annotation, but it can still be an empty array, so at least
        // one reminder is demanded here or startup fails.
        final AnnotationAttributes[] reminders = attributes.getAnnotationArray("value");
        if (reminders.length == 0) {
            throw new IllegalStateException("@EnableReminders does not have any reminders");
        }
        for (AnnotationAttributes reminder : reminders) {
            final String useCase = reminder.getString("usecase");
            final Class<?> handler = reminder.getClass("handler");
            log.info("Configuring Reminder : {} -> {}", useCase, handler.getName());

            // Both bean names are derived from the usecase: usecase "eventType" gives
            // "reminders-bootstrap-config-eventType" and "ReminderPublisherTask@eventType". Two
            // entries with the same usecase therefore produce the same pair of names.
            final String remindersFactoryBeanName = "reminders-bootstrap-config-" + useCase;
            final String reminderPublisherTaskBeanName = ReminderPublisherTask.class.getSimpleName() + "@" + useCase;
            // The config bean is registered under exactly the name that the task definition below
            // refers to as its factory bean, so the two names must stay in step.
            registry.registerBeanDefinition(remindersFactoryBeanName,
                    defineRemindersBootstrapConfigurationBean(useCase, handler));
            registry.registerBeanDefinition(reminderPublisherTaskBeanName,
                    defineBean(ReminderPublisherTask.class, remindersFactoryBeanName, "getReminderPublisherTask"));
        }
    }

    /**
     * The usecase and handler are added as generic (untyped, unindexed) constructor arguments, and
     * Spring matches them to the String and Class parameters of the RemindersBootstrapConfig
     * constructor.
     */
    private BeanDefinition defineRemindersBootstrapConfigurationBean(String useCase, Class<?> handler) {
        GenericBeanDefinition remindersBootstrapConfigurationBean = new GenericBeanDefinition();
        remindersBootstrapConfigurationBean.setBeanClass(RemindersBootstrapConfig.class);
        ConstructorArgumentValues arguments = new ConstructorArgumentValues();
        arguments.addGenericArgumentValue(useCase);
        arguments.addGenericArgumentValue(handler);
        remindersBootstrapConfigurationBean.setConstructorArgumentValues(arguments);
        return remindersBootstrapConfigurationBean;
    }

    /**
     * Describes an eager singleton that is produced by calling factoryMethod on the bean named
     * factoryBeanName instead of a constructor. beanClass only declares the bean's type, and
     * because lazy init is off, the task is resolved when the context refreshes.
     */
    private BeanDefinition defineBean(Class<?> beanClass, String factoryBeanName, String factoryMethod) {
        GenericBeanDefinition definition = new GenericBeanDefinition();
        definition.setBeanClass(beanClass);
        definition.setScope(BeanDefinition.SCOPE_SINGLETON);
        definition.setLazyInit(false);
        definition.setFactoryBeanName(factoryBeanName);
        definition.setFactoryMethodName(factoryMethod);
        return definition;
    }

    private static class RemindersBootstrapConfig implements ApplicationListener<ApplicationEvent> {
        /**
         * This is the same property that gates RemindersAutoConfiguration, with the same default
         * of false, so both places agree on whether reminders run.
         */
        @Value("${reminders.global.disable:false}")
        private boolean remindersDisabled;
        /**
         * Not required so that a disabled setup can start without these services; init enforces
         * their presence only when reminders are enabled.
         */
        @Autowired(required = false)
        private ReminderDataService reminderDataService;
        @Autowired(required = false)
        private ReminderJobDataService reminderJobDataService;
        @Autowired
        private ApplicationContext applicationContext;

        private final String useCase;
        private final Class<? extends ReminderEventProcessor> reminderEventProcessorBeanClass;

        private ReminderPublisherTask reminderPublisherTask;

        public RemindersBootstrapConfig(String useCase,
                                        Class<? extends ReminderEventProcessor> reminderEventProcessorBeanClass) {
            this.useCase = useCase;
            this.reminderEventProcessorBeanClass = reminderEventProcessorBeanClass;
        }

        /**
         * Runs after field injection, so remindersDisabled, both services and the context are
         * already set when they are checked here.
         */
        @PostConstruct
        public void init() {
            if (!remindersDisabled) {
                if (reminderDataService == null) {
                    log.error("ReminderDataService must be configured when reminders is enabled for usecase {}",
                            useCase);
                    throw new IllegalArgumentException("ReminderDataService must be configured when reminders is enabled");
                }
                if (reminderJobDataService == null) {
                    log.error("ReminderJobDataService must be configured when reminders is enabled for usecase {}",
                            useCase);
                    throw new IllegalArgumentException("ReminderJobDataService must be configured when reminders is enabled");
                }

                // The handler is looked up by its class, so the context must hold exactly one bean
                // of that type or this lookup throws.
                final ReminderEventProcessor reminderEventProcessor =
                        applicationContext.getBean(reminderEventProcessorBeanClass);
                log.info("Reminders is enabled for usecase {}, initializing ReminderPublisher", useCase);
                reminderPublisherTask = new ReminderPublisherTask(useCase, reminderEventProcessor);
            } else {
                log.info("Reminders is disabled for usecase {}, not initializing ReminderPublisher", useCase);
            }
        }

        @Override
        public void onApplicationEvent(ApplicationEvent applicationEvent) {
        }

        /**
         * Factory method for the ReminderPublisherTask bean. It returns null when reminders are
         * disabled, because init never assigns the field in that case.
         */
        public ReminderPublisherTask getReminderPublisherTask() {
            return reminderPublisherTask;
        }
    }

}
