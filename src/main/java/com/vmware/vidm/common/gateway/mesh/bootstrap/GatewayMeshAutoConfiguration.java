/*
 * Defines the default beans the gateway mesh needs, and the missing-bean conditions let the
 * application replace most of them. An HTTP client provider and a Configuration merged from the
 * Spring environment feed a root tenant supplier. They also feed an AuthProvider, built only when
 * BasicCredentials exist, and the GatewayClientFactory, registered under the bean name that
 * scanned gateways call. When xray tracing is enabled and no TraceConfigProvider exists, the
 * factory also builds a global config gateway that backs a default trace config provider.
 */
package com.vmware.vidm.common.gateway.mesh.bootstrap;

import com.vmware.vidm.common.gateway.mesh.DefaultTraceConfigProvider;
import com.vmware.vidm.common.gateway.mesh.GatewayClientFactory;
import com.vmware.vidm.common.gateway.mesh.operations.GlobalConfigStopGapOperations;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.BasicCredentials;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.tracing.config.provider.TraceConfigProvider;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.SubsetConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

@Configuration
@AutoConfigureOrder
public class GatewayMeshAutoConfiguration {

    /**
     * Name of the String bean that holds the thisService value; the service name registrar
     * registers it and gatewayMeshConfig injects it.
     */
    public static final String GATEWAY_MESH_THIS_SERVICE_BEAN_NAME = "gateway.mesh.this.service";

    /**
     * Default of EnableGatewayMesh.factory, and the name under which both factory bean methods
     * register.
     */
    public static final String GATEWAY_MESH_FACTORY_BEAN_NAME = "gateway-mesh-factory";

    public static final String GATEWAY_MESH_ROOT_TENANT_PROVIDER_BEAN_NAME = "gateway-mesh-root-tenant-provider";

    /**
     * Empty when the property is absent; passed unchanged to the HTTP client provider.
     */
    @Value("${host.header.hostname.override:}")
    private String hostHeaderHostNameOverride;

    @Bean
    @ConditionalOnMissingBean
    public HttpClientProvider defaultHttpClientProvider() {
        return new VertxHttpClientProvider().withHostHeaderOverrideForLocalhost(hostHeaderHostNameOverride);
    }

    /**
     * The service-name bean is optional, so a context without it still gets the flat
     * configuration.
     */
    @Bean
    @ConditionalOnMissingBean
    public org.apache.commons.configuration2.Configuration gatewayMeshConfig(
            @Autowired(required = false) @Qualifier(GATEWAY_MESH_THIS_SERVICE_BEAN_NAME) final String thisServiceName,
            final ConfigurableEnvironment environment
    ) {
        // Flattens every enumerable property source into one map with placeholders resolved; other
        // sources are skipped. Spring lists the sources highest precedence first, so on a duplicate
        // key the value from the source met first is kept (a command-line argument wins).
        MapConfiguration configuration = new MapConfiguration(
                StreamSupport.stream(environment.getPropertySources().spliterator(), false)
                        .filter(EnumerablePropertySource.class::isInstance)
                        .map(EnumerablePropertySource.class::cast)
                        // Resolve placeholders in each property value
                        .flatMap(source -> Stream.of(source.getPropertyNames())
                                .collect(Collectors.toMap(name -> name, name -> environment.resolvePlaceholders(String.valueOf(source.getProperty(name)))))
                                .entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, later) -> first)));
        // With thisService "billing" and the properties billing.timeout=5 and timeout=10, a lookup
        // of timeout returns 5. The subset strips the "billing." prefix, and
        // CompositeConfiguration answers from the first member that holds the key. Keys with no
        // prefixed copy fall back to the flat map, and the name is trimmed before it is used as
        // the prefix.
        return StringUtils.isBlank(thisServiceName)
                ? configuration
                : new CompositeConfiguration(Arrays.asList(
                new SubsetConfiguration(configuration, StringUtils.trim(thisServiceName), "."),
                configuration
        ));
    }

    @Bean(GATEWAY_MESH_ROOT_TENANT_PROVIDER_BEAN_NAME)
    @ConditionalOnMissingBean(name = GATEWAY_MESH_ROOT_TENANT_PROVIDER_BEAN_NAME)
    public Supplier<String> rootTenantIdProvider(final org.apache.commons.configuration2.Configuration configuration) {
        // Merges the given configuration with the factory's defaults before asking for the root
        // tenant supplier; the fixed bean name lets the auth provider select it by qualifier and
        // lets an application replace it by name.
        return GatewayClientFactory.getConfiguredRootTenantIdProvider(GatewayClientFactory.combineWithDefaultConfiguration(configuration));
    }

    /**
     * Only built when the application supplies BasicCredentials and no AuthProvider of its own.
     */
    @Bean
    @ConditionalOnBean(BasicCredentials.class)
    @ConditionalOnMissingBean(AuthProvider.class)
    public AuthProvider gatewayMeshAuthProvider(
            final org.apache.commons.configuration2.Configuration configuration,
            final BasicCredentials credentials,
            final HttpClientProvider httpClientProvider,
            @Qualifier(GATEWAY_MESH_ROOT_TENANT_PROVIDER_BEAN_NAME) final Supplier<String> rootTenantProvider) {
        return GatewayClientFactory.createDefaultGatewayAuthProvider(configuration, httpClientProvider, credentials, rootTenantProvider);
    }

    /**
     * This method and the next share one bean name and have opposite AuthProvider conditions, so
     * only one of them builds the factory. Here the factory gets the AuthProvider bean, and
     * metricsPublisher is null when no MetricsPublisher bean exists.
     */
    @Bean(GATEWAY_MESH_FACTORY_BEAN_NAME)
    @ConditionalOnBean(AuthProvider.class)
    public GatewayClientFactory gatewayMeshClientFactoryWithAuth(
            final org.apache.commons.configuration2.Configuration configuration,
            final AuthProvider authProvider,
            final HttpClientProvider httpClientProvider,
            @Autowired(required = false) final MetricsPublisher metricsPublisher) {
        return new GatewayClientFactory(authProvider, configuration, httpClientProvider, metricsPublisher);
    }

    @Bean(GATEWAY_MESH_FACTORY_BEAN_NAME)
    @ConditionalOnMissingBean(AuthProvider.class)
    public GatewayClientFactory gatewayMeshClientFactoryWithoutAuth(
            final org.apache.commons.configuration2.Configuration configuration,
            final HttpClientProvider httpClientProvider,
            @Autowired(required = false) final MetricsPublisher metricsPublisher) {
        // No AuthProvider bean exists on this path, so the factory is given null for it.
        return new GatewayClientFactory(null, configuration, httpClientProvider, metricsPublisher);
    }

    /**
     * Both tracing beans need xray.tracing.enabled set to exactly true and no existing
     * TraceConfigProvider.
     */
    @Bean
    @Primary
    @ConditionalOnMissingBean(TraceConfigProvider.class)
    @ConditionalOnProperty(name = "xray.tracing.enabled", havingValue = "true")
    public GlobalConfigStopGapOperations globalConfigStopGapOperations(GatewayClientFactory factory) {
        // Built by the same factory method that the scanned gateways use; @Primary makes it the
        // chosen candidate when another bean of this type is also present.
        return factory.create(GlobalConfigStopGapOperations.class);
    }

    /**
     * Serves trace configuration through the global config gateway defined above.
     */
    @Bean
    @ConditionalOnMissingBean(TraceConfigProvider.class)
    @ConditionalOnProperty(name = "xray.tracing.enabled", havingValue = "true")
    public TraceConfigProvider defaultTraceConfigProvider(GlobalConfigStopGapOperations globalConfigStopGapOperations) {
        return new DefaultTraceConfigProvider(globalConfigStopGapOperations);
    }
}
