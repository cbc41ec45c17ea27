/*
 * Shared helpers for adapter connections: mapping a failure to a
 * ProvisioningConnectionFailedException and building the HTTP client configuration for an adapter.
 * handleConnectionFailure serves as an exceptionally handler in AdapterClient and
 * ProvisioningAuthProvider. It always throws, so its generic return type lets it fit any future.
 * buildClientConfig disables context forwarding and the circuit breaker, and takes pool size and
 * idle timeout from the adapter config or from the defaults here.
 */
package com.vmware.vidm.usergroup.provisioning.connection;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.usergroup.model.business.AdapterConfig;
import com.vmware.vidm.usergroup.provisioning.exceptions.ClientCredentialAuthFailedException;
import com.vmware.vidm.usergroup.provisioning.exceptions.ProvisioningConnectionFailedException;

import jakarta.annotation.Nullable;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class ProvisioningConnectionUtil {

  private static final Logger log = LoggerFactory.getLogger(ProvisioningConnectionUtil.class);
  /**
   * Default idle timeout in seconds and default pool size, used when no adapter config is given.
   */
  public static final int DEFAULT_TIMEOUT = 120;
  public static final int DEFAULT_CONCURRENCY = 20;
  public static final int NO_HTTP_STATUS_CODE = -1;

  private ProvisioningConnectionUtil() {

  }

  public static <T> T handleConnectionFailure(final String configName, final Throwable t) {
    // The throwable is cleansed before its type is tested, so the checks below see the cleansed
    // exception rather than the one passed in.
    final Throwable throwable = ExceptionUtils.cleanse(t);
    // Token acquisition failures keep their own exception kind, apart from server status failures.
    if (throwable instanceof ClientCredentialAuthFailedException) {
      log.error("Failed during acquiring authorization token", throwable);
      throw ProvisioningConnectionFailedException.forFailureAcquiringToken(
          (ClientCredentialAuthFailedException) throwable
      );
    } else if (throwable instanceof HttpServerException) {
      // Status and body are read from the server response and carried into the thrown exception.
      final Response httpResponse = ((HttpServerException) throwable).getResponse();
      final String responseBody = httpResponse.deserialize(String.class);
      final int status = httpResponse.getStatus();
      log.warn("Failed to reach the server for provisioning config {}. status code: {}, response body: {}",
          configName,
          status,
          responseBody);
      throw ProvisioningConnectionFailedException.forFailureStatus(
          (HttpServerException) throwable,
          status,
          responseBody
      );
    } else {
      // Anything else, such as a failure to connect, becomes a generic connection failure.
      log.error("Unexpected failure while trying to reach server for provisioning config {}", configName, throwable);
      throw ProvisioningConnectionFailedException.forConnectionFailure(throwable);
    }
  }

  public static ClientConfig buildClientConfig(@Nullable final AdapterConfig adapterConfig) {
    return buildClientConfig(adapterConfig, Optional.empty());
  }

  public static ClientConfig buildClientConfig(@Nullable final AdapterConfig adapterConfig,
      final Optional<ClientConfig.RetryConfig> retryConfig) {
    ClientConfig clientConfig = ClientConfig.newConfig()
        .withContextForwardingEnabled(false)
        .withCircuitBreakerEnabled(false)
        .withRetryConfig(retryConfig.orElseGet(() -> new ClientConfig.RetryConfig().withMaxRetries(0)));

    if (adapterConfig != null) {
      clientConfig = clientConfig
          .withMaxPoolSize(adapterConfig.getMaxConcurrency())
          .withIdleTimeoutSeconds(adapterConfig.getTimeoutInSeconds());
    } else {
      // E.g. a null adapter config gives a pool of 20 and a 120-second idle timeout.
      log.debug("Building client with default connection configs");
      clientConfig = clientConfig
          .withMaxPoolSize(DEFAULT_CONCURRENCY)
          .withIdleTimeoutSeconds(DEFAULT_TIMEOUT);
    }

    return clientConfig;
  }
}
