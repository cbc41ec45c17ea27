/*
 * Enforces global and per-tenant token-bucket limits through a Lua script that runs on Redis, so
 * both buckets are checked and updated in one server call. The constructor builds a worker pool
 * and a circuit breaker, then tries to connect and load the script; if that fails it closes what
 * it opened and keeps retrying in the background with growing delays. Each acquire call requires
 * successful initialization, runs the script through the circuit breaker, and turns the two
 * remaining-token values into one decision. Breaker fallbacks and errors give an empty Optional
 * rather than false. Breaker transitions are reported to a state handler and reflected in
 * getCounterState.
 */
package com.vmware.vidm.common.resiliency.ratelimit.counter;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.RedisClientFactory;
import com.vmware.vidm.common.resiliency.circuitbreaker.CircuitBreakers;
import com.vmware.vidm.common.resiliency.config.RedisConfiguration;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisNoScriptException;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisScriptingAsyncCommands;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.CircuitBreakerState;
import io.vertx.core.Vertx;

import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class RedisCounter implements RateCounter {

  private static final Logger log = LoggerFactory.getLogger(RedisCounter.class);

  /**
   * Sent to the script in place of a key when the key is null or its limit is negative.
   */
  private static final String NO_KEY = "nil";

  private static final String LUA_SCRIPT_RESOURCE_FILE_NAME = "token_bucket_rate_limiter.lua";
  /**
   * The breaker timeout is the connection's command timeout plus this margin, e.g. a configured
   * 500 ms gives 510 ms, so the connection's own timeout normally fires first.
   */
  private static final long CIRCUIT_BREAKER_TIMEOUT_ADDITIONAL_MILLIS = 10;
  private static final int CIRCUIT_BREAKER_MAX_FAILURES = 10;
  private static final long CIRCUIT_BREAKER_RESET_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
  /**
   * Multiplied by nextDelay, so retries wait 1, 2, 4, 8 and 16 seconds for attempts 1 to 5 and 30
   * seconds after that.
   */
  private static final int INIT_RETRY_DELAY_IN_MILLIS = 1000;

  private RedisScriptingAsyncCommands<String, String> commands;
  private CircuitBreaker circuitBreaker;
  private Consumer<RateCounter.CounterState> stateChangeHandler;
  private RedisScriptingAsyncCommands<String, String> scriptLoadCommand;
  private RedisClient redisClient;
  private String redisLuaScriptContent;
  /**
   * Ensures only one script reload runs at a time when many calls see a missing script at once.
   */
  private AtomicBoolean reloadLuaScriptInProgress = new AtomicBoolean(false);
  private String rateLimitScriptSha;
  private long fillIntervalInMillis = DEFAULT_FILL_INTERVAL_IN_MILLIS;
  private StampedLock stampedLock = new StampedLock();
  private ContextPassingExecutor executor;
  /**
   * Volatile because acquire threads read it while the init retry thread or close writes it.
   */
  private volatile boolean isInitialized;
  private Vertx vertx;
  private RedisConfiguration redisConfiguration;
  private StatefulRedisConnection<String, String> commandConn;
  private StatefulRedisConnection<String, String> scriptLoadConn;

  /**
   * Uses its own Vertx instance and a state handler that ignores transitions.
   */
  public RedisCounter(final RedisConfiguration redisConfiguration) {
    this(Vertx.vertx(), redisConfiguration, state -> {
    });
  }

  @VisibleForTesting
  RedisCounter(
      final RedisConfiguration redisConfiguration,
      final Consumer<RateCounter.CounterState> stateChangeHandler) {
    this(Vertx.vertx(), redisConfiguration, stateChangeHandler);
  }

  private RedisCounter(
      final Vertx vertx,
      final RedisConfiguration redisConfiguration,
      final Consumer<RateCounter.CounterState> stateChangeHandler) {
    this.vertx = vertx;
    this.redisConfiguration = redisConfiguration;
    this.stateChangeHandler = stateChangeHandler;

    final ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory = pool -> {
      final ForkJoinWorkerThread worker =
          ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
      worker.setName("redis-ratelimit-pool-" + worker.getPoolIndex());
      return worker;
    };

    // A pool sized to the processor count in async (FIFO) mode; it runs both the breaker tasks and
    // the init retries, and logs any uncaught worker exception.
    this.executor = new ContextPassingExecutor(
        new ForkJoinPool(
            Runtime.getRuntime().availableProcessors(),
            threadFactory,
            (t, e) -> log.error(
                "ALERT!! Thread" + t.getName() + "threw an uncaught exception",
                e),
            true)
    );

    // Opens after 10 failures, tries half-open after 30 seconds, and calls the fallback on each
    // failure.
    final CircuitBreakerOptions circuitBreakerOptions =
        new CircuitBreakerOptions()
            .setMaxFailures(CIRCUIT_BREAKER_MAX_FAILURES)
            .setTimeout(
                redisConfiguration.getTimeout().toMillis() + CIRCUIT_BREAKER_TIMEOUT_ADDITIONAL_MILLIS
            )
            .setResetTimeout(CIRCUIT_BREAKER_RESET_TIMEOUT_MILLIS)
            .setFallbackOnFailure(true);

    this.circuitBreaker =
        CircuitBreaker.create(getClass().getSimpleName(), vertx, circuitBreakerOptions);
    // Handlers are registered before initialization so no state transition is missed.
    setupCircuitBreakerForAcquireCall();

    // The constructor never throws on a Redis failure; it releases partly opened connections and
    // falls back to background retries.
    try {
      initializeNow();
    } catch (final Exception e) {
      log.warn("Cannot initialize redis, will retry asynchronously", e);
      close();
      asyncInit();
    }
  }

  /**
   * Retries up to Integer.MAX_VALUE times; each failed attempt closes its connections before
   * rethrowing, so the next attempt starts from fresh clients.
   */
  private CompletableFuture<Boolean> asyncInit() {
    return RetryCompletableFuture.supplyAsync(
        () -> {
          try {
            initializeNow();
            return null;
          } catch (final Exception e) {
            close();
            throw e;
          }
        },
        Integer.MAX_VALUE,
        retryAttempt -> INIT_RETRY_DELAY_IN_MILLIS * nextDelay(retryAttempt),
        this.executor
    );
  }

  private int nextDelay(final int retryAttempt) {
    // Example: attempt 3 gives 2^2 = 4, attempt 6 or later gives a flat 30.
    return retryAttempt > 5 ? 30 : (int) Math.pow(2, retryAttempt - 1);
  }

  protected void initializeNow() {
    log.info("Start redis client initialization");
    // Keeps a late retry from replacing connections that are already working.
    if (isInitialized) {
      log.info("Redis client is already initialized");
      return;
    }
    // Two connections are opened so acquire commands use the short command timeout while script
    // loading uses its own, separate timeout.
    redisClient = RedisClientFactory.createClient(redisConfiguration);
    commandConn = redisClient.connect();
    commandConn.setTimeout(redisConfiguration.getTimeout());
    commands = commandConn.async();
    scriptLoadConn = redisClient.connect();
    scriptLoadConn.setTimeout(redisConfiguration.getLuaScriptLoadTimeout());
    scriptLoadCommand = scriptLoadConn.async();

    try (final InputStream inputStream = getClass().getClassLoader().getResourceAsStream(
        LUA_SCRIPT_RESOURCE_FILE_NAME)) {
      this.redisLuaScriptContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      // Blocks until the script SHA is known, bounded by the script-load timeout; isInitialized is
      // set only after this, so acquire never runs evalsha without a SHA.
      loadLuaScript()
          .get(redisConfiguration.getLuaScriptLoadTimeout().toMillis(), TimeUnit.MILLISECONDS);
      this.isInitialized = true;
      log.info("End redis client initialization");
    } catch (final Exception e) {
      final String errorMsg = "Unable to load LUA script to server";
      log.error("Unable to load LUA script file: {} to server", LUA_SCRIPT_RESOURCE_FILE_NAME, e);
      // Rethrown so the constructor or asyncInit can close and retry.
      throw new RuntimeException(errorMsg, e);
    }
  }

  @Override
  public CompletableFuture<Optional<Boolean>> acquire(
      @Nullable final String globalKey,
      final int globalRequestsPerMinute,
      @Nullable final String tenantKey,
      final int tenantRequestsPerMinute) {
    // Throws synchronously instead of returning a failed future, so callers must handle the
    // exception before Redis is reachable.
    checkInitialization();

    return acquire(
        globalKey,
        globalRequestsPerMinute,
        ONE_TOKEN,
        tenantKey,
        tenantRequestsPerMinute,
        ONE_TOKEN
    );
  }

  @Override
  public CompletableFuture<Optional<Boolean>> acquire(
      @Nullable final String globalKey,
      final int globalRequestsPerMinute,
      final int globalTokensRequested,
      @Nullable final String tenantKey,
      final int tenantRequestsPerMinute,
      final int tenantTokensRequested) {
    checkInitialization();

    // The script call runs on the pool under the breaker, whose timeout and failure count cover
    // it.
    return CircuitBreakers.executeWithBreaker(
        circuitBreaker,
        () -> runAcquireLuaScript(
            globalKey,
            globalRequestsPerMinute,
            globalTokensRequested,
            tenantKey,
            tenantRequestsPerMinute,
            tenantTokensRequested
        ).thenApply(Optional::of),
        this.executor
    )
        .thenApply(
            tokensRemainingOptional -> tokensRemainingOptional.map(
                tokensRemaining -> {
                  // Index 0 is the global result and index 1 the tenant result; a negative value
                  // means that bucket refused. A bucket is skipped under the same rule getLuaKey
                  // uses to send NO_KEY. Example: [5, -1] with both keys set gives true and false,
                  // so the call returns false.
                  boolean acquiredGlobal =
                      globalKey == null
                          || globalRequestsPerMinute < 0
                          || tokensRemaining[0] >= 0;
                  boolean acquiredTenant =
                      tenantKey == null
                          || tenantRequestsPerMinute < 0
                          || tokensRemaining[1] >= 0;
                  return acquiredGlobal && acquiredTenant;
                })
        )
        .exceptionally(
            ex -> {
              // Any failure becomes an empty Optional, so callers can tell "unknown" apart from a
              // real refusal.
              log.error(
                  "Unexpected error during acquire call for globalKey: {}, tenantKey: {}, Exception: {}",
                  globalKey,
                  tenantKey,
                  ExceptionUtils.cleanseTop(ex).getMessage());
              return Optional.empty();
            }
        );
  }

  @Override
  public RateCounter.CounterState getCounterState() {
    // Half-open and open both count as unavailable; only a closed breaker after successful
    // initialization is available.
    return isInitialized && this.circuitBreaker.state() == CircuitBreakerState.CLOSED
           ? RateCounter.CounterState.AVAILABLE
           : RateCounter.CounterState.UNAVAILABLE;
  }

  boolean isInitialized() {
    return this.isInitialized;
  }

  @PreDestroy
  public void close() {
    // Cleared first so acquire calls start failing fast while connections are being torn down.
    isInitialized = false;
    if (this.redisClient != null) {
      this.redisClient.shutdown();
    }
    if (this.commandConn != null) {
      try {
        this.commandConn.close();
      } catch (final Exception e) {
        log.info("commands connection closed exceptionally: " + e.getMessage());
      }
    }
    if (this.scriptLoadConn != null) {
      try {
        this.scriptLoadConn.close();
      } catch (final Exception e) {
        log.info("scriptLoad connection closed exceptionally: " + e.getMessage());
      }
    }
    if (this.circuitBreaker != null) {
      try {
        this.circuitBreaker.close();
      } catch (final Exception e) {
        log.info("circuitBreaker closed exceptionally: " + e.getMessage());
      }
    }
    if (this.redisClient != null) {
      try {
        this.redisClient.shutdown();
      } catch (final Exception e) {
        log.info("redisClient shutdown exceptionally: " + e.getMessage());
      }
    }

  }

  @VisibleForTesting
  void setFillIntervalInMillis(final long fillIntervalInMillis) {
    this.fillIntervalInMillis = fillIntervalInMillis;
  }

  @VisibleForTesting
  CompletableFuture<Long[]> runAcquireLuaScript(
      @Nullable final String globalKey,
      final int globalRequestsPerMinute,
      final int globalTokensRequested,
      @Nullable final String tenantKey,
      final int tenantRequestsPerMinute,
      final int tenantTokensRequested) {
    // The order of the two keys and the five arguments must match what the script reads from KEYS
    // and ARGV.
    return this.commands.evalsha(
        this.rateLimitScriptSha,
        ScriptOutputType.MULTI,
        new String[]{
            getLuaKey(globalKey, globalRequestsPerMinute),
            getLuaKey(tenantKey, tenantRequestsPerMinute)
        },
        String.valueOf(globalTokensRequested),
        String.valueOf(globalRequestsPerMinute),
        String.valueOf(tenantTokensRequested),
        String.valueOf(tenantRequestsPerMinute),
        String.valueOf(this.fillIntervalInMillis)
    )
        .toCompletableFuture()
        .thenApply(
            tokensRemainingList -> {
              // MULTI output arrives untyped; the script is expected to return two integers, read
              // by index in acquire.
              final List<Long> tokensRemainingLongList = (List<Long>) tokensRemainingList;
              return tokensRemainingLongList.toArray(new Long[2]);
            }
        )
        .exceptionally(
            e -> {
              final Throwable throwable = ExceptionUtils.cleanse(e);
              // A missing script, for example after a Redis restart, triggers one background
              // reload guarded by the flag; this call still fails, and the flag is cleared when
              // the reload ends, whether it succeeded or not.
              if (throwable instanceof RedisNoScriptException) {
                log.warn(
                    "LUA script is not loaded. Could be a new Redis instance or restart of redis. Reloading script asynchronously");
                if (this.reloadLuaScriptInProgress.compareAndSet(false, true)) {
                  loadLuaScript().whenComplete(
                      (none, ex) -> this.reloadLuaScriptInProgress.set(false)
                  );
                }
              }
              // Rethrown so the breaker counts the failure and acquire maps it to an empty
              // Optional.
              throw new CompletionException(e);
            }
        );
  }

  /**
   * The fallback supplies the empty Optional that acquire passes through; only the open and close
   * transitions notify the state handler, and half-open is only logged.
   */
  private void setupCircuitBreakerForAcquireCall() {

    this.circuitBreaker
        .fallback(
            exception -> {
              log.warn(
                  "Circuit breaker status: {}, Task failed due to: {}:{}",
                  this.circuitBreaker.state(),
                  exception.getClass().getName(),
                  exception.getMessage()
              );
              return Optional.empty();
            }
        )
        .openHandler(
            ignored -> {
              log.warn("Circuit Breaker transitioned to OPEN state");
              this.stateChangeHandler.accept(RateCounter.CounterState.UNAVAILABLE);
            }
        )
        .halfOpenHandler(
            ignored -> {
              log.warn("Circuit Breaker transitioned to HALF-OPEN state");
            }
        )
        .closeHandler(
            ignored -> {
              log.info("Circuit Breaker transitioned to CLOSED state");
              this.stateChangeHandler.accept(RateCounter.CounterState.AVAILABLE);
            }
        );
  }

  /**
   * Skips SCRIPT LOAD when the stored SHA still exists on the server; otherwise it loads the
   * script and stores the new SHA that evalsha uses.
   */
  private CompletableFuture<Void> loadLuaScript() {
    return isLuaScriptLoaded()
        .thenCompose(
            scriptExists -> {
              if (scriptExists) {
                return CompletableFutures.COMPLETED_VOID_FUTURE;
              }

              return this.scriptLoadCommand.scriptLoad(this.redisLuaScriptContent)
                  .toCompletableFuture().thenAccept(scriptSha -> this.rateLimitScriptSha = scriptSha);
            }
        ).exceptionally(
            ex -> {
              log.error("Exception when loading LUA script", ex);
              throw new CompletionException(ex);
            }
        );
  }

  @VisibleForTesting
  CompletableFuture<Boolean> isLuaScriptLoaded() {
    // With no SHA yet, the answer is false without a round trip to Redis.
    if (this.rateLimitScriptSha == null) {
      return CompletableFuture.completedFuture(false);
    }

    // SCRIPT EXISTS returns one flag per SHA given; only one is sent, so the first entry is the
    // answer.
    return this.scriptLoadCommand.scriptExists(this.rateLimitScriptSha)
        .toCompletableFuture()
        .thenApply(booleanList -> booleanList.get(0));
  }

  private String getLuaKey(@Nullable final String key, final int limits) {
    // A limit of zero still passes the real key; only a negative limit or a null key sends NO_KEY.
    return key != null && limits >= 0 ? key : NO_KEY;
  }

  private void checkInitialization() {
    if (!this.isInitialized) {
      // Thrown directly to the caller of acquire rather than returned as a failed future.
      throw new RedisCommandExecutionException("Cache initialization is not successful. The operation cannot be performed.");
    }
  }
}
