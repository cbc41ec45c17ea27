/*
 * Counts concurrent in-flight requests against a global and a tenant limit by running Lua scripts
 * on Redis, and lets a request through whenever Redis cannot answer. RedisTokenCounter holds a
 * fixed pair of global and tenant keys and remembers the configs of its latest acquire so that
 * cleanUp can trim expired entries. It hands each acquire and release to a
 * TokenCounterRedisClient. The client opens three Lettuce connections, loads both scripts and
 * stores their SHAs, then runs them through EVALSHA behind a Vert.x circuit breaker on its own
 * ForkJoinPool. If setup fails in the constructor, the client closes what it opened and retries in
 * the background, and until then acquire and release fail fast.
 */
package com.vmware.vidm.common.resiliency.throttle.counter;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.RedisClientFactory;
import com.vmware.vidm.common.resiliency.circuitbreaker.CircuitBreakers;
import com.vmware.vidm.common.resiliency.config.ConcurrencyThrottleConfig;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;

import io.lettuce.core.Range;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisNoScriptException;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisScriptingAsyncCommands;
import io.lettuce.core.api.async.RedisSortedSetAsyncCommands;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Vertx;

import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one global key and one tenant key, either of which may be null to skip that level, and
 * forwards acquire and release to the Redis client with those keys.
 */
@ParametersAreNonnullByDefault
public class RedisTokenCounter implements TokenCounter {

  private static final Logger log = LoggerFactory.getLogger(RedisTokenCounter.class);

  /**
   * Placeholder key sent to the Lua scripts in place of a key that is null or has no positive
   * limit; see getLuaKey.
   */
  private static final String NO_KEY = "nil";
  private final String globalKey;
  private final String tenantKey;
  private final TokenCounterRedisClient redisClient;
  /**
   * Written by each acquire call and read by cleanUp, so cleanUp uses whichever configs the most
   * recent acquire received; both start null, which makes cleanUp do nothing.
   */
  private ConcurrencyThrottleConfig globalThrottleConfig;
  private ConcurrencyThrottleConfig tenantThrottleConfig;

  public RedisTokenCounter(@Nullable final String globalKey,
      @Nullable final String tenantKey,
      TokenCounterRedisClient redisClient) {
    this.globalKey = globalKey;
    this.tenantKey = tenantKey;
    this.redisClient = redisClient;
  }

  @Override
  public CompletableFuture<Boolean> acquire(final String requestId,
      @Nullable final ConcurrencyThrottleConfig globalThrottleConfig,
      @Nullable final ConcurrencyThrottleConfig tenantThrottleConfig) {
    this.globalThrottleConfig = globalThrottleConfig;
    this.tenantThrottleConfig = tenantThrottleConfig;
    // Starting from an already completed future makes a synchronous throw inside
    // redisClient.acquire, such as the not-initialized check, surface as an exceptional future
    // that the handler below turns into true instead of a thrown exception.
    return CompletableFutures.COMPLETED_VOID_FUTURE.thenCompose(v -> redisClient.acquire(globalKey, globalThrottleConfig,
        tenantKey, tenantThrottleConfig, requestId)).exceptionally(e -> {
          // When exception occurs, sound the alarm as well as accept the request through
          log.error("Error acquiring token (globalKey={}, tenantKey={}) for {}"
              , globalKey, tenantKey, requestId, e);
          return true;
        });
  }

  @Override
  public CompletableFuture<Void> release(final String requestId) {
    // Uses the same wrapping as acquire but has no exceptionally stage, so a throw from the
    // client's initialization check reaches the caller as an exceptionally completed future; Redis
    // errors are already absorbed inside the client's release.
    return CompletableFutures.COMPLETED_VOID_FUTURE.thenCompose(v -> redisClient.release(globalKey, tenantKey, requestId));
  }

  /**
   * Only keys that are set and throttled by the last acquire's configs get cleaned. Nothing
   * happens until the client has initialized.
   */
  public void cleanUp() {
    if (globalKey != null && globalThrottleConfig != null) {
      redisClient.clean(globalKey, globalThrottleConfig);
    }
    if (tenantKey != null && tenantThrottleConfig != null) {
      redisClient.clean(tenantKey, tenantThrottleConfig);
    }
  }

  /**
   * Owns the Redis connections, the loaded Lua script SHAs, a circuit breaker and a worker pool;
   * acquire and release require isInitialized to be true.
   */
  public static class TokenCounterRedisClient {

    @VisibleForTesting
    static final String LUA_COUNTER_SCRIPT_RESOURCE_FILE_NAME = "token_counter_concurrent_throttle.lua";
    static final String LUA_RELEASE_SCRIPT_RESOURCE_FILE_NAME = "token_release.lua";
    @VisibleForTesting
    static final String KEY_PREFIX = "v1.";

    @VisibleForTesting
    static final int CIRCUIT_BREAKER_MAX_FAILURES = 10;
    /**
     * Added to the Redis command timeout to form the breaker timeout, e.g. a 2000 ms Redis timeout
     * gives 2005 ms, so the connection's own timeout fires before the breaker's.
     */
    private static final long CIRCUIT_BREAKER_TIMEOUT_MILLIS = 5;
    private static final long CIRCUIT_BREAKER_RESET_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);
    private static final int INIT_RETRY_DELAY_IN_MILLIS = 1000;
    /**
     * Value the counter script returns in a slot whose limit is already reached.
     */
    private static final int TOKENS_USED_UP = -1;

    final CircuitBreaker circuitBreaker;
    @VisibleForTesting
    final String counterScriptFileContent;
    /**
     * Set while a reload of the counter script is in flight and cleared when it finishes either
     * way, so concurrent NOSCRIPT failures start at most one reload.
     */
    @VisibleForTesting
    AtomicBoolean reloadCounterLuaScript = new AtomicBoolean(false);
    /**
     * Holds the SHA returned by SCRIPT LOAD in initializeNow; Redis derives it from the script
     * text, so a later reload of the same content yields the same value and the stored SHA stays
     * usable.
     */
    String counterScriptSha;
    AtomicBoolean reloadReleaseLuaScript = new AtomicBoolean(false);
    String releaseScriptSha;

    private RedisScriptingAsyncCommands<String, String> asyncCommands;
    private RedisSortedSetAsyncCommands<String, String> cleanupCommand;
    private RedisScriptingAsyncCommands<String, String> scriptLoadCommand;
    private RedisClient redisClient;
    private final long circuitBreakerTimeoutMillis;
    private final String releaseScriptFileContent;
    private ContextPassingExecutor executor;
    private RedisConfiguration redisConfiguration;
    /**
     * Volatile because asynchronous init writes it on an executor thread while request threads
     * read it.
     */
    private volatile boolean isInitialized;
    private StatefulRedisConnection<String, String> asyncCommandConn;
    private StatefulRedisConnection<String, String> cleanupCommandConn;
    private StatefulRedisConnection<String, String> scriptLoadCommandConn;

    public TokenCounterRedisClient(final RedisConfiguration redisConfiguration) {
      this(redisConfiguration, Vertx.vertx());
    }

    public TokenCounterRedisClient(final RedisConfiguration redisConfiguration, final Vertx vertx) {
      // Names each worker with its pool index so Redis work can be told apart in thread dumps and
      // logs.
      ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory = pool -> {
        ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory
            .newThread(pool);
        worker.setName("redis-token-counter-pool-" + worker.getPoolIndex());
        return worker;
      };
      // Parallelism equals the CPU count, the final true puts the pool in async FIFO mode, and the
      // handler logs any exception escaping a worker.
      executor = new ContextPassingExecutor(new ForkJoinPool(
          Runtime.getRuntime().availableProcessors(), threadFactory,
          (t, error) -> log.error("ALERT!! Thread"
              + t.getName() + "threw an uncaught exception", error),true));
      this.redisConfiguration = redisConfiguration;
      circuitBreakerTimeoutMillis =
          redisConfiguration.getTimeout().toMillis() + CIRCUIT_BREAKER_TIMEOUT_MILLIS;
      CircuitBreakerOptions circuitBreakerOptions = new CircuitBreakerOptions()
          .setMaxFailures(CIRCUIT_BREAKER_MAX_FAILURES)
          .setTimeout(circuitBreakerTimeoutMillis)
          .setResetTimeout(CIRCUIT_BREAKER_RESET_TIMEOUT_MILLIS)
          .setFallbackOnFailure(false);

      counterScriptFileContent = getScriptFileContent(LUA_COUNTER_SCRIPT_RESOURCE_FILE_NAME);

      releaseScriptFileContent = getScriptFileContent(LUA_RELEASE_SCRIPT_RESOURCE_FILE_NAME);

      circuitBreaker = CircuitBreaker.create(getClass().getSimpleName(), vertx,
          circuitBreakerOptions);
      setupCircuitBreakerForAcquireCall();

      // On failure the partly opened connections are closed before asyncInit retries, because
      // initializeNow opens fresh ones on every attempt.
      try {
        initializeNow();
      } catch (Exception e) {
        log.info("Cannot initialize redis, will retry asynchronously", e);
        close();
        asyncInit();
      }
    }

    private CompletableFuture<Void> asyncInit() {
      // Retries practically without end; the delay is 1000 ms times nextDelay, and each failed
      // attempt closes what it opened before rethrowing so the next try starts from nothing.
      return RetryCompletableFuture.supplyAsync(
          () -> {
            try {
              initializeNow();
              return null;
            } catch (Exception e) {
              close();
              throw e;
            }
          },
          Integer.MAX_VALUE,
          retryAttempt -> INIT_RETRY_DELAY_IN_MILLIS * nextDelay(retryAttempt),
          executor);
    }

    /**
     * Doubling factor capped at 30: attempts 1 to 5 give 1, 2, 4, 8 and 16, and attempt 6 onward
     * gives 30, i.e. waits of 1 s up to 16 s, then 30 s each.
     */
    private int nextDelay(int retryAttempt) {
      return retryAttempt > 5 ? 30 : (int) Math.pow(2, (retryAttempt-1));
    }

    private void initializeNow() {
      // Makes repeated calls do nothing once a previous attempt has succeeded.
      if (isInitialized) {
        return;
      }

      // Three separate connections keep acquire/release traffic, cleanup commands and script
      // loading, which has its own configured timeout, on distinct command queues.
      redisClient = RedisClientFactory.createClient(redisConfiguration);

      // Redis Command to execute the ACQUIRE txn
      asyncCommandConn = redisClient.connect();
      asyncCommandConn.setTimeout(redisConfiguration.getTimeout());
      asyncCommands = asyncCommandConn.async();
      // Redis command to execute removal of expired tokens
      cleanupCommandConn = redisClient.connect();
      cleanupCommandConn.setTimeout(redisConfiguration.getTimeout());
      cleanupCommand = cleanupCommandConn.async();
      // Redis command to load the counter and release lua scripts
      scriptLoadCommandConn = redisClient.connect();
      scriptLoadCommandConn.setTimeout(redisConfiguration.getLuaScriptLoadTimeout());
      scriptLoadCommand = scriptLoadCommandConn.async();
      try {
        // Blocks the calling thread until both scripts load or the load timeout elapses;
        // isInitialized becomes true only after both SHAs are stored, so no request runs without a
        // SHA.
        this.counterScriptSha = loadLuaScript(
            LUA_COUNTER_SCRIPT_RESOURCE_FILE_NAME, counterScriptFileContent).get(
            redisConfiguration.getLuaScriptLoadTimeout().toMillis(), TimeUnit.MILLISECONDS);
        this.releaseScriptSha = loadLuaScript(
            LUA_RELEASE_SCRIPT_RESOURCE_FILE_NAME, releaseScriptFileContent).get(
            redisConfiguration.getLuaScriptLoadTimeout().toMillis(), TimeUnit.MILLISECONDS);
        this.isInitialized = true;
      } catch (Exception e) {
        throw new RuntimeException("Could not load Script files to Redis server", e);
      }
    }

    /**
     * @param globalThrottleConfig null - disable throttling on the global key
     * @param tenantThrottleConfig null - disable throttling on the tenant key
     * @return COMPLETED_FUTURE(true) if token acquired successfully COMPLETED_FUTURE(false) if the
     *      maxRequestsLimit is reached COMPLETED_FUTURE(true) if the Redis call fails
     */
    public CompletableFuture<Boolean> acquire(@Nullable final String globalKey,
        @Nullable final ConcurrencyThrottleConfig globalThrottleConfig,
        @Nullable final String tenantKey,
        @Nullable final ConcurrencyThrottleConfig tenantThrottleConfig,
        final String requestId) {
      // Throws synchronously when not initialized; RedisTokenCounter wraps this call so the throw
      // becomes an exceptional future.
      checkInitialization();
      // Circuit Breaker prevents too many requests reaching the Redis server while Redis is in
      // down state, hence prevents stampeding herd effect when Redis comes back healthy.
      return CircuitBreakers.executeWithBreaker(circuitBreaker, () -> {

        // The expiry window is the larger of the two positive timeouts. Example: global 30 s and
        // tenant 60 s give maxTimeout 60, so at now = 1,000,000 ms the cutoff is 940,000 ms; with
        // neither config set, maxTimeout stays 0 and the cutoff equals now.
        long maxTimeout = 0L;
        if (globalThrottleConfig != null && globalThrottleConfig.getTimeoutInSeconds() > 0) {
          maxTimeout = globalThrottleConfig.getTimeoutInSeconds();
        }
        if (tenantThrottleConfig != null
            && tenantThrottleConfig.getTimeoutInSeconds() > maxTimeout) {
          maxTimeout = tenantThrottleConfig.getTimeoutInSeconds();
        }
        final long currentTimestamp = System.currentTimeMillis();
        final long expiredTimestamp = (currentTimestamp - TimeUnit.SECONDS.toMillis(maxTimeout));
        // A missing config yields limit 0, which getLuaKey turns into the placeholder key for that
        // level.
        int globalMaxRequests =
            (globalThrottleConfig != null) ? globalThrottleConfig.getMaxConcurrentRequests() : 0;
        int tenantMaxRequests =
            (tenantThrottleConfig != null) ? tenantThrottleConfig.getMaxConcurrentRequests() : 0;
        // All seven values go to the script as KEYS in a fixed order (global key, global limit,
        // tenant key, tenant limit, request id, now, expiry cutoff), which the script reads by
        // position.
        return runLuaScript(
            LUA_COUNTER_SCRIPT_RESOURCE_FILE_NAME,
            counterScriptFileContent,
            counterScriptSha,
            reloadCounterLuaScript,
            getLuaKey(globalKey, globalMaxRequests),
            String.valueOf(globalMaxRequests),
            getLuaKey(tenantKey, tenantMaxRequests),
            String.valueOf(tenantMaxRequests),
            requestId,
            String.valueOf(currentTimestamp),
            String.valueOf(expiredTimestamp));
      }, executor).thenApply(tokensUsed -> {
        log.debug("Number of tokens used: {} for {} and {} for {}",
            tokensUsed[0], globalKey, tokensUsed[1], tenantKey);
        // Slot 0 reports the global key and slot 1 the tenant key; a null key counts as acquired
        // whatever its slot holds, and both levels must succeed for true.
        boolean acquiredGlobal = (globalKey == null) || (tokensUsed[0] != TOKENS_USED_UP);
        boolean acquiredTenant = (tenantKey == null) || (tokensUsed[1] != TOKENS_USED_UP);
        return acquiredGlobal && acquiredTenant;
      }).exceptionally(ex -> {
      // When exception occurs, sound the alarm as well as accept the request through
        Throwable t = ExceptionUtils.cleanseTop(ex);
        log.error("Unexpected error during acquire call for globalKey:{}, tenantKey:{}, requestId:{}. Exception {}:{}"
            , globalKey, tenantKey, requestId, t.getClass().getName(), t.getMessage());
        return true;
      });
    }

    public CompletableFuture<Void> release(final String globalKey, String tenantKey,
        final String requestId) {
      checkInitialization();
      // A limit of 1 is passed so only a null key becomes the placeholder; release targets every
      // non-null key, even one whose acquire had no limit.
      return CircuitBreakers.executeWithBreaker(circuitBreaker, () -> runLuaScript(
          LUA_RELEASE_SCRIPT_RESOURCE_FILE_NAME,
          releaseScriptFileContent,
          releaseScriptSha,
          reloadReleaseLuaScript,
          getLuaKey(globalKey, 1),
          getLuaKey(tenantKey, 1),
          requestId), executor)
          .thenAccept(tokensReleased -> log.debug("Number of tokens released: {} for {} and {} for {}",
              tokensReleased[0], globalKey, tokensReleased[1], tenantKey)).exceptionally(ex -> {
            // When exception occurs, sound the alarm and complete normally
            Throwable t = ExceptionUtils.cleanseTop(ex);
            log.error("Unexpected error during release call for globalKey:{}, tenantKey:{}, requestId:{}. Exception {}:{}"
                , globalKey, tenantKey, requestId, t.getClass().getName(), t.getMessage());
            return null;
          });
    }

    public void clean(final String name, final ConcurrencyThrottleConfig throttleConfig) {
      if (isInitialized) {
        // Removes members of the sorted set KEY_PREFIX + name scored from 0 to now minus the
        // timeout, e.g. a 60 s timeout at now = 1,000,000 ms drops scores up to 940,000; the
        // command's future is not awaited.
        final long expiringTimestamp = (System.currentTimeMillis() - TimeUnit.SECONDS
            .toMillis(throttleConfig.getTimeoutInSeconds()));
        cleanupCommand.zremrangebyscore(KEY_PREFIX + name,
            Range.create(0, expiringTimestamp));
      }
    }

    public boolean isInitialized() {
      return isInitialized;
    }

    @PreDestroy
    public void close() {
      // Cleared first so acquire and release are rejected while resources are torn down; also
      // called after failed init attempts, where some fields may still be null, and each resource
      // is closed in its own try so one failure does not stop the rest.
      isInitialized = false;
      if (asyncCommandConn != null) {
        try {
          asyncCommandConn.close();
        } catch (Exception e) {
          log.info("asyncCommands closed exceptionally: " + e.getMessage());
        }
      }
      if (cleanupCommandConn != null) {
        try {
          cleanupCommandConn.close();
        } catch (Exception e) {
          log.info("cleanupCommand closed exceptionally: " + e.getMessage());
        }
      }
      if (scriptLoadCommandConn != null) {
        try {
          scriptLoadCommandConn.close();
        } catch (Exception e) {
          log.info("scriptLoadCommand closed exceptionally: " + e.getMessage());
        }
      }
      if (circuitBreaker != null) {
        try {
          circuitBreaker.close();
        } catch (Exception e) {
          log.info("circuitBreaker closed exceptionally: " + e.getMessage());
        }
      }
      if (redisClient != null) {
        try {
          redisClient.shutdown();
        } catch (Exception e) {
          log.info("redisClient shutdown exceptionally: " + e.getMessage());
        }
      }
    }

    @VisibleForTesting
    CompletableFuture<Long[]> runLuaScript(final String scriptFilename,
        final String scriptContent,
        final String scriptSha, AtomicBoolean reloadLuaScript,
        final String... keys) {
      // MULTI output arrives as a list of counts that is copied into a Long array, which callers
      // index at 0 and 1.
      return asyncCommands.evalsha(scriptSha, ScriptOutputType.MULTI, keys).toCompletableFuture()
          .thenApply(tokensRemaining -> ((List<Long>)tokensRemaining).toArray(new Long[2]))
          .exceptionally(throwable -> {
            Throwable e = ExceptionUtils.cleanse(throwable);
            log.error("error", e);
            // NOSCRIPT means the server no longer has the script, e.g. after a restart; this call
            // still fails, but compareAndSet lets only one reload run at a time and whenComplete
            // clears the flag whether the reload succeeds or not.
            if (e instanceof RedisNoScriptException) {
              // when the lua script is not loaded, reload it asynchronously
              log.warn("LUA script {} is not loaded. Could be a new Redis instance or restart of "
                  + "redis. Reloading script asynchronously", scriptFilename);
              if (reloadLuaScript.compareAndSet(false, true)) {
                reLoadLuaScript(scriptFilename, scriptContent, scriptSha)
                    .whenComplete((result, t) -> reloadLuaScript.set(false));
              }
            }
            // Rethrown so the failure reaches the exceptionally stage of acquire or release, which
            // log it and answer without blocking the request.
            throw new CompletionException(e);
          });
    }


    /**
     * Only logs state transitions; acquire and release both run through this one breaker.
     */
    private void setupCircuitBreakerForAcquireCall() {
      circuitBreaker
          .openHandler(
              v -> log.warn("Circuit Breaker transitioned to OPEN state"))
          .halfOpenHandler(
              v -> log.warn("Circuit Breaker transitioned to HALF-OPEN state"))
          .closeHandler(v -> log.info("Circuit Breaker transitioned to CLOSED state"));
    }


    private CompletableFuture<Void> reLoadLuaScript(final String scriptFileName,
        final String scriptContent,
        final String scriptSha) {
      // Checks SCRIPT EXISTS first so a script that is already back on the server is not loaded
      // again; errors are logged and rethrown wrapped in a RuntimeException.
      return scriptLoadCommand.scriptExists(scriptSha)
          .toCompletableFuture()
          .thenApply(booleanList -> booleanList.get(0))
          .thenCompose(scriptExists -> {
            if (scriptExists) {
              return CompletableFutures.COMPLETED_VOID_FUTURE;
            }
            log.info("Loading LUA script from file: {} with SHA: {}",
                scriptFileName, scriptSha);
            return loadLuaScript(scriptFileName, scriptContent)
                .thenAccept(
                    sha -> log.debug("Loaded LUA script with SHA: {} successfully", scriptSha));

          })
          .exceptionally(ex -> {
            log.error("Exception when loading LUA script {}", scriptSha, ex);
            throw new RuntimeException(ex);
          });
    }

    /**
     * Completes with the SHA that Redis computes for the script body.
     */
    private CompletableFuture<String> loadLuaScript(final String scriptFileName,
        final String scriptContent) {
      log.info("Loading LUA script from file: {}", scriptFileName);
      return scriptLoadCommand.scriptLoad(scriptContent).toCompletableFuture();
    }

    /**
     * Example: ("tenantA", 5) returns "tenantA", while (null, 5) or ("tenantA", 0) returns the
     * placeholder.
     */
    @VisibleForTesting
    String getLuaKey(@Nullable final String key, final int limits) {
      return ((key != null) && (limits > 0)) ? key : NO_KEY;
    }

    private String getScriptFileContent(String scriptFileName) {
      // Reads the script from the classpath as UTF-8 during construction; an I/O failure is
      // wrapped in a RuntimeException that fails the constructor.
      try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(scriptFileName)) {
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new RuntimeException("Failed to load script file from classpath: "+scriptFileName, e);
      }
    }

    private void checkInitialization() {
      // RedisCommandExecutionException is unchecked, so acquire and release stop here before the
      // breaker or executor is touched.
      if (!isInitialized ) {
        throw new RedisCommandExecutionException("Cache initialization is not successful. The operation cannot be performed.");
      }
    }
  }
}
