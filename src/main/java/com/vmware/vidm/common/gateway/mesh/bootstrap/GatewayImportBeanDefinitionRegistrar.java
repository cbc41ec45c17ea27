/*
 * Registers the beans that turn @Gateway types into clients built by the gateway factory. Spring
 * sets the resource loader and environment through the Aware callbacks and then calls
 * registerBeanDefinitions. That method reads the EnableGatewayMesh attributes, registers an eager
 * EECacheClient for this service and runs a scanner over basePackages. The scanner gives each type
 * it finds a name with a service suffix and rewrites its definition so that the factory bean's
 * create method builds it lazily.
 */
package com.vmware.vidm.common.gateway.mesh.bootstrap;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.eecache.EECacheClient;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class GatewayImportBeanDefinitionRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, EnvironmentAware {

    private static final Logger log = LoggerFactory.getLogger(GatewayImportBeanDefinitionRegistrar.class);

    /**
     * The scanner uses this field both to find candidates and to load each candidate class, so it
     * must be set before registerBeanDefinitions runs.
     */
    private ResourceLoader resourceLoader;

    private Environment environment;

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void registerBeanDefinitions(final AnnotationMetadata metadata, final BeanDefinitionRegistry registry) {
        // Attributes come from the EnableGatewayMesh on the importing class; factory and
        // basePackages fall back to the annotation defaults when not given.
        AnnotationAttributes attributes = new AnnotationAttributes(metadata.getAnnotationAttributes(EnableGatewayMesh.class.getName()));

        String factoryBeanName = attributes.getString("factory");
        log.info("Using GatewayClientFactory - {}", factoryBeanName);

        String serviceName = attributes.getString("thisService");
        GenericBeanDefinition serviceEEcacheClient = new GenericBeanDefinition();
        serviceEEcacheClient.setBeanClass(EECacheClient.class);
        serviceEEcacheClient.setScope(BeanDefinition.SCOPE_SINGLETON);
        // Eager, so a failure to create the client shows up at context start-up rather than on
        // first use.
        serviceEEcacheClient.setLazyInit(false);
        // No constructor of EECacheClient is called: Spring calls createServiceEECacheClient on
        // the named factory bean and passes serviceName as its only argument.
        serviceEEcacheClient.setFactoryBeanName(factoryBeanName);
        serviceEEcacheClient.setFactoryMethodName("createServiceEECacheClient");
        ConstructorArgumentValues arguments = new ConstructorArgumentValues();
        arguments.addGenericArgumentValue(serviceName);
        serviceEEcacheClient.setConstructorArgumentValues(arguments);
        // For thisService "billing" the bean is named "billing-eecache-client".
        String serviceEEcacheBeanName = serviceName + "-eecache-client";
        registry.registerBeanDefinition(serviceEEcacheBeanName, serviceEEcacheClient);
        log.info("Registered Service side EECacheClient - [BeanName:{}]", serviceEEcacheBeanName);

        // Bean scanner to "discover" Gateways on the classpath
        GatewayClasspathScanner gatewayClasspathScanner = new GatewayClasspathScanner(factoryBeanName, registry);
        gatewayClasspathScanner.scan(attributes.getStringArray("basePackages"));
    }

    private class GatewayClasspathScanner extends ClassPathBeanDefinitionScanner {

        private final String factoryBeanName;

        public GatewayClasspathScanner(String factoryBeanName, BeanDefinitionRegistry registry) {
            // useDefaultFilters is false, so only the @Gateway include filter added below selects
            // candidates; environment and resourceLoader are the outer instance's fields.
            super(registry, false, environment, resourceLoader);
            addIncludeFilter(new AnnotationTypeFilter(Gateway.class));
            this.factoryBeanName = factoryBeanName;
            // The scanner generates each name before it calls registerBeanDefinition, so
            // definitionHolder already carries the suffixed name.
            setBeanNameGenerator(new OperationsBeanNameGenerator());
        }

        @Override
        protected void registerBeanDefinition(BeanDefinitionHolder definitionHolder, BeanDefinitionRegistry registry) {
            // Scanned definitions are GenericBeanDefinition subclasses, so the cast lets the
            // factory settings below be applied to the same definition the holder carries.
            GenericBeanDefinition definition = (GenericBeanDefinition) definitionHolder.getBeanDefinition();
            try {
                Class<?> beanClass = resourceLoader.getClassLoader().loadClass(definition.getBeanClassName());
                definition.setScope(BeanDefinition.SCOPE_SINGLETON);
                // Lazy, unlike the EECacheClient, so a gateway is only built when it is first
                // injected or looked up.
                definition.setLazyInit(true);
                definition.setFactoryBeanName(factoryBeanName);
                // The definition keeps the scanned class name, but Spring now gets the instance
                // from factoryBeanName.create(beanClass) instead of calling a constructor of that
                // class.
                definition.setFactoryMethodName("create");
                ConstructorArgumentValues arguments = new ConstructorArgumentValues();
                arguments.addGenericArgumentValue(beanClass);
                definition.setConstructorArgumentValues(arguments);
                log.info("Discovered Gateway - {}", definition.getBeanClassName());
                super.registerBeanDefinition(definitionHolder, registry);
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded is skipped: it is logged and never registered.
                log.warn("failed to load class : {}", definition.getBeanClassName());
            }
        }

        private class OperationsBeanNameGenerator extends AnnotationBeanNameGenerator {

            @Override
            public String generateBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
                try {
                    // If getAnnotation returns null, the plain name is returned with no suffix.
                    return super.generateBeanName(definition, registry) + Optional.ofNullable(Class.forName(definition.getBeanClassName()).getAnnotation(Gateway.class))
                            .map(annotation -> "@" + annotation.service()).orElse("");
                } catch (ClassNotFoundException e) {
                    // Unlike a load failure during registration, this one aborts the whole scan,
                    // because names are generated first.
                    throw new RuntimeException("Could not load bean class.", e);
                }
            }

        }
    }
}
