package com.vmware.vidm.accesscontrol.async;

import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.retry.backoff.ExponentialBackoffStrategy;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for listeners that settle messages themselves. Both helpers turn a final failure into
 * normal completion, so a failed ack or reject never fails the caller's future.
 */
public abstract class AbstractMessageListener {

    private static final Logger log = LoggerFactory.getLogger(AbstractMessageListener.class);

    /**
     * Helper static variables
     */
    public static final boolean ACKNOWLEDGE = true;
    /**
     * Flags passed along the listener pipeline: true leads to acknowledgeMessage, false to
     * rejectMessage.
     */
    public static final boolean DO_NOT_ACKNOWLEDGE = false;

    /**
     * Acknowledges the provided messageEnvelope with retry logic to handle transient failures.
     *
     * @param messageEnvelope The message envelope to be acknowledged.
     * @param exponentialBackoffStrategy The strategy to use for calculating retry delays.
     * @param eventProcessingMaxRetries The maximum number of retries for acknowledgment before giving up.
     * @param executor The executor used for asynchronous operations.
     * @return A CompletableFuture that completes with null upon successful acknowledgment or after exhausting retries.
     */
    public CompletableFuture<Void> acknowledgeMessage(MessageEnvelope messageEnvelope,
                                                      ExponentialBackoffStrategy exponentialBackoffStrategy,
                                                      int eventProcessingMaxRetries,
                                                      Executor executor) {
        // The attempt is passed as a supplier so the retry helper can start a fresh acknowledge()
        // call for each attempt.
        return RetryCompletableFuture.retryFuture(
                () -> messageEnvelope.acknowledge()
                                    .thenAccept(acknowledgedMessage -> log.info(
                                            "Successfully acknowledged message {}",
                                            messageEnvelope.getMessageId())),
                eventProcessingMaxRetries,
                exponentialBackoffStrategy,
                executor)
                .exceptionally(throwable -> {
                    Throwable cleanedException = ExceptionUtils.cleanseTop(throwable);
                    log.error("Message acknowledgement failed for message '{}' after {} retries",
                            messageEnvelope.getMessageId(), eventProcessingMaxRetries, cleanedException);
                    // Returning null means an exhausted acknowledgement is logged but not
                    // propagated.
                    return null;
                });
    }

    /**
     * Rejects the provided messageEnvelope with retry logic to handle transient failures.
     *
     * @param messageEnvelope The message envelope to be rejected.
     * @param exponentialBackoffStrategy The strategy to use for calculating retry delays.
     * @param rejectionRetryMaxNum The maximum number of retries for rejection before giving up.
     * @param executor The executor used for asynchronous operations.
     * @return A CompletableFuture that completes with null upon successful rejection or after exhausting retries.
     */
    public CompletableFuture<Void> rejectMessage(MessageEnvelope messageEnvelope,
                                                 ExponentialBackoffStrategy exponentialBackoffStrategy,
                                                 int rejectionRetryMaxNum,
                                                 Executor executor) {
        // The retry count here is separate from the acknowledgement count, so callers can retry
        // rejection less.
        return RetryCompletableFuture.retryFuture(
                () -> messageEnvelope.reject()
                                    .thenAccept(rejectedMessage -> log.debug("Successfully rejected message {}",
                                            messageEnvelope.getMessageId())),
                rejectionRetryMaxNum,
                exponentialBackoffStrategy,
                executor)
                .exceptionally(throwable -> {
                    Throwable actualException = ExceptionUtils.cleanseTop(throwable);
                    log.error("There was an error rejecting the message {}. Will retry: {}. ",
                            messageEnvelope.getMessageId(), rejectionRetryMaxNum,
                            actualException);
                    // A failed rejection is only logged, as with acknowledgement, and the returned
                    // future still completes normally.
                    return null;
                });
    }
}
