package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.handlers.AsyncHandler;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts AWS client async method callbacks into CompletableFuture style of run and
 * forget handling.
 *
 * @implSpec
 *
 * This class does not synchronize on its internal mechanics; it is meant to be used within a
 * single scope.
 */
public class AwsCallbackHandler<S extends AmazonWebServiceRequest, T extends AmazonWebServiceResult> implements AsyncHandler<S, T> {

  private static final Logger log = LoggerFactory.getLogger(AwsCallbackHandler.class);

  private final Object origin;
  private final CompletableFuture<T> callback;
  private CompletableFuture<T> future;

  public AwsCallbackHandler() {
    // Index 2 is the frame that called this constructor, since index 0 is getStackTrace and index
    // 1 is the constructor. The frame is captured only when trace logging is on, because walking
    // the stack costs time on every request.
    this.origin = log.isTraceEnabled() ?
        Optional.ofNullable(Thread.currentThread())
          .map(Thread::getStackTrace)
          .filter(traces -> traces.length > 1)
          .map(traces -> traces[2])
        .orElse(null)
        : "[Enable Trace]";
    this.callback = new CompletableFuture<>();
    this.future = callback;
  }

  /**
   * Changes callback execution point to use given executor.
   */
  public AwsCallbackHandler<S, T> withExecutor(final Executor executor) {
    // This replaces the held future, and execute returns whatever future is held at that moment,
    // so call this before execute.
    // The hop completes a new future itself, so a failure reaches dependents as the AWS exception
    // and not wrapped in a CompletionException.
    final CompletableFuture<T> hopped = new CompletableFuture<>();
    future.whenCompleteAsync((result, error) -> {
      if (error != null) {
        hopped.completeExceptionally(error);
      } else {
        hopped.complete(result);
      }
    }, executor);
    this.future = hopped;
    return this;
  }

  @Override
  public void onError(final Exception e) {
    // With trace off, origin is the placeholder text rather than a caller frame.
    log.warn("AWS request failed [Origin:{}]", origin, e);
    callback.completeExceptionally(e);
  }

  @Override
  public void onSuccess(final S request, final T awsResult) {
    callback.complete(awsResult);
  }

  /**
   * Executes and wait for AWS request to be finished asynchronously.
   *
   * @param consumer AWS execution that callback handler will be attached to
   * @return Future that will be resolved after AWS request is finished
   */
  public CompletableFuture<T> execute(Consumer<AsyncHandler<S, T>> consumer) {
    log.trace("AWS request sending [Origin:{}]", origin);
    // The consumer must hand this handler to an AWS async call. If it never does, the returned
    // future never completes.
    consumer.accept(this);
    return this.future;
  }

}
