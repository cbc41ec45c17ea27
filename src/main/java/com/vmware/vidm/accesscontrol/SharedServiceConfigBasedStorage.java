/*
 * Reads the shadow user list stored under a key in the shared service config store and parses its
 * JSON into ShadowUser objects. The fetch is wrapped in RetryCompletableFuture with exponential
 * backoff, and an empty result is marked for retry. An empty mutable list is returned, rather than
 * a failure, in three cases: the config data service bean is absent, the retried fetch ends with
 * no value, or the JSON does not parse.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.bootstrap.ShadowUser;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.interservice.datastore.ServiceConfigDataService;
import com.vmware.vidm.common.retry.backoff.ExponentialBackoffStrategy;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;

@Service
public class SharedServiceConfigBasedStorage implements ShadowUserStorage {
    private static final Logger log = LoggerFactory.getLogger(SharedServiceConfigBasedStorage.class);
    /**
     * Upper bound on the backoff interval passed to the exponential strategy.
     */
    private static final long MAX_BACKOFF_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10); //10 mins
    /**
     * Starting interval of 100 ms, which the exponential strategy grows from.
     */
    private static final long BASE_INTERVAL_MILLIS = 100L;
    /**
     * The TypeReference keeps the generic element type, so Jackson builds ShadowUser objects
     * rather than a list of maps.
     */
    private static final TypeReference<List<ShadowUser>> listTypeReference = new TypeReference<>() {};
    /**
     * A single static mapper shared by all calls; Jackson's ObjectMapper can be shared for reads
     * once it is configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private ServiceConfigDataService serviceConfigDataService;
    private int maxRetryAttempts;
    private ContextPassingExecutor executor;

    /**
     * The config data service may be missing, which loadShadowUserJson checks for.
     * maxRetryAttempts defaults to 20 when the property is unset.
     */
    @Autowired
    public SharedServiceConfigBasedStorage(@Nullable ServiceConfigDataService serviceConfigDataService,
                                           @Value("${accesscontrol.shared.config.fetch.max.retry.attempts:20}")
                                           int maxRetryAttempts,
                                           @Qualifier("businessOperationsExecutor")
                                           ContextPassingExecutor executor) {
        this.serviceConfigDataService = serviceConfigDataService;
        this.maxRetryAttempts = maxRetryAttempts;
        this.executor = executor;
    }

    /**
     * Leaves the service null and maxRetryAttempts at 0, so loadShadowUserJson takes the warning
     * path unless the fields are set.
     */
    @VisibleForTesting
    SharedServiceConfigBasedStorage() {
    }

    @Override
    public CompletableFuture<List<ShadowUser>> loadShadowUserJson(String key) {
        if (serviceConfigDataService == null) {
            log.warn("service config data service is unavailable for shadow user retrieval");
            return completedFuture(new ArrayList<>());
        }

        return fetchFromSharedServiceConfig(key);
    }

    private CompletableFuture<List<ShadowUser>> fetchFromSharedServiceConfig(final String key) {
        // The predicate returns true when the fetched Optional is empty, and is passed with
        // maxRetryAttempts, the backoff strategy and the executor. A present string is parsed; an
        // empty final result becomes an empty list.
        return RetryCompletableFuture.retryFuture(getCompletableFutureSupplier(key),
                                                  maxRetryAttempts,
                                                  new ExponentialBackoffStrategy(MAX_BACKOFF_INTERVAL_MILLIS,
                                                                                 BASE_INTERVAL_MILLIS),
                                                  (result, throwable) -> result.isEmpty(), executor)
                                     .thenApply(result -> result.map(this::deserialize).orElse(new ArrayList<>()));
    }

    /**
     * Parse failures are logged without the exception or the input, and yield an empty list.
     */
    private List<ShadowUser> deserialize(String shadowUserString) {
        try {
            return objectMapper.readValue(shadowUserString, listTypeReference);
        } catch (JsonProcessingException e) {
            log.error("Error parsing shadow user json");
            return new ArrayList<>();
        }
    }

    private Supplier<CompletableFuture<Optional<String>>> getCompletableFutureSupplier(String key) {
        // Each invocation of the supplier starts a new fetch on the executor, so every retry reads
        // the store again rather than reusing an earlier result.
        return () -> supplyAsync(() -> serviceConfigDataService.getConfigValue(key), executor);
    }

    @VisibleForTesting
    void setMaxRetryAttempts(int maxRetryAttempts) {
        this.maxRetryAttempts = maxRetryAttempts;
    }
}
