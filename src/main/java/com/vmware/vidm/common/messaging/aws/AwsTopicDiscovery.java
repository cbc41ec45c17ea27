/*
 * Keeps an in-memory map from SNS topic name to topic ARN, and finds, creates and deletes topics
 * through the asynchronous SNS client. init starts a paged listing of all topics that fills the
 * map in the background. findTopic answers from the map and, on a miss, lists every topic again
 * before it looks a second time. createTopic adds its result to the map. deleteTopic reads the ARN
 * from the map, so a topic must have been listed or created through this instance before it can be
 * deleted.
 */
package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.DeleteTopicRequest;
import com.amazonaws.services.sns.model.DeleteTopicResult;
import com.amazonaws.services.sns.model.ListTopicsRequest;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.exceptions.CreateTopicFailedException;
import com.vmware.vidm.common.messaging.exceptions.TopicNotFoundException;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsTopicDiscovery {
    private static final Logger log = LoggerFactory.getLogger(AwsTopicDiscovery.class);

    /**
     * Keyed by topic name, which is the text after the last colon of the ARN. Entries are added by
     * listing and creation and removed by deleteTopic.
     */
    private final ConcurrentHashMap<String, AwsTopic> topicsCache = new ConcurrentHashMap<>();
    private final AmazonSNSAsync snsClient;
    private final ContextPassingExecutor executor;

    public AwsTopicDiscovery(AmazonSNSAsync snsClient, final ContextPassingExecutor executor) {
        this.snsClient = snsClient;
        this.executor = executor;
    }

    public void init() {
        // Non-blocking: the topics cache is filled in the background.
        getAllTopics();
    }

    /**
     * The returned future completes exceptionally with TopicNotFoundException when the name is
     * still absent after a full reload from SNS.
     */
    public CompletableFuture<AwsTopic> findTopic(String topicName) {
        return getTopicFromCache(topicName)
            .thenComposeAsync(topic -> topic != null
                ? CompletableFuture.completedFuture(topic)
                : getTopicFromSns(topicName), executor);
    }

    CompletableFuture<AwsTopic> createTopic(String topicName, Optional<Map<String, String>> attributesOpt) {
        CreateTopicRequest createTopicRequest = new CreateTopicRequest().withName(topicName);
        // With an empty Optional, SNS applies its own default topic attributes.
        attributesOpt.ifPresent(createTopicRequest::setAttributes);

        return new AwsCallbackHandler<CreateTopicRequest, CreateTopicResult>()
            .withExecutor(executor)
            .execute(callback -> snsClient.createTopicAsync(createTopicRequest, callback))
            .thenApply(CreateTopicResult::getTopicArn)
            .thenApply(arn -> {
                AwsTopic awsTopic = new AwsTopic(topicName, arn);
                // The new topic is cached right away, so an immediate findTopic call finds it
                // without listing from SNS.
                topicsCache.put(topicName, awsTopic);
                return awsTopic;
                })
            .exceptionally(throwable -> {
                // Throwing inside exceptionally makes the returned future complete with the
                // failure wrapped in a CompletionException. Callers do not get an AwsTopic.
                Throwable cleansedThrowable = ExceptionUtils.cleanse(throwable);
                log.warn("Exception occurred during topic {} creation with AWS. " , topicName, cleansedThrowable);
                throw new CreateTopicFailedException(topicName, cleansedThrowable);
            });
    }


    CompletableFuture<Void> deleteTopic(String topicName) {
        return new AwsCallbackHandler<DeleteTopicRequest, DeleteTopicResult>()
            .withExecutor(executor)
            .execute(callback -> deleteSnsTopic(topicName, callback))
            .thenAccept(deleteTopicResult -> {
                // A non-200 status is only logged. The future still completes normally.
                if (deleteTopicResult.getSdkHttpMetadata().getHttpStatusCode() != 200) {
                    final AwsTopic awsTopic = topicsCache.get(topicName);
                    log.error("Error deleting topic: {} with ARN: {} from AWS SNS. Request Id for this call: {}. SdkHttpMetaData.HttpStatusCode: {}",
                        topicName, awsTopic.getTopicArn(), deleteTopicResult.getSdkResponseMetadata().getRequestId(),
                        deleteTopicResult.getSdkHttpMetadata().getHttpStatusCode());
                }
                // Always remove the cache entry, even when the delete did not succeed.
                topicsCache.remove(topicName);
            });
    }

    private Future<DeleteTopicResult> deleteSnsTopic(String topicName, AsyncHandler<DeleteTopicRequest, DeleteTopicResult> callback) {
        // The ARN comes only from the cache. A name that was never listed or created fails here
        // before any SNS call is made.
        final AwsTopic awsTopic = topicsCache.get(topicName);
        if ( awsTopic == null) {
            throw new TopicNotFoundException(topicName);
        }
        DeleteTopicRequest deleteTopicRequest = new DeleteTopicRequest().withTopicArn(awsTopic.getTopicArn());
        return snsClient.deleteTopicAsync(deleteTopicRequest, callback);
    }

    private CompletableFuture<AwsTopic> getTopicFromCache(String topicName) {
        // The lookup is run on the executor so that findTopic always continues asynchronously,
        // whether it hits or misses.
        return CompletableFuture.supplyAsync(() -> topicsCache.get(topicName), executor);
    }

    private CompletableFuture<AwsTopic> getTopicFromSns(String topicName) {
        // This lists every topic, not just the requested one, so a miss costs a full paged
        // listing.
        return getAllTopics()
            .thenCompose(ignored -> {
                log.info("Size of all topics found in AWS: {}", topicsCache.size());
                return getTopicFromCache(topicName);
            })
            .thenCompose(topic -> {
                if (topic == null) {
                    log.warn("Topic: {} not found.", topicName);
                    throw new TopicNotFoundException(topicName);
                }
                return CompletableFuture.completedFuture(topic);
            });
    }

    private CompletableFuture<Void> getAllTopics() {
        return getNextSetOfTopics(Optional.empty());
    }

    /**
     * The previous page's token is passed to the next request. For example, a first call with no
     * token lists page one, and a returned token "abc" triggers a second call with "abc". A null
     * or blank token ends the recursion with an already completed future.
     */
    private CompletableFuture<Void> getNextSetOfTopics(Optional<ListTopicsResult> previousResult) {

        log.info("Getting next set of topics. - [Token: {}]", previousResult.map(ListTopicsResult::getNextToken));
        return new AwsCallbackHandler<ListTopicsRequest, ListTopicsResult>()
            .withExecutor(executor)
            .execute(callback -> snsClient.listTopicsAsync(new ListTopicsRequest()
                .withNextToken(previousResult.map(ListTopicsResult::getNextToken).orElse(null)), callback))
            .thenApply(this::populateTopicsCache)
            .thenCompose(result -> Optional.ofNullable(result.getNextToken())
                .filter(StringUtils::isNotBlank)
                .map(token -> getNextSetOfTopics(Optional.of(result)))
                .orElse(CompletableFutures.COMPLETED_VOID_FUTURE)
            );
    }

    private ListTopicsResult populateTopicsCache(ListTopicsResult listTopicsResult) {
        listTopicsResult.getTopics().forEach(topic -> {
            // For example, an ARN "arn:aws:sns:region:account:orders" is cached under the name
            // "orders". A later topic with the same name replaces the earlier entry.
            String topicName = StringUtils.substringAfterLast(topic.getTopicArn(), ":");
            AwsTopic awsTopic = new AwsTopic(topicName, topic.getTopicArn());
            topicsCache.put(topicName, awsTopic);
        });
        return listTopicsResult;
    }
}
