/*
 * Turns one gateway's layered configuration into a ClientConfig covering SSL, pooling, proxy,
 * circuit-breaker key, context forwarding, optional HTTP/2, and retry with exponential backoff.
 * GatewayClientFactory instantiates this class, or a subclass named by
 * http.client.config.factory.class, through reflection and hands the result to the HTTP client
 * provider. Each setting reads its key with a default that applies when no level of the chain has
 * it.
 */
package com.vmware.vidm.common.gateway.mesh;

import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.retry.backoff.ExponentialBackoffStrategy;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;

import org.apache.commons.configuration2.Configuration;

/**
 * Creates {@link ClientConfig}
 */
public class HttpClientConfigFactory
{
   /**
    * In seconds; used as the HTTP/2 connection lifetime when
    * http2.client.connection.max.lifetime.seconds is absent.
    */
   static final int DEFAULT_HTTP2_CONN_MAX_LIFETIME = 5 * 60; // 5 minutes

   public Object create(@Nullable final String serviceName,
         @Nonnull final Class<?> operationsClazz, @Nonnull final Configuration configuration)
   {
      final ClientConfig config = ClientConfig.newConfig();

      // Ssl configuration
      config.setSsl(configuration.getBoolean("http.client.ssl", false));
      // Trust-all is read separately from the ssl flag and is also false by default.
      config.setTrustAll(configuration.getBoolean("http.client.ssl.trustall", false));
      // A PEM certificate is applied only when the key is set.
      Optional.ofNullable(configuration.getString("http.client.ssl.pem"))
            .ifPresent(config::withPemCert);

      // Connection pool configuration
      config.setMaxPoolSize(Optional.ofNullable(
            configuration.getInteger("http.client.connection.max.pool.size", 10)));
      // The idle timeout defaults to 60 seconds and also becomes the HTTP/2 drain default below,
      // so it must be set first.
      config.setIdleTimeoutSeconds(Optional.ofNullable(
            configuration.getInteger("http.client.connection.idle.timeout.seconds", 60)));

      // Proxy configuration
      config.withUseSystemDefaultProxy(configuration.getBoolean("http.client.connection.proxy.use.system", true));

      // Configure service name key function
      config.withCircuitBreakerKeyFunction(new CircuitBreakerKeyProvider(serviceName,
            configuration.getString("http.client.circuitbreaker.key.pattern", "{host}")));

      // Enable or disable context forwarding
      config.withContextForwardingEnabled(
            configuration.getBoolean("http.client.context.forwarding.enabled", true));

      // Configure HTTP2 settings
      if (configuration.getBoolean("http2.client.enabled", false)) {
         // For example, with an idle timeout of 30 and no drain key, connections drain for 30
         // seconds; multiplexity defaults to 128, and pool size and keep-alive to 10 and 60.
         ClientConfig.Http2Config http2Config = new ClientConfig.Http2Config()
               .withHttp2MaxPoolSize(configuration.getInteger(
                     "http2.client.connection.max.pool.size", 10))
               .withHttp2KeepAliveTimeoutInSeconds(
                     configuration.getInteger("http2.client.keep.alive.timeout.seconds", 60))
               .withHttp2Multiplexity(configuration.getInteger("http2.client.multiplexity", 128))
               .withHttp2ConnectionMaxLifeInSeconds(
                     configuration.getInteger("http2.client.connection.max.lifetime.seconds",
                           DEFAULT_HTTP2_CONN_MAX_LIFETIME))
               .withHttp2ConnectionDrainingDurationInSeconds(
                     configuration.getInteger("http2.client.connection.drain.duration.seconds",
                           config.getIdleTimeoutSeconds().orElse(60))
               );

         config.withHttp2Config(http2Config);
         config.enableHttp2();
      } else {
         // HTTP/2 is explicitly disabled unless http2.client.enabled is true.
         config.disableHttp2();
      }

      // Max retries defaults to 0, so requests are not retried unless configured; the backoff
      // limits default to RetryConfig's constants.
      config.withRetryConfig(new ClientConfig.RetryConfig()
         .withMaxRetries(configuration.getInt("http.client.retry.config.max.retries", 0))
         .withBackoffStrategy(new ExponentialBackoffStrategy(configuration.getLong(
                         "http.client.retry.config.exponential.backoffstrategy.maxinterval.millis",
                         ClientConfig.RetryConfig.DEFAULT_BACKOFF_MAX_DELAY),
                 configuration.getLong(
                         "http.client.retry.config.exponential.backoffstrategy.baseinterval.millis",
                         ClientConfig.RetryConfig.DEFAULT_BACKOFF_BASE_DELAY)))
      );

      return config;
   }
}
