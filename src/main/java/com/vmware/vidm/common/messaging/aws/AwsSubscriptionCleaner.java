/*
 * Periodically removes SNS subscriptions and SQS queues that belong to EC2 instances that are
 * stopped, terminated or no longer found. Topic names are registered, and init() starts a daemon
 * scheduler that purges every registered topic every 30 minutes after a random first delay. For
 * each topic it finds the topic ARN and pages through all of its subscriptions. It then derives
 * instance ids from SQS queue names, asks EC2 for each instance's state, unsubscribes the matching
 * subscriptions and finally deletes their queues. Failures are logged and swallowed per topic and
 * per run, so the schedule keeps going; deleteQueue(AwsQueue) also deletes a single fanout queue.
 */
package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusResult;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeResult;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.DeleteQueueResult;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsSubscriptionCleaner {

   private static final Logger log = LoggerFactory.getLogger(AwsSubscriptionCleaner.class);

   /**
    * Compared case-insensitively with each subscription's protocol, so "sqs" and "SQS" both match.
    */
   private static final String SQS_PROTOCOL = "SQS";
   /**
    * Only ids derived from queue names that start with this prefix are looked up in EC2.
    */
   private static final String EC2_INSTANCE_PREFIX = "i-";
   /**
    * Picked once when the class loads, from 3 inclusive to 60 exclusive minutes, so separate
    * processes usually start purging at different offsets.
    */
   private static final int PURGE_QUEUE_INITIAL_DELAY_MINS = RandomUtils.nextInt(3, 60);
   /**
    * Evaluates to 30, so each run starts 30 minutes after the previous one started.
    */
   private static final long PURGE_QUEUE_PERIOD_MINS = TimeUnit.MINUTES.toMinutes(30);

   /**
    * An EC2 error with this HTTP status is treated as the instance no longer existing, which makes
    * its queues eligible for deletion.
    */
   @VisibleForTesting
   static final int AWS_INSTANCE_NOT_FOUND_STATUS_CODE = 400;

   private final AmazonSNSAsync snsClient;
   private final AmazonSQSAsync sqsClient;
   private final AmazonEC2Async ec2Client;
   private final ContextPassingExecutor executor;
   private final AwsTopicDiscovery awsTopicDiscovery;
   /**
    * A sorted concurrent set: duplicate registrations collapse into one, and names can be added
    * while a scheduled run streams over it.
    */
   private final Set<String> topics = new ConcurrentSkipListSet<>();

   public AwsSubscriptionCleaner(AmazonSNSAsync snsClient, AmazonSQSAsync sqsClient, AmazonEC2Async ec2Client,
         AwsTopicDiscovery awsTopicDiscovery, ContextPassingExecutor executor) {
      this.snsClient = snsClient;
      this.sqsClient = sqsClient;
      this.ec2Client = ec2Client;
      this.executor = executor;
      // With no discovery given, one is built from the same SNS client and executor.
      this.awsTopicDiscovery = Optional.ofNullable(awsTopicDiscovery)
            .orElseGet(() -> new AwsTopicDiscovery(this.snsClient, this.executor));
   }

   /**
    * Must be called for any purging to happen; each call creates another scheduler thread with its
    * own schedule.
    */
   public void init() {
      purgeQueues();
   }

   /**
    * Newly registered names are picked up by the next scheduled run.
    */
   public void register(String topicName) {
      topics.add(topicName);
   }

   // Scheduler to purge subscriptions of nodes that are no longer running
   private void purgeQueues() {
      // A daemon thread, so the scheduler does not keep the JVM alive on shutdown.
      ScheduledExecutorService purgingExecutor = Executors.newSingleThreadScheduledExecutor(
            new BasicThreadFactory.Builder().daemon(true).namingPattern("Aws-Messaging-Purge").build());
      // Each tick only starts the per-topic purges and waits for all of them through
      // processMultipleFutures; exceptionally turns any failure into a logged null, so the stage
      // never completes exceptionally.
      purgingExecutor.scheduleAtFixedRate(() ->
            CompletableFuture.supplyAsync(() -> topics.stream().map(this::purgeQueues).toList(), purgingExecutor)
                  .thenCompose(this::processMultipleFutures)
                  .exceptionally(e -> {
                     log.warn("Exception occurred", ExceptionUtils.cleanse(e));
                     return null;
                  }), PURGE_QUEUE_INITIAL_DELAY_MINS, PURGE_QUEUE_PERIOD_MINS, TimeUnit.MINUTES);
   }

   /**
    * Only clean up for subscriptions whose instances are in stopped/terminated state
    * 1. Get All subscriptions
    * 2. From the set of instances where a queue and subscription exists, get the instance status
    * 3. Only cleanup subscriptions + queues on instances with stopped/terminated states
    *
    *
    * @param topicName to lookup
    */
   @VisibleForTesting
   CompletableFuture<Void> purgeQueues(String topicName) {
      log.info("Purging unused queues for topic:{}", topicName);
      // Shared across the chain: getAllSubscriptions fills it page by page, and the unsubscribe
      // and delete steps later read it again.
      Set<Subscription> subscriptions = new HashSet<>();
      // supplyAsync returns a future whose value is the inner chain, so thenCompose(purgeFuture ->
      // purgeFuture) flattens it and a failure anywhere inside reaches the exceptionally handler.
      return CompletableFuture.supplyAsync(() -> awsTopicDiscovery
                  .findTopic(topicName)
                  .thenCompose(awsTopic -> getAllSubscriptions(awsTopic.getTopicArn(), subscriptions, Optional.empty()))
                  .thenCompose(this::getInstanceIds)
                  .thenCompose(instanceIds -> unsubscribeUnusedQueues(subscriptions, instanceIds))
                  .thenCompose(instanceIds -> deleteUnusedQueues(subscriptions, instanceIds)), executor)
            .thenCompose(purgeFuture -> purgeFuture)
            .exceptionally(e -> {
               log.warn("Exception occurred while purging unused queues.", e);
               // Returning null completes this topic's future normally, so one failing topic does
               // not fail the other topics in the same run.
               return null;
            });
   }

   /**
    * An empty list gives an already completed future; otherwise allOf completes when every future
    * is done, and exceptionally if any failed.
    */
   private <T> CompletableFuture<Void> processMultipleFutures(List<CompletableFuture<T>> futureList) {
      return !futureList.isEmpty() ? CompletableFuture
            .allOf(futureList.toArray(new CompletableFuture[futureList.size()])) :
            CompletableFuture.completedFuture(null);

   }

   /**
    * Follows SNS paging recursively: the first call sends a null token, and each page's
    * subscriptions are added to the same set. The next page is requested only while the token is
    * non-blank, so with two pages the set ends up holding both, and the recursive result is
    * ignored in favour of the accumulated set.
    */
   private CompletableFuture<Set<Subscription>> getAllSubscriptions(final String topicArn,
         final Set<Subscription> subscriptions, final Optional<ListSubscriptionsByTopicResult> previousResult) {
      return new AwsCallbackHandler<ListSubscriptionsByTopicRequest, ListSubscriptionsByTopicResult>()
            .withExecutor(executor)
            .execute(callback -> snsClient.listSubscriptionsByTopicAsync(new ListSubscriptionsByTopicRequest()
                  .withTopicArn(topicArn)
                  .withNextToken(previousResult.map(ListSubscriptionsByTopicResult::getNextToken).orElse(null)),
                  callback)
            ).thenApply(result -> {
               // Pages are requested one after another, so only one callback writes to this
               // HashSet at a time.
               subscriptions.addAll(result.getSubscriptions());
               return result;
            }).thenComposeAsync(result -> (CompletionStage<Set<Subscription>>) Optional.ofNullable(result.getNextToken())
                  .filter(StringUtils::isNotBlank)
                  .map(token -> getAllSubscriptions(topicArn, subscriptions, Optional.of(result)))
                  .orElseGet(() -> CompletableFuture.completedFuture(Collections.emptySet())), executor)
            .thenApply(ignored -> subscriptions);
   }

   /**
    * Unsubscribes every matching subscription concurrently and then passes instanceIds through
    * unchanged, so the delete step can filter by the same ids.
    */
   private CompletableFuture<Set<String>> unsubscribeUnusedQueues(Set<Subscription> subscriptions,
         Set<String> instanceIds) {
      log.info("Total instanceIds whose queues are to be unsubscribed: {}.", instanceIds.size());

      return CompletableFuture.supplyAsync(() -> subscriptions.stream()
            .filter(subscription -> shouldPurgeSubscription(subscription.getEndpoint(), instanceIds))
            .map(subscription -> unsubscribeQueue(subscription.getSubscriptionArn()))
            .toList(), executor)
            .thenCompose(this::processMultipleFutures)
            .thenCompose(ignored -> CompletableFuture.completedFuture(instanceIds));
   }

   /**
    * Re-applies the same filter to the shared subscription set, resolves each queue URL from its
    * name, and then deletes all of those queues; it runs only after the unsubscribe step has
    * finished.
    */
   private CompletableFuture<Void> deleteUnusedQueues(Set<Subscription> subscriptions, Set<String> instanceIds) {
      log.info("Total instanceIds whose queues are to be deleted: {}.", instanceIds.size());
      CompletableFuture<List<CompletableFuture<String>>> listCompletableFuture =  CompletableFuture.supplyAsync(
            () -> subscriptions.stream()
            .filter(subscription -> shouldPurgeSubscription(subscription.getEndpoint(), instanceIds))
            .map(subscription -> getQueueUrl(subscription.getEndpoint()))
            .toList(), executor);

      CompletableFuture<List<String>> future = listCompletableFuture.thenComposeAsync(futures
         -> CompletableFutures.allOf(futures), executor);

      return future.thenComposeAsync(
            queueUrls -> CompletableFutures.allOf(queueUrls.stream()
                  .map(this::deleteQueue).toList()), executor)
            .thenCompose(ignored -> CompletableFuture.completedFuture(null));
   }

   /**
    * The subscription endpoint is the queue ARN, and its last colon-separated segment is used as
    * the queue name.
    */
   private CompletableFuture<String> getQueueUrl(String endPoint) {
      log.info("About to get queue Url for endPoint: {}", endPoint);
      return new AwsCallbackHandler<GetQueueUrlRequest, GetQueueUrlResult>()
            .withExecutor(executor)
            .execute(callback -> sqsClient
                  .getQueueUrlAsync(new GetQueueUrlRequest().withQueueName(extractQueueNameFromArn(endPoint)), callback))
            .thenApply(GetQueueUrlResult::getQueueUrl);
   }

   private String extractQueueNameFromArn(String arn) {
      // If the ARN has no colon, substringAfterLast returns an empty string.
      return StringUtils.substringAfterLast(arn, ":");
   }

   CompletableFuture<Void> deleteQueue(AwsQueue awsQueue) {
      // WORKER queues are left alone; for a fanout queue the dispatcher is stopped before
      // deletion, so no reads run against a deleted queue.
      if (awsQueue.getAwsQueueType().equals(AwsQueueType.WORKER)) {
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      } else {
         return awsQueue.shutdownDispatcher().thenComposeAsync(rejected -> deleteQueue(awsQueue.getQueueUrl()),
               executor);
      }
   }

   private CompletableFuture<Void> deleteQueue(String queueUrl) {
      log.info("About to delete SQS queue with Url: {}", queueUrl);
      return new AwsCallbackHandler<DeleteQueueRequest, DeleteQueueResult>()
            .withExecutor(executor)
            .execute(callback -> sqsClient.deleteQueueAsync(new DeleteQueueRequest().withQueueUrl(queueUrl), callback))
            .thenAccept(result -> log.info("Successfully deleted queue: {}", queueUrl));
   }

   /**
    * Returns the SNS result after logging it; the subscription ARN comes from the listed
    * subscription.
    */
   private CompletableFuture<UnsubscribeResult> unsubscribeQueue(String subscriptionArn) {
      return new AwsCallbackHandler<UnsubscribeRequest, UnsubscribeResult>()
            .withExecutor(executor)
            .execute(callback -> snsClient
                  .unsubscribeAsync(new UnsubscribeRequest().withSubscriptionArn(subscriptionArn), callback))
            .thenApply(result -> {
               log.info("Successfully unsubscribed subscription. SubscriptionArn: {}, Result: {}", subscriptionArn,
                     result);
               return result;
            });
   }

   /**
    * A plain substring match: an endpoint ending in ":i-123_orders" matches id "i-123", and an
    * empty id set matches nothing.
    */
   private boolean shouldPurgeSubscription(String endpoint, Set<String> instanceIds) {
      return instanceIds.stream().anyMatch(instanceId -> endpoint.contains(instanceId));
   }

   /**
    * Makes one EC2 lookup per distinct instance id, all concurrently, then drops the empty
    * strings, leaving only the ids whose queues should be purged.
    */
   private CompletableFuture<Set<String>> getInstanceIds(Set<Subscription> subscriptions) {
      return CompletableFutures.allOf(
            getSetOfInstancesWithSubscription(subscriptions).stream().map(this::getInstanceState).toList())
            .thenCompose(instanceIds -> CompletableFuture
                  .completedFuture(instanceIds.stream()
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toSet())));
   }

   private boolean awsInstanceNotFound(Throwable e) {
      // Only an AmazonEC2Exception carrying status 400 counts as not found; any other error type
      // or status does not.
      return (e instanceof AmazonEC2Exception) && ((AmazonEC2Exception) e)
            .getStatusCode() == AWS_INSTANCE_NOT_FOUND_STATUS_CODE;
   }

   // Yields the instance id when the instance is stopped, terminated or not found; otherwise an empty string
   private CompletableFuture<String> getInstanceState(String instanceId) {
      // handle() turns every outcome into a value, so a failed EC2 call never fails the combined
      // future for the topic.
      return new AwsCallbackHandler<DescribeInstanceStatusRequest, DescribeInstanceStatusResult>()
            .withExecutor(executor)
            .execute(callback -> ec2Client.describeInstanceStatusAsync(
                  new DescribeInstanceStatusRequest().withInstanceIds(instanceId), callback))
            .handle((result, e) -> {
               if (e != null) {
                  if (awsInstanceNotFound(e)) {
                     log.info("Instance {} not found. Queues associated with this instance will be deleted.",
                           instanceId);
                     return instanceId;
                  } else {
                     // Any other error keeps the queues, so a temporary EC2 failure cannot delete
                     // queues of a live instance.
                     log.info(
                           "Exception other than NOT_FOUND occurred when getting status of instance {}. Queues associated with this instance will NOT be deleted.",
                           instanceId);
                     return "";
                  }
               }
               // An empty status list gives no evidence that the instance stopped, so its queues
               // are kept.
               if (result.getInstanceStatuses().isEmpty()) {
                  log.warn("No status found on node :{}. Skipping queue cleanup on this node.", instanceId);
                  return "";
               }

               // Only the first status entry is examined, since the request names a single
               // instance.
               InstanceState instanceState = result.getInstanceStatuses().get(0).getInstanceState();

               // The state name is compared with the string forms of the Stopped and Terminated
               // enum values; any other state keeps the queues.
               return InstanceStateName.Stopped.toString().equals(instanceState.getName()) ||
                     InstanceStateName.Terminated.toString().equals(instanceState.getName()) ?
                     instanceId : "";
            });
   }

   /**
    * Only SQS subscriptions are considered, and the instance id comes from the queue name, which
    * is the text after the last colon and before the last underscore.
    */
   private Set<String> getSetOfInstancesWithSubscription(Set<Subscription> subscriptions) {
      log.info("Filter out subscriptions before getting corresponding instance status.");
      return subscriptions
            .stream()
            .filter(subscription -> subscription.getProtocol().equalsIgnoreCase(SQS_PROTOCOL))
            .map(subscription -> {
               // For an endpoint "arn:...:i-123_orders" this gives "i-123_orders", then "i-123"; a
               // name with no underscore is kept whole and must still start with "i-" to pass the
               // filter.
               String queueName = StringUtils.substringAfterLast(subscription.getEndpoint(), ":");
               return StringUtils.substringBeforeLast(queueName, "_");
            })
            .filter(instanceId -> StringUtils.startsWith(instanceId, EC2_INSTANCE_PREFIX))
            .collect(Collectors.toSet());
   }
}
