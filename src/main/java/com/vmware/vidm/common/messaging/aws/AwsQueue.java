/*
 * Holds one SQS queue, the topic and optional selector it serves, and the dispatcher that reads
 * messages from it. For FANOUT queues, subscribe() subscribes the queue to the SNS topic and
 * stores the returned subscription ARN. It then enables raw delivery and applies the selector's
 * filter policy in parallel, and starts the dispatcher only after both succeed. WORKER queues skip
 * SNS and start the dispatcher at once. unsubscribe() stops the dispatcher first, ignoring its
 * errors, and only then removes the SNS subscription. subscriptionArn is the only mutable state,
 * and all asynchronous continuations run on the shared executor.
 */
package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeResult;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.Valve;
import com.vmware.vidm.common.messaging.health.SubscriberHealthStatus;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to maintain state (Amazon SQS endpoint, queue, subscription, handlers) for a given Topic and Selector.
 */
class AwsQueue {

   private static final Logger log = LoggerFactory.getLogger(AwsQueue.class);

   /**
    * Written into subscriptionArn after a successful SNS unsubscribe, so toString then shows an
    * empty ARN.
    */
   private static final String EMPTY_SUBSCRIPTION_ARN = "";
   /**
    * Protocol name passed to SNS when subscribing the queue ARN as an endpoint.
    */
   private static final String SQS_PROTOCOL = "sqs";

   private final AwsTopic topic;
   private final Optional<MessageSelector> selector;
   private final AmazonSQSAsync sqsClient;
   private final AmazonSNSAsync snsClient;
   private final ContextPassingExecutor executor;
   private final AwsMessageDispatcher dispatcher;
   private final AwsQueueType awsQueueType;

   private final String queueArn;
   private final String queueUrl;
   /**
    * Not final: it stays null until subscribe() stores the ARN from SNS, and doUnsubscribe()
    * resets it; both writes happen in future callbacks.
    */
   private String subscriptionArn;

   AwsQueue(final Configuration configuration, final AwsQueueType awsQueueType,
          final String queueArn, final String queueUrl, final AwsTopic topic, final Optional<MessageSelector> selector,
          final MessageListener messageListener, final Valve valve, final ContextPassingExecutor executor) {
      // Creates new async SQS and SNS clients for this queue; the other constructor lets callers
      // inject their own clients.
      this(configuration, awsQueueType, queueArn, queueUrl, topic, selector,
            AmazonMessagingClientFactory.createAmazonSqsAsync(), AmazonMessagingClientFactory.createAmazonSnsAsync(),
            messageListener, valve, executor);
   }

   AwsQueue(final Configuration configuration, final AwsQueueType awsQueueType, final String queueArn,
            final String queueUrl, final AwsTopic topic, final Optional<MessageSelector> selector,
            final AmazonSQSAsync sqsClient, final AmazonSNSAsync snsClient, final MessageListener messageListener,
            final Valve valve, final ContextPassingExecutor executor) {
      this.awsQueueType = awsQueueType;
      this.topic = topic;
      this.selector = selector;
      this.queueArn = queueArn;
      this.queueUrl = queueUrl;
      this.sqsClient = sqsClient;
      this.snsClient = snsClient;
      this.executor = executor;
      // Every dispatcher setting is read from configuration once, here, and passed by value, so
      // later configuration changes do not reach this dispatcher; the dispatcher also gets a back
      // reference to this queue.
      this.dispatcher = new AwsMessageDispatcher(this, sqsClient, messageListener, valve,
            configuration.getInt("sqs.read.limit"),
            configuration.getInt("queue.buffer.size"),
            configuration.getInt("queue.polling.factor"),
            configuration.getInt("messages.in.parallel"),
            configuration.getBoolean(
               "messages.auto.invisibility.extension.enabled"),
            configuration.getInt("messages.auto.invisibility.delay.seconds"),
            configuration.getInt("messages.auto.invisibility.retry.attempts"),
            new IdmXRayMessagingInstrumentor(configuration.getString("this.service"),
                  configuration.getBoolean("messages.tracing.enabled"),
                  topic.getName()),
            AwsMessagingProvider::createSingleThreadDaemonExecutor);
   }

   String getQueueArn() {
      return queueArn;
   }

   String getQueueUrl() {
      return queueUrl;
   }

   AwsQueueType getAwsQueueType() {
      return awsQueueType;
   }

   /**
    * Builds a new status snapshot on each call from the dispatcher's counters and state, using the
    * topic name as the destination.
    */
   SubscriberHealthStatus getHealth() {
      SubscriberHealthStatus status = new SubscriberHealthStatus();
      status.setDestination(topic.getName());
      status.setMessageCount(dispatcher.getMessageCount());
      status.setErrorsInARow(dispatcher.getErrorsInARow());
      status.setState(dispatcher.getMessagingState());
      status.setDetailedStatus(dispatcher.getMessagingState().getMessage());
      return status;
   }

   /**
    * Set up selector (and raw message delivery), then
    * start dispatcher to begin reading from queue
    */
   CompletableFuture<AwsQueue> subscribe() {
      // No subscription ARN is ever stored on this path, and because the starting future is
      // already complete, dispatcher.start() runs on the calling thread.
      if (awsQueueType.equals(AwsQueueType.WORKER)) {
         //For Worker type, just dispatch messages without topics and selectors.
         return CompletableFuture.completedFuture(this).thenAccept(ignored -> dispatcher.start())
               .thenApply(ignored -> this);
      } else {
         // Order matters: the ARN is written to the field before thenComposeAsync reads it, both
         // attribute calls need that ARN, and the dispatcher starts only once allOf finishes, so
         // no messages are read before raw delivery and the filter policy are in place.
         return new AwsCallbackHandler<SubscribeRequest, SubscribeResult>().withExecutor(executor)
               .execute(callback -> snsClient.subscribeAsync(new SubscribeRequest().withTopicArn(topic.getTopicArn())
                                                                   .withProtocol(SQS_PROTOCOL)
                                                                   .withEndpoint(queueArn), callback))
               .thenApply(SubscribeResult::getSubscriptionArn)
               .thenAccept(arn -> this.subscriptionArn = arn)
               .thenComposeAsync(ignored -> CompletableFuture
                     .allOf(enableRawDelivery(subscriptionArn), applySelector(subscriptionArn, selector)), executor)
               .thenAccept(ignored -> dispatcher.start()).thenApply(ignored -> this)
               .whenComplete((awsQueue, throwable) -> {
                  // whenComplete passes the original outcome through, so the caller still sees the
                  // failure, while the cleanup unsubscribe is started but not awaited.
                  if (throwable != null) {
                     Throwable cleansedThrowable = ExceptionUtils.cleanse(throwable);
                     log.warn("Exception occurred during subscription setup. Proceeding with unsubscribe asynchronously.",
                           cleansedThrowable);
                     unsubscribe();
                  }
               });
      }
   }

   /**
    * With no selector, this returns an already completed future holding the ARN, so allOf waits
    * only for raw delivery; otherwise the policy request is built on the executor and then sent.
    */
   private CompletableFuture<String> applySelector(String subscriptionArn, Optional<MessageSelector> messageSelector) {
      if (messageSelector.isPresent()) {
         return CompletableFuture
               .supplyAsync(() -> getFilterPolicyContent(messageSelector.get(), subscriptionArn), executor)
               .thenCompose(attributesRequest -> setSubscriptionAttributes(subscriptionArn, attributesRequest));
      }
      return CompletableFuture.completedFuture(subscriptionArn);
   }

   /**
    * Sets the subscription attribute RawMessageDelivery to the string "true", since
    * Boolean.TRUE.toString() gives "true" and lowercasing leaves it unchanged.
    */
   private CompletableFuture<String> enableRawDelivery(String subscriptionArn) {
      SetSubscriptionAttributesRequest setSubscriptionAttributesRequest = new SetSubscriptionAttributesRequest();
      setSubscriptionAttributesRequest.withAttributeName("RawMessageDelivery")
            .withAttributeValue(Boolean.TRUE.toString().toLowerCase()).withSubscriptionArn(subscriptionArn);

      return setSubscriptionAttributes(subscriptionArn, setSubscriptionAttributesRequest);
   }

   /**
    * Maps each rule's attribute name to its set of values and serializes the map as the
    * FilterPolicy value; two rules with the same attribute name make Collectors.toMap throw
    * IllegalStateException, which fails the subscribe future.
    */
   private SetSubscriptionAttributesRequest getFilterPolicyContent(MessageSelector messageSelector,
                                                           String subscriptionArn) {
      SetSubscriptionAttributesRequest subscriptionAttributesRequest = new SetSubscriptionAttributesRequest();
      Map<String, Set> attributeMap = messageSelector
            .getRules()
            .stream()
            .collect(Collectors.toMap(rule -> rule.getAttributeName(), rule -> rule.getAttributeValues()));
      String attrValues = JsonMapper.serialize(attributeMap);
      subscriptionAttributesRequest.withAttributeName("FilterPolicy")
            .withAttributeValue(attrValues).withSubscriptionArn(subscriptionArn);
      return subscriptionAttributesRequest;
   }

   /**
    * Discards the SNS result and yields the subscription ARN instead, so raw delivery and the
    * selector produce the same future type for allOf.
    */
   private CompletableFuture<String> setSubscriptionAttributes(String subscriptionArn,
                                                               SetSubscriptionAttributesRequest attributesRequest) {
      return new AwsCallbackHandler<SetSubscriptionAttributesRequest, SetSubscriptionAttributesResult>()
            .withExecutor(executor)
            .execute(callback -> snsClient.setSubscriptionAttributesAsync(attributesRequest, callback))
            .thenApply(result -> subscriptionArn);
   }

   /**
    * Stopping the dispatcher first means no reads are in flight when the subscription goes away;
    * shutdown errors are swallowed, so the SNS unsubscribe is always attempted, while its own
    * failure does reach the caller.
    */
   CompletableFuture<AwsQueue> unsubscribe() {
      return shutdownDispatcherIgnoreException()
            .thenComposeAsync(rejected -> doUnsubscribe(), executor);
   }

   /**
    * Lets callers such as the subscription cleaner stop reading before they delete the queue; the
    * collection returned by the shutdown is dropped.
    */
   CompletableFuture<Void> shutdownDispatcher() {
      return shutdownDispatcherIgnoreException()
            .thenAccept(rejected -> {
            });
   }

   /**
    * Turns a failed shutdown into a null collection and logs only the exception message, not the
    * stack trace.
    */
   private CompletableFuture<Collection<AwsMessageEnvelope>> shutdownDispatcherIgnoreException() {
      return dispatcher.shutdown()
            .exceptionally(throwable -> {
               log.warn("Ignoring exception occurred during dispatcher shutdown. {}", throwable.getMessage());
               return null;
            });
   }

   private CompletableFuture<AwsQueue> doUnsubscribe() {
      // WORKER queues were never subscribed to SNS, so there is nothing to remove.
      if (awsQueueType.equals(AwsQueueType.WORKER)) {
         return CompletableFuture.completedFuture(this);
      } else {
         return new AwsCallbackHandler<UnsubscribeRequest, UnsubscribeResult>()
               .withExecutor(executor)
               .execute(callback -> snsClient
                     .unsubscribeAsync(new UnsubscribeRequest().withSubscriptionArn(subscriptionArn), callback))
               .thenAccept(result -> {
                  // Reset only after SNS confirms the unsubscribe; if the call fails, the old ARN
                  // is kept.
                  subscriptionArn = EMPTY_SUBSCRIPTION_ARN;
                  log.debug("Successfully unsubscribed to queue. QueueId: {}, Result: {}", queueArn, result);
               })
               .thenApply(result -> this);
      }
   }

   /**
    * Shows the client, queue ARN, queue URL and current subscription ARN, but not the topic or the
    * selector.
    */
   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("AWSQueue{");
      sb.append("sqsClient=").append(sqsClient);
      sb.append(", queueArn='").append(queueArn).append('\'');
      sb.append(", queueUrl='").append(queueUrl).append('\'');
      sb.append(", subscriptionArn='").append(subscriptionArn).append('\'');
      sb.append('}');
      return sb.toString();
   }
}
