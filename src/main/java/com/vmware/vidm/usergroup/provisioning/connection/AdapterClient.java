/*
 * Wraps an HttpClient so that at most maxConcurrency requests to one adapter run at a time, each
 * sent with the config's authorization header. execute only queues the request with its result
 * future and a timestamp. executeNextRequestIfCapacityIsAvailable then, on the single-threaded
 * executor, polls the queue and starts one request when the running count is below the limit. Each
 * completion decrements the count and schedules another dispatch attempt, so queued work drains
 * one slot at a time. The running count is shared state whose changes are all made in tasks on
 * singleThreadedExecutor.
 */
package com.vmware.vidm.usergroup.provisioning.connection;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.HttpException;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.vertx.RequestImpl;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;

import java.net.URI;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link AdapterClient} is responsible to limit the number of concurrent connections to a given adapter.
 * It does this by keeping an internal queue of all requests, and when outstanding request is less than
 * max concurrency, it will execute the request. Using methods {@link #execute(Request)} adds the request to the
 * internal queue. {@link AdapterClient} would automatically start try and execute the next request from internal queue.
 */
@ParametersAreNonnullByDefault
public class AdapterClient implements HttpClient {

  private static final Logger log = LoggerFactory.getLogger(AdapterClient.class);

  /**
   * Queue wait, in minutes, beyond which starting a request logs a warning instead of a trace.
   */
  private static final int WARN_DELAYED_REQUEST_MINS = 10;

  private final ProvisioningConfig provisioningConfig;
  private final HttpClient httpClient;
  private final String authorizationHeader;
  private final ContextPassingExecutor singleThreadedExecutor;

  /**
   * Requests started but not yet completed; both the increment and the decrement run as tasks on
   * singleThreadedExecutor, which keeps the count consistent without locks.
   */
  private int executingRequestCount = 0;
  /**
   * Concurrent deque because execute adds from caller threads while polling happens on the
   * dispatch executor; requests leave in FIFO order.
   */
  private final Queue<RequestFuture> requestQueue = new ConcurrentLinkedDeque<>();
  private final int maxConcurrency;

  public AdapterClient(final HttpClientProvider httpClientProvider,
      final ContextPassingExecutor singleThreadedExecutor,
      final ProvisioningConfig provisioningConfig,
      final String authorizationHeader,
      final Optional<ClientConfig.RetryConfig> retryConfig) {
    this.provisioningConfig = provisioningConfig;

    this.authorizationHeader = authorizationHeader;
    this.maxConcurrency = provisioningConfig.getAdapterConfig().getMaxConcurrency();
    this.singleThreadedExecutor = singleThreadedExecutor;
    // A non-positive limit would mean nothing ever leaves the queue, so it is rejected before an
    // HTTP client is built.
    if (this.maxConcurrency <= 0 ) {
      throw new IllegalArgumentException("maxConcurrency must be at least 1");
    }
    // Pool size and idle timeout come from the same adapter config; an empty retryConfig means
    // zero retries.
    this.httpClient = httpClientProvider.provide(
        ProvisioningConnectionUtil.buildClientConfig(
            provisioningConfig.getAdapterConfig(), retryConfig
        )
    );

  }

  @Override
  public CompletableFuture<Response> execute(final Request request) throws HttpException {
    final CompletableFuture<Response> completableFuture = new CompletableFuture<>();
    // Queue time is taken in UTC, matching the UTC clock used when checking for delayed execution.
    final RequestFuture requestFuture = new RequestFuture(request, completableFuture, LocalDateTime.now(Clock.systemUTC()));

    traceLog("Adding request to queue", request);
    requestQueue.add(requestFuture);
    // Each add triggers exactly one dispatch attempt, and one attempt starts at most one request.
    executeNextRequestIfCapacityIsAvailable();

    return completableFuture;
  }

  private void executeNextRequestIfCapacityIsAvailable() {
    singleThreadedExecutor.execute(
        () -> {
          // E.g. with maxConcurrency 2 and two requests running, this task does nothing; the
          // queued request waits for a completion to trigger another attempt.
          if (executingRequestCount < maxConcurrency) {
            Optional.ofNullable(requestQueue.poll()).ifPresent(
                requestFuture -> {
                  // Counted on the dispatch thread before the request starts, so the next dispatch
                  // task already sees the slot as taken.
                  executingRequestCount++;
                  // The HTTP call runs on the HTTP client's executor, leaving
                  // singleThreadedExecutor for bookkeeping only.
                  getExecutor().execute(
                      () -> executeNextRequest(requestFuture)
                  );
                }
            );
          }
        });
  }

  private void executeNextRequest(final RequestFuture requestFuture) {
    logQueuedRequestExecution(requestFuture.queuedAt);
    // Copies the outcome, success or failure, into the future that execute handed back to the
    // caller.
    this.executeRequest(requestFuture.request)
        .whenComplete(
            (response, ex) -> {
              if (ex != null) {
                requestFuture.completableFuture.completeExceptionally(ex);
              } else {
                requestFuture.completableFuture.complete(response);
              }
            });
  }

  private CompletableFuture<Response> executeRequest(final Request request) {
    traceLog("starting", request);
    final LocalDateTime start = LocalDateTime.now();

    // Every request gets the authorization header and has retries enabled; the retry count comes
    // from the client config.
    return httpClient.execute(request.withAuthorization(authorizationHeader).enableRetry())
            .exceptionally(throwable -> {
              // handleConnectionFailure always throws, so a failed call still fails the future,
              // now with a mapped exception.
              final Throwable cleaned = ExceptionUtils.cleanseTop(throwable);
              return ProvisioningConnectionUtil.handleConnectionFailure(provisioningConfig.getName(), cleaned);
            })
        .whenComplete(
            (result, ex) -> {
              traceLog(() -> String.format("completed after %sms", ChronoUnit.MILLIS.between(start, LocalDateTime.now())),
                  request);
              // The decrement is submitted before the next dispatch attempt, so on an executor
              // running tasks in order that attempt sees the freed slot.
              singleThreadedExecutor.execute(() -> executingRequestCount--);
              executeNextRequestIfCapacityIsAvailable();
            }
        );
  }

  @Override
  public void close() {
    httpClient.close();
  }

  /**
   * Binds the new request to this client rather than to the underlying httpClient.
   */
  public Request aRequest(final URI uri) {
    return new RequestImpl(uri, this);
  }

  @Override
  public ContextPassingExecutor getExecutor() {
    return httpClient.getExecutor();
  }

  private void traceLog(final String logMessage, final Request request) {
    traceLog(
        () -> logMessage,
        request
    );
  }

  private void traceLog(final Supplier<String> logMessageSupplier, final Request request) {
    if (log.isTraceEnabled()) {
      log.trace("{}: Request {}?{} {}, request count: {}",
          LocalDateTime.now(Clock.systemUTC()).format(DateTimeFormatter.ISO_DATE_TIME),
          request.getUri().getPath(),
          request.getUri().getQuery(), logMessageSupplier.get(), executingRequestCount);
    }
  }

  private void logQueuedRequestExecution(final LocalDateTime requestQueuedAt) {
    // E.g. queued at 10:00 and started after 10:10 UTC gives a warning; anything sooner is only
    // traced.
    if (requestQueuedAt.plusMinutes(WARN_DELAYED_REQUEST_MINS).isBefore(LocalDateTime.now(Clock.systemUTC()))) {
      log.warn("Delayed request execution, waiting since : {}", requestQueuedAt);
    } else {
      log.trace("Executing request queued at: {}", requestQueuedAt);
    }
  }

  /**
   * Pairs a queued request with the future returned to its caller and the UTC time it was queued.
   */
  private record RequestFuture(Request request, CompletableFuture completableFuture, LocalDateTime queuedAt) {
  }
}
