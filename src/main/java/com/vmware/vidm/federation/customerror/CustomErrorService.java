/*
 * Manages custom error records stored in a data service, with a per-tenant cache in front of
 * reads. Writes go to the data service first; update and delete then remove the cached entry with
 * retries, so the next cached read reloads from the store. Cached reads follow a cache-aside
 * pattern: a hit returns immediately, and a miss loads through getCustomError and saves the
 * result. Async steps run on the injected context-passing executor.
 */
package com.vmware.vidm.federation.customerror;

import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.federation.datastore.CustomErrorDataService;
import com.vmware.vidm.federation.datastore.exception.CustomErrorNotFoundException;
import com.vmware.vidm.federation.datastore.model.CustomError;

import jakarta.validation.Valid;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * It defines an interface for creating, retrieving, updating and deleting a custom error entity.
 */
@Service
@Validated
public class CustomErrorService {

  private static final Logger log = LoggerFactory.getLogger(CustomErrorService.class);

  /**
   * Cache removal is retried up to this many times; with the delay function below, attempt n waits
   * n × 500 in whatever unit RetryCompletableFuture uses, for example 500, 1000 and then 1500.
   */
  private static final int MAX_RETRIES = 3;
  private static final int RETRY_INTERVAL = 500;
  /**
   * Passed to saveQuietly as the lifetime of each cached entry.
   */
  static final long CACHE_DURATION_SECONDS = 60000L;

  private CustomErrorDataService customErrorDataService;
  private CacheService<CachedCustomError> customErrorCacheService;
  private ContextPassingExecutor executor;

  @Autowired
  public CustomErrorService(
      CustomErrorDataService customErrorDataService,
      @Qualifier("CUSTOM_ERROR_CACHE_SERVICE_BEAN") CacheService<CachedCustomError> customErrorCacheService,
      @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
    this.executor = executor;
    this.customErrorDataService = customErrorDataService;
    this.customErrorCacheService = customErrorCacheService;
  }

  public CustomError acustomError(){
    return customErrorDataService.acustomError();
  }

  /**
   * An empty Optional from the store becomes a failed future carrying CustomErrorNotFoundException
   * rather than a null result.
   */
  public CompletableFuture<CustomError> getCustomError(String tenantId, UUID customErrorId) {
    log.debug("Received call to get CustomError: {}", customErrorId);
    return customErrorDataService.get(tenantId, customErrorId).thenApplyAsync(customErrorOptional ->
        customErrorOptional.orElseThrow(
            () -> CustomErrorNotFoundException.withCustomErrorId(customErrorId.toString())), executor);
  }

  public CompletableFuture<CustomError> addCustomError(String tenantId, @Valid CustomError customError) {
    log.debug("Received call to add CustomError for tenant: {}", tenantId);
    // A missing id is reported as a failed future rather than a thrown exception, so callers see
    // every error through the future.
    if (customError.getId() == null) {
      return CompletableFutures.failed(new InvalidCustomErrorException().withInvalidId());
    }
    // Add does not touch the cache.
    return customErrorDataService.add(setBlanksToNull(customError), tenantId);
  }

  /**
   * The stored record is read first so the incoming object inherits its version and created date;
   * if it is missing, the chain fails with not-found and no update happens.
   */
  public CompletableFuture<CustomError> updateCustomError(@Valid CustomError customError, final String tenantId) {
    log.debug("Received call to update CustomError: {}", customError.getId());
    return customErrorDataService.get(tenantId, customError.getId())
        .thenApply(customErrorOptional -> customErrorOptional
                                .orElseThrow(() -> CustomErrorNotFoundException
                                    .withCustomErrorId(customError.getId().toString())))
        .thenApply(currentCustomError -> customError.withVersion(currentCustomError.getVersion())
                                                    .withCreatedDate(currentCustomError.getCreatedDate()))
        .thenComposeAsync(
            customErrorWithVersionAndCreatedDate -> customErrorDataService.update(
                setBlanksToNull(customErrorWithVersionAndCreatedDate), tenantId), executor)
        .thenApplyAsync(updatedCustomError -> {
          // The invalidation future is not awaited, so the update result is returned while cache
          // removal may still be retrying.
          invalidateCustomErrorCache(tenantId, updatedCustomError.getId());
          return updatedCustomError;
        }, executor);
  }

  public CompletableFuture<Void> deleteCustomError(String tenantId, UUID customErrorId) {
    log.debug("Received call to delete CustomError: {}", customErrorId);
    return customErrorDataService.delete(tenantId, customErrorId)
        .thenApplyAsync(voidResult -> {
          // As with update, cache removal runs in the background and its outcome does not affect
          // the returned future.
          invalidateCustomErrorCache(tenantId, customErrorId);
          return voidResult;
        }, executor);
  }

  public CompletableFuture<CustomError> getCustomErrorWithCache(String tenantId, UUID customErrorId) {
    log.debug("Received call to get CustomError: {}", customErrorId);
    // getQuietly and saveQuietly are used so that cache problems show up as a miss, not as a
    // failed read.
    return customErrorCacheService.getQuietly(tenantId, customErrorId.toString())
        .thenComposeAsync(cachedCustomErrorOpt -> {
          if (cachedCustomErrorOpt.isPresent()) {
            return CompletableFuture.completedFuture(cachedCustomErrorOpt.get().getCustomError());
          }
          return getCustomError(tenantId, customErrorId)
              .thenApply(customError -> {
                // The save future is not waited on, so the caller gets the error even if caching
                // it has not finished.
                customErrorCacheService.saveQuietly(tenantId, customError.getId().toString(),
                    CACHE_DURATION_SECONDS, new CachedCustomError(customError));
                return customError;
              });
        }, executor);
  }

  /**
   * Any failure left after the retries is swallowed by exceptionally, so the returned future
   * completes with null instead of propagating the error.
   */
  protected CompletableFuture<Void> invalidateCustomErrorCache(String tenantId, UUID customErrorUuid) {
    return
        RetryCompletableFuture.retryFuture(() -> customErrorCacheService.remove(tenantId, customErrorUuid.toString()),
            MAX_RETRIES,
            retryAttemptNum -> retryAttemptNum * RETRY_INTERVAL,
            executor)
            .exceptionally(e -> null);
  }

  /**
   * Mutates the passed object in place: defaultIfBlank turns null, "" or "  " into null and leaves
   * "Retry" unchanged, so blank text is stored as absent.
   */
  private CustomError setBlanksToNull(CustomError customError) {
    customError.setLinkText(StringUtils.defaultIfBlank(customError.getLinkText(), null));
    customError.setLinkUrl(StringUtils.defaultIfBlank(customError.getLinkUrl(), null));
    customError.setMessage(StringUtils.defaultIfBlank(customError.getMessage(), null));
    return customError;
  }

}
