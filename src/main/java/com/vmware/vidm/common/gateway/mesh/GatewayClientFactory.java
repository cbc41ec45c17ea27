/*
 * Builds gateway client objects by reading the Gateway annotation on a class and calling the
 * public constructor that matches its version through reflection. Each constructor lays the given
 * configuration behind system properties and fixes one auth provider, HTTP client provider, cache
 * provider and metrics publisher that every later create call shares. Settings for each class are
 * looked up through a prefix chain, from vidm.gateway.mesh.{service}.{class} down to the bare key.
 * That layered view supplies the endpoint, the auth and cache switches and the HTTP client
 * settings. Static helpers build an OAuth-backed token auth provider and a memcached or Redis
 * cache provider from the same keys.
 */
package com.vmware.vidm.common.gateway.mesh;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.BasicAuthProvider;
import com.vmware.vidm.common.http.client.BasicCredentials;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.eecache.EECacheProvider;
import com.vmware.vidm.eecache.memcached.EECacheMemcachedProvider;
import com.vmware.vidm.eecache.redis.EECacheRedisProvider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SubsetConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway client factory
 */
public class GatewayClientFactory
{
   /**
    * Scheme names for the cache endpoints: memcached must match exactly, while redis is matched as
    * a prefix, so a scheme such as rediss also picks the Redis provider.
    */
   private static final String REDIS = "redis";
   private static final String MEMCACHED = "memcached";

   /**
    * Used by createEECacheClient when the retry keys are absent: one retry of a failed delete,
    * 1000 ms later.
    */
   static final int DEFAULT_EECACHE_DELETE_RETRY_INTERVAL_MILLIS = 1_000;
   static final int DEFAULT_EECACHE_DELETE_RETRY_LIMIT = 1;

   static final int DEFAULT_EECACHE_SERVER_PORT = 11211;
   static final String DEFAULT_EECACHE_SERVER_ENDPOINT = "endpoint.cfg.vidm-eecache.vpc";

   private static final Logger log = LoggerFactory.getLogger(GatewayClientFactory.class);

   /**
    * Joins the service name and class simple name, and is the separator for subset views; with the
    * format below, service orders gives prefix vidm.gateway.mesh.orders.
    */
   private static final String DELIMITER = ".";
   private static final String OVERRIDDING_CONFIG_PREFIX_FORMAT = "vidm.gateway.mesh.%s";

   /**
    * An empty configuration, so the constructors that take no configuration still get a composite
    * holding system properties.
    */
   private static final Configuration EMPTY_CONFIG = new PropertiesConfiguration();
   private static final AuthProvider NO_AUTH = null;
   private static final MetricsPublisher NO_METRICS = null;

   /**
    * Always a composite with system properties ahead of the caller's configuration, never the
    * caller's object itself.
    */
   private final Configuration configuration;
   private final AuthProvider authProvider;
   private final HttpClientProvider httpClientProvider;
   private final EECacheProvider eeCacheProvider;
   private final MetricsPublisher metricsPublisher;

   /**
    * With no auth provider, create fails for any versioned gateway unless
    * http.client.auth.provider.enabled is set to false for it.
    */
   public GatewayClientFactory() {
      this(NO_AUTH, EMPTY_CONFIG);
   }

   /**
    * Constructs a new gateway factory with default http client provider
    *  {@link HttpClientProvider}
    * @param rootTenantProvider Root tenant provider to retrieve root tenant id for gateway token
    */
   public GatewayClientFactory(@Nullable final BasicCredentials credentials,
            @Nullable final Supplier<String> rootTenantProvider,
            @Nullable final Configuration configuration)
   {
      this(credentials, rootTenantProvider, configuration,
               new VertxHttpClientProvider(), NO_METRICS);
   }

   /**
    * Constructs a new gateway factory
    * @param rootTenantProvider Root tenant provider to retrieve root tenant id for gateway token
    */
   public GatewayClientFactory(@Nullable final BasicCredentials credentials,
            @Nullable final Supplier<String> rootTenantProvider,
            @Nullable final Configuration configuration,
            @Nonnull final HttpClientProvider httpClientProvider,
            @Nullable final MetricsPublisher metricsPublisher)
   {
      // Checked before any other work, so no cache provider is built or initialized when the
      // argument is missing.
      Preconditions.checkArgument(httpClientProvider != null, "http client provider can not be null.");
      // System properties come first in the composite, so a -D property wins over the same key in
      // the given configuration.
      this.configuration = combineWithDefaultConfiguration(configuration);
      this.httpClientProvider = httpClientProvider;
      // The auth provider is built only when credentials are given, and then rootTenantProvider is
      // ignored if credentials are null. Building it creates an OAuthTokenProvider gateway and
      // calls init on the result, so the configuration must already hold that gateway's
      // api.endpoint, plus a root tenant when no supplier is given.
      this.authProvider = (credentials == null) ? null
               : createDefaultGatewayAuthProvider(this.configuration, this.httpClientProvider,
                     credentials, rootTenantProvider);
      // Built eagerly in the constructor; if eecache.enabled is true, provider initialization with
      // retries starts here.
      this.eeCacheProvider = createEEcacheProvider(
            getConfigurationWithFallbackChain(this.configuration, EECacheProvider.class));
      this.metricsPublisher = metricsPublisher;
   }

   /**
    * Constructs a new gateway factory with default http client provider
    *  {@link HttpClientProvider}
    */
   public GatewayClientFactory(@Nullable final AuthProvider authProvider)
   {
      this(authProvider, EMPTY_CONFIG);
   }

   /**
    * Constructs a new gateway factory with default http client provider
    *  {@link HttpClientProvider}
    */
   public GatewayClientFactory(@Nullable final AuthProvider authProvider,
         @Nullable final Configuration configuration)
   {
      this(authProvider, configuration, new VertxHttpClientProvider(), NO_METRICS);
   }

   /**
    * Constructs a new gateway factory
    */
   public GatewayClientFactory(@Nullable final AuthProvider authProvider,
         @Nullable final Configuration configuration,
         @Nonnull final HttpClientProvider httpClientProvider,
         @Nullable final MetricsPublisher metricsPublisher)
   {
      // Same order of steps as the credentials constructor, but the auth provider is stored as
      // given, and the combined configuration goes straight to createEEcacheProvider, which
      // applies its own chain.
      Preconditions.checkArgument(httpClientProvider != null, "http client provider can not be null.");
      this.configuration = combineWithDefaultConfiguration(configuration);
      this.httpClientProvider = httpClientProvider;
      this.authProvider = authProvider;
      this.eeCacheProvider = createEEcacheProvider(this.configuration);
      this.metricsPublisher = metricsPublisher;
   }

   public Configuration getConfiguration()
   {
      return configuration;
   }

   public AuthProvider getAuthProvider()
   {
      return authProvider;
   }

   public HttpClientProvider getHttpClientProvider()
   {
      return httpClientProvider;
   }

   /**
    * Create & return proxy instance of {@link Gateway} defined class.
    */
   public <T> T create(final Class<T> type)
   {
      // A class without the Gateway annotation gets UNKNOWN and goes to createDefault, so it
      // receives none of this factory's configuration or providers.
      final Version version = Optional.ofNullable(type.getAnnotation(Gateway.class))
            .map(Gateway::version)
            .orElse(Version.UNKNOWN);
      // For example, with service orders and class OrdersApi, api.endpoint is looked up as
      // vidm.gateway.mesh.orders.OrdersApi.api.endpoint, then
      // vidm.gateway.mesh.orders.api.endpoint, then vidm.gateway.mesh.api.endpoint, then
      // api.endpoint.
      final Configuration configurationWithFallbackChain = getConfigurationWithFallbackChain(configuration, type);

      switch (version) {
      case V1_0:
         return createCodegenV1_0(type, configurationWithFallbackChain, httpClientProvider, authProvider);
      case V2_0:
         return createCodegenV2_0(type,
               configurationWithFallbackChain, httpClientProvider,
               authProvider, eeCacheProvider);
      case V3_0:
            return createCodegenV3_0(type,
                  configurationWithFallbackChain, httpClientProvider,
                  authProvider, eeCacheProvider, metricsPublisher);
      case UNKNOWN:
         return createDefault(type);
      default:
         // Reached only for Version constants outside the four handled above.
         throw new RuntimeException("Gateway version unsupported. [Class: " + type + "]"
                                          + "[Version:" + version + "]");
      }

   }

   /**
    * Requires a public constructor taking (URI, HttpClient, AuthProvider). The endpoint and auth
    * checks run before the try, so their IllegalStateException reaches the caller unwrapped. A new
    * HttpClient is built for each gateway. Reflection errors, a malformed endpoint, and exceptions
    * thrown by the gateway constructor are wrapped in RuntimeException.
    */
   @Nonnull
   private static <T> T createCodegenV1_0(@Nonnull final Class<T> clazz,
         @Nonnull final Configuration configurationWithFallbackChain,
         @Nonnull final HttpClientProvider httpClientProvider,
         @Nullable final AuthProvider authProvider)
   {
      final String endpoint = getServiceEndpoint(clazz, configurationWithFallbackChain);
      final boolean isAuthEnabled = isAuthEnabled(clazz, authProvider, configurationWithFallbackChain, endpoint);

      try {
         return clazz
               .getConstructor(URI.class, HttpClient.class, AuthProvider.class)
               .newInstance(URI.create(endpoint),
                     createHttpClient(getServiceNameFromGatewayAnnotation(clazz), httpClientProvider,
                     configurationWithFallbackChain, clazz),
                     (isAuthEnabled) ? authProvider : null);
      } catch (Exception e) {
         throw new RuntimeException("Failed to instantiate gateway. [Class: " + clazz + "] - " + e, e);
      }
   }

   /**
    * Requires a public constructor taking (URI, HttpClient, AuthProvider, EECacheClient). The
    * cache client is null unless eecache.enabled is true in this class's chain. It is built inside
    * the try, so a missing cache provider ends up wrapped in RuntimeException.
    */
   @Nonnull
   private static <T> T createCodegenV2_0(@Nonnull final Class<T> clazz,
         @Nonnull final Configuration configurationWithFallbackChain,
         @Nonnull final HttpClientProvider httpClientProvider,
         @Nullable final AuthProvider authProvider,
         @Nullable final EECacheProvider eeCacheProvider)
   {
      final String endpoint = getServiceEndpoint(clazz, configurationWithFallbackChain);
      final boolean isAuthEnabled = isAuthEnabled(clazz, authProvider, configurationWithFallbackChain, endpoint);
      final boolean isEECacheEnabled = isEECacheEnabled(configurationWithFallbackChain);

      try {
         return clazz
               .getConstructor(URI.class, HttpClient.class, AuthProvider.class, EECacheClient.class)
               .newInstance(URI.create(endpoint),
                     createHttpClient(getServiceNameFromGatewayAnnotation(clazz), httpClientProvider,
                           configurationWithFallbackChain, clazz),
                     (isAuthEnabled) ? authProvider : null,
                     (isEECacheEnabled) ? createEECacheClient(clazz, getServiceNameFromGatewayAnnotation(clazz),
                                                   eeCacheProvider, configurationWithFallbackChain) : null);
      } catch (Exception e) {
         throw new RuntimeException("Failed to instantiate gateway. [Class: " + clazz + "] - " + e, e);
      }
   }

   @Nonnull
   private static <T> T createCodegenV3_0(@Nonnull final Class<T> clazz,
         @Nonnull final Configuration configurationWithFallbackChain,
         @Nonnull final HttpClientProvider httpClientProvider,
         @Nullable final AuthProvider authProvider,
         @Nullable final EECacheProvider eeCacheProvider,
         @Nullable final MetricsPublisher metricsPublisher)
   {
      // No constructor changes on client hence createv2_0 is enough
      return createCodegenV2_0(clazz, configurationWithFallbackChain, httpClientProvider, authProvider, eeCacheProvider);
   }

   /**
    * Auth is on unless the chain sets http.client.auth.provider.enabled to false. With the key
    * absent and a null provider this throws. With the key false it returns false even when a
    * provider exists, so the gateway is built with a null provider. Each call logs the class,
    * endpoint and result.
    */
   public static <T> boolean isAuthEnabled(final Class<T> clazz,
         final AuthProvider authProvider,
         final Configuration customizedConfiguration,
         final String endpoint)
   {
      final boolean isAuthEnabled = customizedConfiguration
            .getBoolean("http.client.auth.provider.enabled", true);

      if (isAuthEnabled && authProvider == null) {
         throw new IllegalStateException("Auth is enabled but auth provider is not configured.");
      }

      log.info("Initialized gateway [Class:{}][Endpoint:{}][Auth:{}]", clazz, endpoint, isAuthEnabled);
      return isAuthEnabled;
   }

   /**
    * Off by default; createEEcacheProvider uses the same key to decide whether to initialize the
    * provider.
    */
   private static boolean isEECacheEnabled(final Configuration configurationWithFallbackChain)
   {
      return configurationWithFallbackChain.getBoolean("eecache.enabled", false);
   }

   /**
    * A missing, empty or whitespace-only api.endpoint throws, naming the key and class. The value
    * is not checked as a URI here; URI.create later rejects a malformed one.
    */
   public static <T> String getServiceEndpoint(final Class<T> clazz,
         final Configuration customizedConfiguration)
   {
      final String endpoint = customizedConfiguration.getString("api.endpoint");
      if (StringUtils.isBlank(endpoint)) {
         throw new IllegalStateException(
               "Missing required configuration [Key:" + "api.endpoint" + "]" + "[Class:" + clazz.getName() + "]");
      }

      return endpoint;
   }

   /**
    * Create EECache client for provided service
    */
   public EECacheClient createServiceEECacheClient(@Nonnull final String serviceName)
   {
      return createEECacheClient(EECacheClient.class, serviceName, eeCacheProvider,
            getConfigurationWithFallbackChain(configuration, serviceName, EECacheClient.class));
   }

   @Nonnull
   private static <T> EECacheClient createEECacheClient(@Nullable final Class<T> clazz,
         @Nonnull final String serviceName,
         @Nonnull final EECacheProvider eeCacheProvider,
         @Nonnull final Configuration customizedConfiguration)
   {
      if (eeCacheProvider == null) {
         log.info("EECache is enabled for class but eecache provider is not avaliable - [Class:{}]", clazz);
         throw new IllegalStateException("EECache is enabled for class but eecache provided is not avaliable - " + clazz);
      }

      // Delete retry limit and delay come from the given chain, defaulting to one retry after 1000
      // ms.
      final EECacheClient client = new EECacheClient(serviceName,
            eeCacheProvider,
            customizedConfiguration.getInt(
                  "eecache.client.delete.failure.retry.limit", DEFAULT_EECACHE_DELETE_RETRY_LIMIT),
            customizedConfiguration.getInt(
                  "eecache.client.delete.failure.retry.delay.millis", DEFAULT_EECACHE_DELETE_RETRY_INTERVAL_MILLIS));

      log.info("Initialized EECache Client [Class:{}]", clazz);
      return client;
   }

   @Nonnull
   private <T> T createDefault(@Nonnull final Class<T> clazz)
   {
      try {
         // Needs a public no-arg constructor; any failure is wrapped in RuntimeException.
         final Constructor<T> constructor = clazz.getConstructor();
         return constructor.newInstance();
      } catch (Exception e) {
         throw new RuntimeException("Failed to instantiate gateway. [Class: " + clazz + "] - " + e, e);
      }
   }

   @Nonnull
   private static HttpClient createHttpClient(
         @Nullable final String serviceName,
         @Nonnull HttpClientProvider httpClientProvider,
         @Nonnull final Configuration configuration,
         @Nonnull Class<?> clazz)
   {
      // The config factory is resolved again for every client from that class's chain, so
      // different gateways can name different factory classes. serviceName is null when the
      // annotation has no service.
      return httpClientProvider.provide(createHttpClientConfigFactory(configuration)
                  .create(serviceName, clazz, configuration));
   }

   private static HttpClientConfigFactory createHttpClientConfigFactory(final Configuration configuration)
   {
      // The named class must be HttpClientConfigFactory or a subclass with a public no-arg
      // constructor. A load, instantiation or cast failure is wrapped in RuntimeException together
      // with the class name.
      final String clientConfigFactoryName = configuration.getString("http.client.config.factory.class",
            HttpClientConfigFactory.class.getName());

      try {
         return (HttpClientConfigFactory) Class.forName(clientConfigFactoryName).newInstance();
      } catch (Exception e) {
         throw new RuntimeException("Failed to instantiate HttpClientConfigFactory" +
               " instance - " + clientConfigFactoryName, e);
      }
   }

   /**
    * Create auth provider instance with specified parameters. Auth provider instance fetches &
    * provides gateway token.
    * @param rootTenantProvider Root tenant provider to retrieve root tenant id for gateway token
    * @return Gateway auth provider instance for which is valid until vm is alive
    */
   @Nonnull
   public static GatewayAuthProvider createDefaultGatewayAuthProvider(
         @Nonnull final Configuration configuration,
         @Nonnull final HttpClientProvider httpClientProvider,
         @Nonnull final BasicCredentials credentials,
         @Nullable final Supplier<String> rootTenantProvider)
   {
      // Keys are resolved with OAuthTokenProvider as the class level and its own annotated
      // service, independent of the gateway being created.
      final Configuration configurationWithFallbackChain = getConfigurationWithFallbackChain(configuration,
            OAuthTokenProvider.class);

      // Using GatewayVersion.V1_0 OAuth Token Provider creator
      // since we must use a compatible gateway with appropriate api endpoint supported by OAuthTokenProvider
      final OAuthTokenProvider oAuthTokenProvider = createCodegenV1_0(OAuthTokenProvider.class,
            configurationWithFallbackChain, httpClientProvider, new BasicAuthProvider(credentials));

      // Resolved here, so a missing root tenant fails while the factory is being constructed. The
      // supplier's get is called later, on each token fetch.
      final Supplier<String> resolvedRootTenantProvider = resolveRootTenantProvider(rootTenantProvider,
            configurationWithFallbackChain);

      // The lambda asks the OAuth gateway for a token for the current root tenant each time
      // GatewayAuthProvider invokes it. init is called before the provider is returned.
      return new GatewayAuthProvider(
            () -> oAuthTokenProvider.forTenant(resolvedRootTenantProvider.get()).getGatewayToken())
            .init();
   }

   static Supplier<String> resolveRootTenantProvider(
         final Supplier<String> rootTenantProvider,
         final Configuration configurationWithFallbackChain)
   {
      // Prefer RootTenantProvider, fallback to configured root tenant.
      if (rootTenantProvider != null) {
         // A supplied supplier takes precedence over root.tenant; the configuration is not read at
         // all in that case.
         log.info("Using configured RootTenantProvider bean");
         return rootTenantProvider;
      }

      return getConfiguredRootTenantIdProvider(configurationWithFallbackChain);
   }

   public static Supplier<String> getConfiguredRootTenantIdProvider(
         final Configuration configurationWithFallbackChain)
   {
      // Read once and captured in the lambda, so later changes to root.tenant are not seen.
      final String configuredRootTenant = configurationWithFallbackChain.getString("root.tenant");
      if (StringUtils.isBlank(configuredRootTenant)) {
         throw new IllegalArgumentException(
               "Either RootTenantProvider bean or root tenant property must be configured.");
      }

      log.info("Root tenant id from configuration : " + configuredRootTenant);
      return () -> configuredRootTenant;
   }

   /**
    * Create eecache provider instance with specified parameters. Eecache provider instance reads
    * eecache configuration & creates the appropriate {@link EECacheProvider}
    *
    * @param configuration
    *           Configuration with required configuration for gateway, whole set of configuration
    *           may be provided and subset configuration for gateway will be extracted before
    *           creating gateway.
    * @return Eecache provider instance
    */
   @Nullable
   public static EECacheProvider createEEcacheProvider(@Nonnull final Configuration configuration)
   {
      // Keys resolve through the chain for EECacheClient. Apart from the exceptions it throws,
      // this always returns a provider, initialized only when eecache.enabled is true.
      final Configuration customizedConfiguration = getConfigurationWithFallbackChain(configuration,
            EECacheClient.class);

      // For backward compatibility, try eecache.endpoint.host and port properties
      // Following code snippet needs to removed if the properties are depricated.
      final Optional<String> hostConfig = Optional.ofNullable(
            customizedConfiguration.getString("eecache.endpoint.host", null));
      final Optional<Integer> portConfig = Optional.ofNullable(
            customizedConfiguration.getInteger("eecache.endpoint.port", null));
      final Optional<String> endpointsConfig = Optional.ofNullable(
            customizedConfiguration.getString("eecache.endpoints", null));

      // Mixing the list form with either deprecated key is rejected. Host or port alone is
      // allowed, and the missing part comes from the defaults.
      if (endpointsConfig.isPresent() && (hostConfig.isPresent() || portConfig.isPresent())) {
         throw new IllegalStateException("New endppoints configuration (eecache.endpoints) and deprecated host" +
               " (eecache.endpoint.host) and port (eecache.endpoint.port) configartions can not be configured at same time.");
      }

      final String endPointsStr = endpointsConfig.orElseGet(
            () -> String.format("%s://%s:%s", MEMCACHED, hostConfig.orElse(DEFAULT_EECACHE_SERVER_ENDPOINT),
                  portConfig.orElse(DEFAULT_EECACHE_SERVER_PORT)));
      // Parse eecache endpoints
      final List<URI> endpoints = Stream.of(StringUtils.split(endPointsStr, ' '))
            .map(StringUtils::trim)
            .filter(StringUtils::isNotBlank)
            .map(URI::create)
            .collect(Collectors.toList());
      // Operation timeout defaults to 100 ms and is given to whichever provider is built.
      final int eecacheTimeoutMillis = customizedConfiguration
            .getInt("eecache.operation.timeout.millis", 100);

      // Create specific cache provider as per configuration
      final String scheme = StringUtils.lowerCase(endpoints.get(0).getScheme());
      // Only the first endpoint's scheme picks the provider type for the whole list.
      final EECacheProvider provider;
      if (MEMCACHED.equals(scheme)) {
         provider = new EECacheMemcachedProvider(eecacheTimeoutMillis, endpoints);
      } else if (scheme.startsWith(REDIS)) {
         // Both Redis flags default to true: SSL host verification and cluster mode.
         provider = new EECacheRedisProvider(eecacheTimeoutMillis, endpoints,
         // SSL host verification enabled flag
               customizedConfiguration.getBoolean("eecache.provider.redis.ssl.host.verification.enabled", true),
               // Cluster mode enabled flag
               customizedConfiguration.getBoolean("eecache.provider.redis.cluster.mode.enabled", true));
      } else {
         throw new IllegalStateException("Unsupported EECache endpoint provider scheme: " + scheme);
      }

      // Possible that eecache is not enabled in the currently deployed environment
      final boolean isEECacheEnabled = isEECacheEnabled(customizedConfiguration);

      // Init provider if eecache is enabled in configuration & return
      if (isEECacheEnabled) {
         log.info("EECache is enabled, eecache provider is initialized. [Op-Timeout:{}] - {}",
               eecacheTimeoutMillis, endpoints);

         // The retry interval defaults to one second (1000 ms); initialization uses the common
         // ForkJoinPool.
         final long intervalMillis = customizedConfiguration.getLong("eecache.provider.init.retry.interval.millis",
               TimeUnit.SECONDS.toMillis(1));
         provider.initWithRetries(intervalMillis, ForkJoinPool.commonPool());
      } else {
         log.info("EECache is disabled, eecache provider is not initialized. - {}", endpoints);
      }

      // Returned even when not initialized, so callers get a provider whether or not caching is
      // enabled.
      return provider;
   }

   public static Configuration combineWithDefaultConfiguration(final Configuration configuration) {
      // A null configuration is dropped, leaving only system properties; order sets precedence,
      // since a composite returns the first value found.
      return new CompositeConfiguration(Stream.of(new SystemConfiguration(), configuration)
            .filter(Objects::nonNull)
            .collect(Collectors.toList()));
   }

   /**
    * Provides configuration with fallback chain specific to gateway
    *
    * The fallback chain is as follows:
    *  <pre>
    *      vidm.gateway.mesh.{service}.{gatewayClassName}.
    *       &gt;
    *      vidm.gateway.mesh.{service}.
    *       &gt;
    *      vidm.gateway.mesh.
    *       &gt;
    *      Provided configuration with no prefix ex java system properties
    *  </pre>
    *
    * @param configuration Original configuration with or without prefix
    * @param gatewayClass Gateway class
    * @return Configuration with fallback chain specific to gateway
    */
   @Nonnull
   static Configuration getConfigurationWithFallbackChain(
         @Nonnull final Configuration configuration,
         @Nonnull final Class<?> gatewayClass) {
      // When the class has no annotated service, the service name is null, and both service-level
      // prefixes drop out of the chain.
      final String serviceName = getServiceNameFromGatewayAnnotation(gatewayClass);
      return getConfigurationWithFallbackChain(configuration, serviceName, gatewayClass);
   }

   /**
    * Provides configuration with fallback chain specific to service
    *
    * The fallback chain is as follows:
    *
    *  * vidm.gateway.mesh.{service}.
    *   * vidm.gateway.mesh.
    *    * Provided configuration with no prefix ex java system properties
    *
    *
    * @param configuration Original configuration with or without prefix
    * @param serviceName the name of the service
    * @return Configuration with fallback chain specific to service
    */
   @Nonnull
   static Configuration getConfigurationWithFallbackChain(
         @Nonnull final Configuration configuration,
         @Nullable final String serviceName) {
      return getConfigurationWithFallbackChain(configuration, serviceName, null);
   }

   /**
    * Provides configuration with fallback chain specific to gateway
    *
    * The fallback chain is as follows:
    *
    *  vidm.gateway.mesh.{service}.{gatewayClassName}.
    *   &gt;
    *   vidm.gateway.mesh.{service}.
    *    &gt;
    *    vidm.gateway.mesh.
    *     &gt;
    *     Provided configuration with no prefix ex java system properties
    *
    *
    * @param configuration Original configuration with or without prefix
    * @param serviceName the name of the service
    * @param gatewayClass Gateway class
    * @return Configuration with fallback chain specific to gateway
    */
   @Nonnull
   static Configuration getConfigurationWithFallbackChain(
         @Nonnull final Configuration configuration,
         @Nullable final String serviceName,
         @Nullable final Class<?> gatewayClass) {
      // Order matters: the composite answers from the first member that has the key, so the most
      // specific prefix is added first.
      final List<Configuration> chain = new ArrayList<>();
      if (gatewayClass != null && StringUtils.isNotBlank(serviceName)) {
         // The class level is added only when a service name is present, so a class without a
         // service never gets a class-only prefix.
         chain.add(subset(configuration, String.format(OVERRIDDING_CONFIG_PREFIX_FORMAT, serviceName + DELIMITER + gatewayClass.getSimpleName())));
      }

      if (StringUtils.isNotBlank(serviceName)) {
         chain.add(subset(configuration, String.format(OVERRIDDING_CONFIG_PREFIX_FORMAT, serviceName)));
      }

      chain.add(subset(configuration, "vidm.gateway.mesh"));
      // The original configuration comes last, so bare keys are the final fallback.
      chain.add(configuration);

      return new CompositeConfiguration(chain);

   }

   @Nullable
   private static String getServiceNameFromGatewayAnnotation(@Nonnull final Class<?> gatewayClass) {
      final Gateway annotation = gatewayClass.getAnnotation(Gateway.class);
      // A blank service value is treated the same as a missing annotation.
      return (annotation != null && StringUtils.isNotBlank(annotation.service())) ?
            annotation.service() : null;
   }

   private static Configuration subset(final Configuration configuration, String prefix) {
      // A subset view strips the prefix, so vidm.gateway.mesh.orders.x is read as x through it.
      return new SubsetConfiguration(configuration, prefix, DELIMITER);
   }

   @VisibleForTesting
   EECacheProvider getEEcacheProvider() {
      return eeCacheProvider;
   }
}
