package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityRequest;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityResult;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteMessageResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.MessageSystemAttributeName;
import com.google.common.collect.Sets;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.exceptions.MessagingException;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Envelope with metadata of message content that is being read from queue
 */
class AwsMessageEnvelope implements MessageEnvelope {

  private static final long serialVersionUID = 1L;
  /**
   * List of error codes that are treated as retry-able transient issues on AWS side.
   */
  private static final Set<String> RETRYABLE_AWS_ERRORS = Sets.newHashSet(
      "ServiceUnavailable",
      "InternalFailure",
      "ThrottlingException"
  );
  private static final Logger log = LoggerFactory.getLogger(AwsMessageEnvelope.class);

  private final String dispatcherId;
  private final AwsQueue queue;
  private final AmazonSQSAsync sqsClient;
  private final Message message;
  private final Function<Message, com.vmware.vidm.common.messaging.Message> deserializer;
  private final Executor executor;
  /**
   * Allowed moves are RECEIVED to DELETION_REQUIRED to DELETED, and RECEIVED to REJECTION_REQUIRED
   * to REJECTED. compareAndSet ensures that when acknowledge and reject race, only one leaves
   * RECEIVED.
   */
  private final AtomicReference<State> state;

  /**
   * This stays null until deserialization first succeeds, then caches the result.
   */
  private com.vmware.vidm.common.messaging.Message content;

  /**
   * Constructs new Amazon Message container
   *
   * @param dispatcherId Dispatcher Id
   * @param queue Queue Information
   * @param sqsClient SQS Client that handles message operations
   * @param message Message representation
   * @param executor Executor within message callbacks
   */
  AwsMessageEnvelope(String dispatcherId, AwsQueue queue, AmazonSQSAsync sqsClient, Message message,
      Executor executor) {
    this(dispatcherId, queue, sqsClient, message, executor,
        sqsMessage -> JsonMapper.deserialize(sqsMessage.getBody(), com.vmware.vidm.common.messaging.Message.class));
  }

  /**
   * Constructs new Amazon Message container
   *
   * @param dispatcherId Dispatcher Id
   * @param queue Queue Information
   * @param sqsClient SQS Client that handles message operations
   * @param message Message representation
   * @param executor Executor within message callbacks
   * @param deserializer Deserializer for message content
   */
  AwsMessageEnvelope(String dispatcherId, AwsQueue queue, AmazonSQSAsync sqsClient,
      Message message, Executor executor,
      Function<Message, com.vmware.vidm.common.messaging.Message> deserializer) {
    this.dispatcherId = dispatcherId;
    this.queue = queue;
    this.sqsClient = sqsClient;
    this.message = message;
    this.executor = executor;
    this.deserializer = deserializer;
    this.state = new AtomicReference<>(State.RECEIVED);
  }

  @Override
  public String getMessageId() {
    return message.getMessageId();
  }

  @Override
  public Instant getSentAt() {
    try {
      // SentTimestamp holds epoch milliseconds as text. A missing attribute or non-numeric text
      // surfaces as a MessagingException.
      return Instant.ofEpochMilli(
          Long.valueOf(message.getAttributes().get(MessageSystemAttributeName.SentTimestamp.name()))
      );
    } catch (final Exception e) {
      log.error("Unable to get Message Sent timestamp", e);
      throw new MessagingException("Unable to get Message Sent timestamp", e);
    }
  }

  @Override
  public com.vmware.vidm.common.messaging.Message getContent() {
    if (this.content == null) {
      try {
        // On failure content stays null, so the next call tries again. The deletion started by
        // acknowledge is not awaited before the exception is thrown.
        this.content = this.deserializer.apply(this.message);
      } catch (RuntimeException e) {
        log.debug("Failed to read content, deleting message [Id: {}]", this.getMessageId(), e);

        // The payload cannot be read, so the message is deleted instead of being redelivered.
        acknowledge();

        throw new MessagingException("Unable to deserialize [Id:{}]", e);
      }
    }
    return this.content;
  }

  /**
   * Marks message for rejection. This makes it visible again (visibility timeout set to 0) for retry.
   *
   * @return Future that will be completed when visibility change request is accepted
   */
  public CompletableFuture<AwsMessageEnvelope> reject() {
    return setMessageVisibilityTimeout(0);
  }

  /**
   * Marks message for deletion. This will permanently remove message from the queue causing it to not be redelivered.
   *
   * @return Future that will be completed when delete request is accepted
   */
  public CompletableFuture<AwsMessageEnvelope> acknowledge() {
    // A delete is sent from RECEIVED, and resent while DELETION_REQUIRED, for example after an
    // earlier attempt failed. Once rejection has started or completed, acknowledge does nothing
    // and returns a completed future.
    if (state.compareAndSet(State.RECEIVED, State.DELETION_REQUIRED)
        || State.DELETION_REQUIRED.equals(state.get())) {
      log.trace("Deleting : [Id: {}, Queue: {}]", message.getMessageId(), queue.getQueueArn());
      return new AwsCallbackHandler<DeleteMessageRequest, DeleteMessageResult>()
          .withExecutor(this.executor)
          .execute(callback -> sqsClient.deleteMessageAsync(
                new DeleteMessageRequest(queue.getQueueUrl(), message.getReceiptHandle()), callback))
          .thenAccept(result -> {
            // State reaches DELETED only after AWS confirms the delete. On failure it stays
            // DELETION_REQUIRED, so acknowledge can be called again.
            this.state.compareAndSet(State.DELETION_REQUIRED, State.DELETED);
            log.trace("Deleted : [Id: {}, Queue: {}]", message.getMessageId(), queue.getQueueArn());
          })
          .thenApply(ignored -> this)
          .exceptionally(this::onException);
    }
    log.trace("Delete skipped [State:{}]", state.get());
    return CompletableFuture.completedFuture(this);
  }

  /**
   * Changes message visibility timeout. A timeout of 0 rejects the message, making it available for retry.
   *
   * @return Future that will be completed when visibility change request is accepted
   */
  CompletableFuture<AwsMessageEnvelope> setMessageVisibilityTimeout(final int seconds) {
    final boolean isRejection = seconds == 0;
    if (isRejection) {
      // Rejection claims the state only from RECEIVED. A reject after acknowledge leaves the state
      // unchanged and is skipped below.
      this.state.compareAndSet(State.RECEIVED, State.REJECTION_REQUIRED);
    }
    //
    // Message rejection OR
    // visibility timeout update of a message that was not rejected or deleted before
    //
    if ((isRejection && State.REJECTION_REQUIRED.equals(state.get())) || State.RECEIVED.equals(state.get())){
      log.trace("Setting Visibility Timeout: [Id: {}, Duration: {}, Queue: {}]", message.getMessageId(), seconds, queue.getQueueArn());
      return new AwsCallbackHandler<ChangeMessageVisibilityRequest, ChangeMessageVisibilityResult>()
          .withExecutor(this.executor)
          .execute(callback -> sqsClient.changeMessageVisibilityAsync(
                new ChangeMessageVisibilityRequest(queue.getQueueUrl(), message.getReceiptHandle(), seconds), callback))
          .thenAccept(result -> {
            // For a non-zero timeout the state is RECEIVED, so this compareAndSet does nothing.
            this.state.compareAndSet(State.REJECTION_REQUIRED, State.REJECTED);
            log.trace("Set Visibility Timeout Done : [Id: {}, Duration: {}, Queue: {}]", message.getMessageId(), seconds, queue.getQueueArn());
          })
          .thenApply(ignored -> this)
          .exceptionally(this::onException);
    }

    log.trace("Visibility change skipped [State:{}]", state.get());
    return CompletableFuture.completedFuture(this);
  }

  private AwsMessageEnvelope onException(final Throwable exception) {
    // Wrapper exceptions are stripped first, so the AWS exception type and error code can be
    // checked.
    final Throwable cause = ExceptionUtils.cleanse(exception);
    // AWS specific exception handling logic
    if (cause instanceof AmazonServiceException) {
      final Optional<String> errorCode = Optional
          .ofNullable(AmazonServiceException.class.cast(cause).getErrorCode());
      final boolean retryable = errorCode.filter(RETRYABLE_AWS_ERRORS::contains).isPresent();
      // A non-retryable AWS error leaves the state unchanged and returns this envelope as a normal
      // result. Retryable AWS errors and all non-AWS exceptions are rethrown.
      if (!retryable) {
        // For unregistered/unknown cases swallow
        // exception and continue
        log.info("AWS Request Failed (swallowing) : {}", cause.getMessage());
        return this;
      }
      log.warn("AWS Request Failed : {}", cause);
    }
    throw new RuntimeException(cause);
  }

  String getReceiptHandle() {
    return this.message.getReceiptHandle();
  }

  State getState() {
    return state.get();
  }

  /**
   * Possible states of the message to use with atomic state transitions
   */
  enum State {
    RECEIVED,
    DELETION_REQUIRED,
    DELETED,
    REJECTION_REQUIRED,
    REJECTED;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder("AWSMessageEnvelope@");
    builder.append(dispatcherId).append('{');
    builder.append("id=").append(getMessageId());
    // getSentAt throws when the timestamp cannot be read, so toString throws in that case too.
    builder.append(", sentAt=").append(getSentAt());
    builder.append(", state=").append(getState());
    builder.append('}');

    return builder.toString();
  }

}
