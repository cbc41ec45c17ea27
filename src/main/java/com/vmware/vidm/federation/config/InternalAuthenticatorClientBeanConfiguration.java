/*
 * Defines the named HTTP client bean for internal authenticator calls, built from the shared
 * provider with its own timeout and circuit-breaker settings.
 */
package com.vmware.vidm.federation.config;

import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Request;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InternalAuthenticatorClientBeanConfiguration {

    public static final String INTERNAL_AUTHENTICATOR_CLIENT = "INTERNAL_AUTHENTICATOR_CLIENT";

    @Bean(name = INTERNAL_AUTHENTICATOR_CLIENT)
    public HttpClient internalAuthenticatorClient(final HttpClientProvider provider) {
        // The idle timeout is 1 second. The key function uses the full request URI string, query
        // included, so circuit-breaker state is grouped per exact URI rather than per host.
        return provider.provide(ClientConfig.newConfig()
                                            .withIdleTimeoutSeconds(1)
                                            .withCircuitBreakerKeyFunction(
                                                    (final Request request) -> request.getUri().toString()
                                            ));
    }

}
