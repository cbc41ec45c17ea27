/*
 * Fetches single configuration values and feature flags from the remote config service, given
 * cache keys built as service##name for global items or service##tenant##name for tenant items.
 * Each loader splits the key, calls ConfigOperations or FeaturesOperations, maps the returned
 * media to its value, and runs a handler on the business executor. That handler turns a not-found
 * response into a default and any other failure into a CompletionException. A key with the wrong
 * number of parts is logged and answered at once with the same default.
 */
package com.vmware.vidm.usergroup.cds;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.FeaturesOperations;
import com.vmware.vidm.config.GlobalConfigItemMedia;
import com.vmware.vidm.config.GlobalFeatureFlagMedia;
import com.vmware.vidm.config.TenantConfigItemMedia;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Loads configurations lazily from CDS.
 */
@Component
@ParametersAreNonnullByDefault
public class ConfigServiceLoadingFunction {
   private static final Logger log = LoggerFactory.getLogger(ConfigServiceLoadingFunction.class);
   /**
    * Must match the separator the providers use when they build cache keys, or the splits below
    * find the wrong part count.
    */
   private static final String CACHE_KEY_SEPARATOR = "##";

   public static final String LOADING_FROM_CDS = "Loading {} from CDS";

   private final ConfigOperations configOperations;
   private final FeaturesOperations featuresOperations;
   private final ContextPassingExecutor executor;

   /**
    * Passed as the last argument of every tenant config lookup; always true.
    */
   public static final Boolean TENANT_CONFIG_ITEM_ALLOW_DEFAULT_VALUE=true;

   public ConfigServiceLoadingFunction(final ConfigOperations configOperations,
                                       final FeaturesOperations featuresOperations,
                                       @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor) {
      this.configOperations = configOperations;
      this.featuresOperations = featuresOperations;
      this.executor = executor;
   }

   /**
    * Loads a global config value from CDS
    */
   public CompletableFuture<String> getGlobalConfigurationFromCds(String cacheKey) {
      log.info(LOADING_FROM_CDS, cacheKey);
      // split treats "##" as a regex with no special characters and drops trailing empty parts, so
      // "usergroup##" gives one part and is rejected, while "usergroup##a##b" gives three and is
      // rejected too.
      String[] keyParts = cacheKey.split(CACHE_KEY_SEPARATOR);
      if (keyParts.length != 2) {
         log.warn("Unexpected key, expected with format <service-name>##<config-name>, but found {}", cacheKey);
         return CompletableFuture.completedFuture("");
      }

      String serviceName = keyParts[0];
      String configName = keyParts[1];

      return configOperations.getGlobalConfigItem(serviceName, configName)
          .thenApply(GlobalConfigItemMedia::getValue)
          .handleAsync((result, throwable) -> throwable != null ? handleException(throwable, cacheKey, "") : result, executor);
   }

   /**
    * Loads a global feature flag value from CDS
    */
   public CompletableFuture<Boolean> getGlobalFeatureFlagFromCds(String cacheKey) {
      log.info(LOADING_FROM_CDS, cacheKey);
      String[] keyParts = cacheKey.split(CACHE_KEY_SEPARATOR);
      if (keyParts.length != 2) {
         log.warn("Unexpected key, expected with format <service-name>##<config-name>, but found {}", cacheKey);
         // A malformed key reads as a disabled flag.
         return CompletableFuture.completedFuture(false);
      }

      String serviceName = keyParts[0];
      String configName = keyParts[1];

      return featuresOperations.getGlobalFeatureFlag(serviceName, configName)
          .thenApply(GlobalFeatureFlagMedia::isEnabled)
          .handleAsync((result, throwable) -> throwable != null ? handleException(throwable, cacheKey, false) : result, executor);
   }

   /**
    * Loads a tenant config value from CDS.
    */
   public CompletableFuture<String> getTenantConfigurationFromCds(String cacheKey) {
      log.info(LOADING_FROM_CDS, cacheKey);
      // Needs exactly three parts; for example "usergroup##t1##cfg" gives service "usergroup",
      // tenant "t1" and config "cfg".
      String[] keyParts = cacheKey.split(CACHE_KEY_SEPARATOR);
      if (keyParts.length != 3) {
         log.warn("Unexpected key, expected with format <service-name>##<tenant-id>##<config-name>, but found {}", cacheKey);
         return CompletableFuture.completedFuture("");
      }

      String serviceName = keyParts[0];
      String tenantId = keyParts[1];
      String configName = keyParts[2];

      return configOperations.forTenant(tenantId)
          .getTenantConfigItem(serviceName, tenantId, configName, TENANT_CONFIG_ITEM_ALLOW_DEFAULT_VALUE)
          .thenApply(TenantConfigItemMedia::getValue)
          .handleAsync((result, throwable) -> throwable != null ? handleException(throwable, cacheKey, "") : result, executor);
   }

   /**
    * Only ScNotFoundException counts as an absent value and returns defaultValue. An
    * HttpServerException logs its response body and anything else logs the exception; both then
    * throw a CompletionException around the cleansed exception, so the returned future completes
    * exceptionally.
    */
   protected <T> T handleException(Throwable throwable, String key, T defaultValue) {
      Throwable cleansedException = ExceptionUtils.cleanseTop(throwable);

      if (cleansedException instanceof ScNotFoundException) {
         log.info("Did not find configuration [{}] in CDS", key);

         return defaultValue;
      } else if (cleansedException instanceof HttpServerException) {
         HttpServerException serverException = (HttpServerException) cleansedException;

        if(log.isErrorEnabled()){
            log.error("Failed to get configuration [{}] due to {}", key, serverException.getResponse().deserialize(String.class));
        }
      } else {
         log.error("Failed to get configuration [{}] due to ", key, cleansedException);
      }
      throw new CompletionException(cleansedException);
   }
}
