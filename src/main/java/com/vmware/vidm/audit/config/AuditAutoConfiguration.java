/*
 * Wires the audit publishing pipeline into a Spring Boot application, registering each bean only
 * when the application has not already supplied one of that type. Settings come from an optional
 * commons-configuration source. Whether a PublishOperations bean exists decides the adapter: with
 * one, events go to the messaging service; without one, a no-op adapter is registered. The queuing
 * publisher then combines the statistician, the configuration and whichever adapter was chosen,
 * and it is initialized before the container hands it out.
 */
package com.vmware.vidm.audit.config;

import com.vmware.vidm.audit.generation.AuditEntityAnalyzer;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.audit.publish.AuditEventPublisherAdapter;
import com.vmware.vidm.audit.publish.MessagingServiceAuditEventPublisherAdapter;
import com.vmware.vidm.audit.publish.NoOpAuditEventPublisherAdapter;
import com.vmware.vidm.audit.publish.PublishOperations;
import com.vmware.vidm.audit.publish.QueuingAuditEventPublisher;
import com.vmware.vidm.audit.statistics.AuditStatistician;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@AutoConfigureOrder
public class AuditAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(AuditConfiguration.class)
    public AuditConfiguration auditConfiguration(Optional<Configuration> configurationOpt) {
        // With no Configuration bean, the no-arg constructor builds an empty-map configuration, so
        // every getter falls back to its default.
        return configurationOpt.map(MessagingAuditConfiguration::new).orElseGet(MessagingAuditConfiguration::new);
    }

    @Bean
    @ConditionalOnMissingBean(AuditStatistician.class)
    public AuditStatistician auditStatistician() {
        return new AuditStatistician();
    }

    @Bean
    @ConditionalOnMissingBean(AuditEntityAnalyzer.class)
    public AuditEntityAnalyzer auditEntityAnalyzer() {
        return new AuditEntityAnalyzer();
    }

    /**
     * The condition excludes this bean whenever PublishOperations exists, and the messaging
     * adapter below requires it, so at most one of the two adapters is created by this class.
     */
    @Bean
    @ConditionalOnMissingBean({AuditEventPublisherAdapter.class, PublishOperations.class})
    public NoOpAuditEventPublisherAdapter auditEventPublisherAdapter() {
        return new NoOpAuditEventPublisherAdapter();
    }

    @Bean
    @ConditionalOnMissingBean(AuditEventPublisherAdapter.class)
    @ConditionalOnBean(PublishOperations.class)
    public AuditEventPublisherAdapter messagingServiceAuditEventPublisherAdapter(
            PublishOperations operations,
            @Qualifier("gateway-mesh-root-tenant-provider") Supplier<String> rootTenantIdSupplier
    ) {
        return new MessagingServiceAuditEventPublisherAdapter(operations, rootTenantIdSupplier);
    }

    @Bean
    @ConditionalOnMissingBean(AuditEventPublisher.class)
    @ConditionalOnBean(AuditEventPublisherAdapter.class)
    public AuditEventPublisher auditEventPublisher(
            AuditStatistician auditStatistician,
            AuditConfiguration auditConfiguration,
            AuditEventPublisherAdapter auditEventPublisherAdapter
    ) {
        AuditEventPublisher publisher = new QueuingAuditEventPublisher(
                Optional.ofNullable(auditStatistician),
                auditEventPublisherAdapter,
                auditConfiguration
        );

        // init() is called here, so other beans receive an already initialized publisher.
        publisher.init();
        return publisher;
    }
}
