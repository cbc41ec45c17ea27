/*
 * Creates the federation messaging provider on AWS, but only when
 * federation.messagingprovider.type is set to aws. With any other value, this class defines no
 * MessagingProvider.
 */
package com.vmware.vidm.federation.config;

import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.aws.AwsMessagingConfig;
import com.vmware.vidm.common.messaging.aws.AwsMessagingProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class MessagingProviderBeanConfiguration {
    private static final String MESSAGING_PROVIDER_TYPE = "federation.messagingprovider.type";
    private static final String MESSAGING_PROVIDER_TYPE_AWS = "aws";

    /**
     * The provider starts from the default AWS messaging configuration, with the service name set
     * to federation.
     */
    @Bean
    @ConditionalOnProperty(name = MESSAGING_PROVIDER_TYPE, havingValue = MESSAGING_PROVIDER_TYPE_AWS)
    public MessagingProvider federationMessagingProvider() {
        final AwsMessagingProvider awsMessagingProvider = new AwsMessagingProvider(
                AwsMessagingConfig.createDefaultConfiguration().withServiceName("federation"));
        // init runs before the bean is returned, so injected users receive a provider that is
        // already initialized.
        awsMessagingProvider.init();
        return awsMessagingProvider;
    }
}
