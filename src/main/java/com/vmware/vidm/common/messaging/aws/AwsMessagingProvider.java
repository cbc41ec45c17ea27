/*
 * Connects the messaging API to SNS topics and SQS queues. Publishing serializes a message, with
 * any audit, request and trace context, to JSON and sends it to the topic that AwsTopicDiscovery
 * resolves. Subscribing finds or creates an SQS queue, reads its ARN, wraps it in an AwsQueue and
 * stores it in queueMap under the subscription id. init must run first, because subscribe,
 * publish, createTopic, hasTopic and deleteTopic throw a MessagingException before it. queueMap is
 * the state that subscribe, unsubscribe, the subscriber health checks and destroy share, and every
 * SQS and SNS call made here is turned into a future by AwsCallbackHandler on the provider's
 * executor.
 */
package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.arn.Arn;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ConditionFactory;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.sqs.model.TagQueueRequest;
import com.amazonaws.services.sqs.model.TagQueueResult;
import com.amazonaws.util.EC2MetadataUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.ContextPassingThreadPoolExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.messaging.DestinationConfig;
import com.vmware.vidm.common.messaging.DistributionModel;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.Valve;
import com.vmware.vidm.common.messaging.exceptions.MessagingException;
import com.vmware.vidm.common.messaging.exceptions.PublishingException;
import com.vmware.vidm.common.messaging.exceptions.TopicNotFoundException;
import com.vmware.vidm.common.messaging.health.MessagingState;
import com.vmware.vidm.common.messaging.health.ProviderHealthStatus;
import com.vmware.vidm.common.messaging.health.PublisherHealthStatus;
import com.vmware.vidm.common.messaging.health.SubscriberHealthStatus;
import com.vmware.vidm.common.tracing.IdmXRay;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * MessagingProvider implementation that uses AWS Simple Notification Service and
 * Simple Queue Service.
 * <p>
 * Example usage:
 * <xmp>
 * DestinationConfig destination = new DestinationConfig(id, eventName, DistributionModel.PUB_SUB);
 * AwsMessagingProvider awsProvider = new AwsMessagingProvider(config);
 * awsProvider.init()
 * .thenCompose(p -> p.subscribe(destination, msg -> log.info("Msg received : {}", msg)))
 * .thenCompose(p -> p.publish(destination, message))
 * .join()
 * ...
 * awsProvider.unsubscribe(destination);
 * awsProvider.destroy()
 * .join();
 * </xmp>
 */
@Slf4j
public class AwsMessagingProvider implements MessagingProvider {


    /** Duration for which retained messages in Queue will be available */
    public static final int FANOUT_QUEUE_MESSAGE_RETENTION_PERIOD_SECONDS = (int)TimeUnit.DAYS.toSeconds(14);
    /** Duration for which message once picked for processing will be invisible */
    public static final int FANOUT_QUEUE_DEFAULT_VISIBILITY_TIMEOUT_SECONDS = (int)TimeUnit.HOURS.toSeconds(12);

    /** AWS SQS principal service type identifier */
    public static final String PRINCIPAL_PROVIDER_SERVICE = "Service";
    /** AWS SNS Service principal name */
    public static final String AWS_SERVICE_PRINCIPAL_SNS = "sns.amazonaws.com";

    /**
     * Prefix shared by the attribute names that the provider itself adds to a message, so the
     * three names below resolve to "_A", "_R" and "_T".
     */
    static final String RESERVED_ATTRIBUTE_PREFIX = "_";
    /**
     * Attribute that holds the AuditContext captured at publish time, serialized to JSON by
     * addOneContext.
     */
    static final String AUDIT_CONTEXT_ATTRIBUTE_NAME = RESERVED_ATTRIBUTE_PREFIX + "A";
    /**
     * Attribute that holds the JSON form of the forwarded request context built in
     * addContextsToMessage.
     */
    static final String REQUEST_CONTEXT_ATTRIBUTE_NAME = RESERVED_ATTRIBUTE_PREFIX + "R";
    /**
     * Attribute that holds the trace header as a plain string; unlike the two contexts, it is not
     * passed through JsonMapper.
     */
    static final String TRACE_HEADER_ATTRIBUTE_NAME = RESERVED_ATTRIBUTE_PREFIX + "T";

    /**
     * Null valve that the subscribe overloads without a valve argument pass on, so their
     * DestinationConfig carries a null valve.
     */
    @VisibleForTesting
    static final Valve NO_VALVE = null;
    /**
     * Key and destination name used in producer health, because publishes are counted for the
     * whole provider and not per topic.
     */
    static final String ALL_DESTINATIONS = "*";
    /**
     * Host name reported by checkHealth; it is a fixed label, and no call to SQS is made to
     * produce it.
     */
    static final String SQS_HOST = "sqs";


    /**
     * Instance id used when the EC2 metadata lookup yields nothing; it then appears in fanout
     * queue names, such as "unknown_<uuid>", and in the instance-id queue tag.
     */
    private static final String UNKNOWN = "unknown";
    /**
     * Key read from the attributes map in buildAwsQueue; it matches QueueAttributeName.QueueArn,
     * the only attribute that getQueue requests.
     */
    private static final String QUEUE_ARN = "QueueArn";
    /**
     * Formats the service name first and then the topic name, so getQueueName("orders", "billing")
     * yields "billing_orders".
     */
    private static final String QUEUE_NAME_PATTERN = "%s_%s";
    /**
     * Size of the fixed daemon thread pool that the configuration-only constructor creates.
     */
    private static final int PROVIDER_THREAD_COUNT = 4;

    // Map of all queues that are subscribed to events. Map[Subscription-Id->Queue]
    private final Map<String, AwsQueue> queueMap = new ConcurrentHashMap<>();
    /**
     * Set once by init's compareAndSet and never cleared, not even by destroy; the public
     * operations check it before doing any work.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Incremented right after publishAsync is handed a request, so it counts publishes that were
     * started, including ones that later fail; it is reported only through producer health.
     */
    private final AtomicLong publishCount = new AtomicLong(0L);

    /**
     * Composite lookup built in the main constructor; the first source that holds a key supplies
     * its value.
     */
    private final Configuration configuration;
    /**
     * SNS client used for publishing and also handed to each AwsQueue, the topic discovery and the
     * cleaner.
     */
    private final AmazonSNSAsync snsClient;
    /**
     * SQS client used here to create, tag and look up queues, and passed to each AwsQueue it
     * builds.
     */
    private final AmazonSQSAsync sqsClient;

    /**
     * EC2 instance id, or "unknown"; it prefixes every fanout queue name and is written as a queue
     * tag.
     */
    private final String instanceId;
    /**
     * Executor that runs every asynchronous stage in this class and is passed to each AwsQueue and
     * AWS callback handler.
     */
    private final ContextPassingExecutor executor;
    /**
     * Resolves topic names to AwsTopic objects for subscribe, publish and hasTopic; the main
     * constructor builds one when none is given.
     */
    private final AwsTopicDiscovery awsTopicDiscovery;
    /**
     * Started by init; it receives each fanout destination after subscribing and deletes queues on
     * unsubscribe and destroy.
     */
    private final AwsSubscriptionCleaner awsSubscriptionCleaner;

    /**
     * Uses default configuration.
     */
    public AwsMessagingProvider() {
        // With an empty map, init passes only if "this.service" comes from a system property
        // "vidm.common.messaging.aws.this.service" or from
        // AwsMessagingConfig.DEFAULT_CONFIGURATION.
        this(new MapConfiguration(Collections.emptyMap()));
    }

    /**
     * Create a new instance of the AWS provider that uses the provided configuration.
     *
     * @param configuration The configuration to use. This must contain a non-blank configuration key
     *                      {@code this.service} for a standalone service name for which the provider
     *                      will be used.
     */
    public AwsMessagingProvider(final Configuration configuration) {
        // Uses the factory-built clients and passes a null discovery, so the main constructor
        // creates one. The executor wraps four daemon threads named "AWS-Messaging-Provider-"
        // followed by a number.
        this(AmazonMessagingClientFactory.createAmazonSqsAsync(),
             AmazonMessagingClientFactory.createAmazonSnsAsync(),
             AmazonMessagingClientFactory.createAmazonEC2Async(),
             configuration,
             null,
             new ContextPassingExecutor(
                     Executors.newFixedThreadPool(
                             PROVIDER_THREAD_COUNT,
                             new BasicThreadFactory.Builder()
                                     .daemon(true)
                                     .namingPattern("AWS-Messaging-Provider-%s")
                                     .build())));
    }

    /**
     * Builds the subscription cleaner from the same clients and executor, and queries EC2 metadata
     * for the instance id at construction time.
     */
    public AwsMessagingProvider(final AmazonSQSAsync sqsClient,
                                AmazonSNSAsync snsClient,
                                AmazonEC2Async ec2Client,
                                final Configuration configuration,
                                final AwsTopicDiscovery awsTopicDiscovery,
                                final ContextPassingExecutor executor) {
        this(sqsClient,
             snsClient,
             configuration,
             executor,
             awsTopicDiscovery,
             new AwsSubscriptionCleaner(snsClient, sqsClient, ec2Client, awsTopicDiscovery, executor),
             getEC2InstanceId());
    }

    /**
     * Main constructor; every other constructor ends here.
     */
    public AwsMessagingProvider(final AmazonSQSAsync sqsClient,
                         AmazonSNSAsync snsClient,
                         final Configuration configuration,
                         final ContextPassingExecutor executor,
                         final AwsTopicDiscovery awsTopicDiscovery,
                         final AwsSubscriptionCleaner awsSubscriptionCleaner,
                         final Optional<String> instanceId) {

        // The cleaner is stored as given; this constructor only starts it later, through init.
        this.awsSubscriptionCleaner = awsSubscriptionCleaner;

        this.snsClient = snsClient;
        this.sqsClient = sqsClient;

        this.executor = executor;
        // An empty Optional, for example off EC2, falls back to "unknown".
        this.instanceId = instanceId.orElse(UNKNOWN);
        // orElseGet runs right away, so snsClient and executor must already be assigned above for
        // the new discovery to get non-null values.
        this.awsTopicDiscovery = Optional
                .ofNullable(awsTopicDiscovery)
                .orElseGet(() -> new AwsTopicDiscovery(this.snsClient, this.executor));

        // Lookup order is: system properties under the "vidm.common.messaging.aws." prefix, then
        // the supplied configuration under that prefix, then the supplied keys as given, then the
        // defaults. For example, a system property "vidm.common.messaging.aws.this.service=a" wins
        // over a supplied "this.service=b".
        this.configuration = new CompositeConfiguration(Arrays.asList(
                stripped(new SystemConfiguration()),
                stripped(configuration),
                configuration,
                AwsMessagingConfig.DEFAULT_CONFIGURATION));
        // Logs every key visible through the composite, including all keys of the unprefixed
        // supplied configuration.
        this.configuration.getKeys().forEachRemaining(key ->
                log.info("Provider Config - {}={}", key, this.configuration.getProperty(key)));
        // Logs the constructor's Optional argument, not the resolved field, so an absent id
        // appears as an empty Optional rather than "unknown".
        log.info("Instance id is {}", instanceId);
    }

    @Override
    public CompletableFuture<MessagingProvider> init() {

        // compareAndSet lets only the first caller validate the service name and start the
        // cleaner; every later call skips to the completed future.
        if (initialized.compareAndSet(false, true)) {
            // Fails synchronously with IllegalStateException when "this.service" is missing or
            // blank, because that name is needed for worker queue names and queue tags.
            Preconditions.checkState(StringUtils.isNotBlank(configuration.getString("this.service")),
                                     "Service name is mandatory configuration.");

            // initialize the subscription cleaner.
            awsSubscriptionCleaner.init();
        }
        // The future is already complete, so callers may chain further calls on it at once, as the
        // class example does.
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<Void> destroy() {
        // Deletion starts only after every queue's unsubscribe has finished. If any unsubscribe
        // fails, deleteQueues is skipped, the failure is logged, and the returned future still
        // completes normally with null. queueMap is left unchanged.
        log.info("About to unsubscribe and delete queues");
        // Unsubscribe from topics and delete queues.
        return unsubscribeQueues()
                .thenComposeAsync(v -> deleteQueues(), executor)
                .exceptionally(e -> {
                    log.warn("Failure to cleanup queues", e);
                    return null;
                });
    }

    @Nonnull
    @Override
    public CompletableFuture<ProviderHealthStatus> checkHealth() {
        // Always reports CONNECTED for the "sqs" host without calling AWS.
        return CompletableFuture.completedFuture(new ProviderHealthStatus(SQS_HOST, MessagingState.CONNECTED));
    }

    /**
     * @return future for a Map of All producer health status.
     */
    @Nonnull
    @Override
    public CompletableFuture<Map<String,PublisherHealthStatus>> checkProducerHealth() {
        // Returns one entry keyed "*" that carries the running publish count.
        return CompletableFuture.supplyAsync(() -> {
            Map<String,PublisherHealthStatus> producerStatus = new HashMap<>();
            producerStatus.put(ALL_DESTINATIONS,
                    new PublisherHealthStatus(MessagingState.CONNECTED, ALL_DESTINATIONS, publishCount.get()));
            return producerStatus;
        }, executor);
    }

    /**
     * @param topicName Name of the topic/destination to filter on
     * @return future for the producer health status
     */
    @Nonnull
    @Override
    public CompletableFuture<PublisherHealthStatus> checkProducerHealth(@Nonnull final String topicName) {
        // There is no producer queue registry like consumer, if there ever will be, add a filter here
        return CompletableFuture.supplyAsync(() -> new PublisherHealthStatus(
                MessagingState.CONNECTED, ALL_DESTINATIONS, publishCount.get()), executor);
    }

    /**
     * Entries are keyed by the destination of each queue's health status, so when two
     * subscriptions share a destination only one of their statuses is kept in the result.
     */
    @Nonnull
    @Override
    public CompletableFuture<Map<String,SubscriberHealthStatus>> checkSubscriberHealth() {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, SubscriberHealthStatus> consumerStatus = new HashMap<>();
            queueMap.values().forEach(queue -> {
                SubscriberHealthStatus queueStatus = queue.getHealth();
                consumerStatus.put(queueStatus.getDestination(), queueStatus);
            });
            return consumerStatus;
        }, executor);
    }

    @Nonnull
    @Override
    public CompletableFuture<SubscriberHealthStatus> checkSubscriberHealth(@Nonnull String id) {
        // An unknown id is logged and gives an empty SubscriberHealthStatus instead of a failed
        // future.
        return CompletableFuture.supplyAsync(() -> {
            AwsQueue queue = queueMap.get(id);
            if (queue != null) {
                return queue.getHealth();
            }
            else {
                log.warn("Subscriber with id {} doesn't exist", id);
                return new SubscriberHealthStatus();
            }
        }, executor);

    }

    /**
     * Delegates with a null valve.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final MessageListener listener) {
        return subscribe(topicName, listener, NO_VALVE);
    }

    /**
     * Builds a WORK_QUEUE destination under a random UUID; that id becomes the queueMap key, and
     * the caller does not receive it.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final MessageListener listener,
                                                          @Nullable final Valve valve) {
        DestinationConfig destinationConfig
                = new DestinationConfig(UUID.randomUUID().toString(), topicName, DistributionModel.WORK_QUEUE);
        destinationConfig.setValve(valve);
        return subscribe(destinationConfig, listener);
    }

    /**
     * Delegates with a null valve.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final Optional<MessageSelector> selector,
                                                          @Nonnull final MessageListener listener) {
        return subscribe(topicName,selector,listener,NO_VALVE);
    }

    /**
     * Builds a PUB_SUB destination under a random UUID; an empty selector leaves the destination's
     * message selector unset.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final Optional<MessageSelector> selector,
                                                          @Nonnull final MessageListener listener,
                                                          @Nullable final Valve valve) {
        DestinationConfig destinationConfig
                = new DestinationConfig(UUID.randomUUID().toString(), topicName, DistributionModel.PUB_SUB);
        destinationConfig.setValve(valve);
        selector.ifPresent(destinationConfig::setMessageSelector);
        return subscribe(destinationConfig, listener);
    }

    /**
     * Throws a MessagingException synchronously when init has not run. WORK_QUEUE destinations
     * reuse an existing shared queue, while every other model gets a fresh queue of its own.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final DestinationConfig destinationConfig,
                                                          @Nonnull final MessageListener listener) {
        log.info("About to create a SQS queue and add subscription with topic: {}", destinationConfig.getDestination());

        if (!initialized.get()) {
            throw unInitializedException();
        }

        // A worker queue is only looked up, by the name "<service>_<destination>", and never
        // created, so the future fails when SQS has no such queue. Worker queues are not
        // registered with the cleaner and get no message selector.
        if (destinationConfig.getDistributionModel() == DistributionModel.WORK_QUEUE) {
            return awsTopicDiscovery
                    .findTopic(destinationConfig.getDestination())
                    .thenComposeAsync(topic ->
                                    findWorkerQueue(destinationConfig.getDestination())
                                            .thenComposeAsync(queueUrl -> getQueue(AwsQueueType.WORKER,
                                                                                   topic,
                                                                                   Optional.empty(),
                                                                                   queueUrl,
                                                                                   listener,
                                                                                   destinationConfig.getValve()),
                                                              executor)
                                            .thenComposeAsync(awsQueue -> subscribe(destinationConfig.getId(), awsQueue),
                                                              executor)
                            ,
                            executor
                    );
        }
        else {
            // Fanout path: creates a new queue for this subscription, applies the destination's
            // selector, subscribes it, and only after that succeeds registers the destination name
            // with the cleaner.
            return awsTopicDiscovery
                    .findTopic(destinationConfig.getDestination())
                    .thenComposeAsync(topic ->
                                    createQueue(topic, destinationConfig)
                                            .thenComposeAsync(queueUrl -> getQueue(AwsQueueType.FANOUT,
                                                                                   topic,
                                                                                   Optional.ofNullable(destinationConfig.getMessageSelector()),
                                                                                   queueUrl,
                                                                                   listener,
                                                                                   destinationConfig.getValve()),
                                                              executor)
                                            .thenComposeAsync(awsQueue -> subscribe(destinationConfig.getId(), awsQueue),
                                                              executor)
                                            .thenApply(messagingProvider -> {
                                                // register this for possible clean up later.
                                                awsSubscriptionCleaner.register(destinationConfig.getDestination());
                                                return messagingProvider;
                                            })
                            ,
                            executor
                    );
        }
    }

    /**
     * The queue goes into queueMap before its subscribe completes, so health checks and destroy
     * see it even if subscribing fails; put also replaces any earlier queue under the same id.
     */
    private CompletableFuture<MessagingProvider> subscribe(final String id, final AwsQueue awsQueue) {

        log.debug("url: {}, awsQueue: {}", awsQueue.getQueueUrl(), awsQueue);
        queueMap.put(id, awsQueue);

        log.debug("queueMap.size: {}", queueMap.size());

        return awsQueue
                .subscribe()
                .thenApplyAsync(queue -> this, executor);
    }


    /**
     * Removes the queue from queueMap, then starts its unsubscribe and its deletion. The returned
     * future completes once both calls return; it does not wait for them to finish.
     */
    @Override
    public CompletableFuture<MessagingProvider> unsubscribe(
            @Nonnull DestinationConfig destinationConfig) {
        return CompletableFuture.supplyAsync(() -> {
            log.info("About to unsubscribe from {}.", destinationConfig.getDestination());

            // Removing before unsubscribing means a second call with the same id finds nothing and
            // fails.
            AwsQueue awsQueue = queueMap.remove(destinationConfig.getId());
            if (awsQueue != null) {

                awsQueue.unsubscribe();
                awsSubscriptionCleaner.deleteQueue(awsQueue);

                return this;
            }
            else {
                // Thrown inside supplyAsync, so the caller sees it as a failed future, wrapped in
                // a CompletionException when joined.
                throw new TopicNotFoundException(destinationConfig.getDestination());
            }
        }, executor);
    }

    /**
     * Uses the topic name as both id and destination; publishing never reads the id.
     */
    @Override
    public CompletableFuture<MessagingProvider> publish(@Nonnull String topicName,
                                                        @Nonnull Message message) {

        DestinationConfig destinationConfig = new DestinationConfig(topicName, topicName, DistributionModel.PUB_SUB);
        return publish(destinationConfig, message);
    }

    /**
     * Throws a MessagingException synchronously before init. Only the oversize case and failures
     * of the SNS call, which are logged, end as a PublishingException for the topic ARN.
     */
    @Override
    public CompletableFuture<MessagingProvider> publish(@Nonnull final DestinationConfig destinationConfig,
                                                        @Nonnull final Message message) {
        if (!initialized.get()) {
            throw unInitializedException();
        }

        // The destination name is the SNS topic name passed to discovery.
        String topicName = destinationConfig.getDestination();

        // The three contexts are read here, on the calling thread, rather than inside the stages
        // that later run on executor threads.
        Optional<RequestContext> requestContextOptional = Optional.ofNullable(RequestContextThreadLocal.get());
        Optional<AuditContext> auditContextOptional = Optional.ofNullable(AuditContext.get());
        Optional<String> traceHeaderOptional = IdmXRay.getInstance().getTraceHeader();

        return awsTopicDiscovery
                .findTopic(topicName)
            .exceptionally(exception -> {
                // A missing topic keeps its TopicNotFoundException, while any other discovery
                // failure becomes a PublishingException for the topic name.
                Throwable cause = ExceptionUtils.cleanse(exception);
                throw (cause instanceof TopicNotFoundException)
                      ? (TopicNotFoundException) cause
                      : new PublishingException(topicName, exception);
            })
                .thenComposeAsync(topic -> new AwsCallbackHandler<PublishRequest, PublishResult>()
                        .withExecutor(executor)
                        .execute(callback -> {
                            // The request is built inside the handler body, after the topic is
                            // resolved, and each message attribute is sent as a String-typed SNS
                            // attribute.
                            PublishRequest request = new PublishRequest();

                            // add attributes
                            message.getAttributes().forEach((key, value) -> request.addMessageAttributesEntry(
                                    key, new MessageAttributeValue().withDataType("String").withStringValue(value)));

                            // Set the context info before sending to SNS topic
                            addContextsToMessage(message, auditContextOptional, requestContextOptional,
                                    traceHeaderOptional);

                            // The context attributes were added after the SNS attributes were
                            // copied above, so they travel only inside this JSON body.
                            String messageJson = JsonMapper.serialize(message);
                            // Compares the JSON's character count with 262,144; for example, a
                            // 300,000-character body fails here before any SNS call.
                            if (messageJson.length() > getMaxMessageSizeBytes()) {
                                throw new PublishingException(
                                        topic.getTopicArn(),
                                        new MessagingException(String.format("Message too large (%s > %s)",
                                                                              messageJson.length(), getMaxMessageSizeBytes())));

                            }

                            //add message
                            request.withTopicArn(topic.getTopicArn()).withMessage(messageJson);
                            // The callback completes the handler's future with the PublishResult
                            // or with the SNS error.
                            snsClient.publishAsync(request, callback);
                            // Counted after handing off the request, so the total also includes
                            // publishes that SNS later rejects.
                            publishCount.getAndIncrement();
                        })
                        .thenApply(result -> (MessagingProvider) this)
                        .exceptionally(exception -> {
                            // Logs the cleansed cause and rethrows it as a PublishingException for
                            // the topic ARN, so the caller's future fails.
                            Throwable cleansed = ExceptionUtils.cleanse(exception);
                            log.error("Failed to publish message to {}", destinationConfig.getDestination(), cleansed);
                            throw new PublishingException(topic.getTopicArn(), cleansed);
                        }),
                      executor);
    }

    /**
     * After the initialization check, always returns a failed future holding
     * UnsupportedOperationException; topics are never created here.
     */
    @Override
    public CompletableFuture<Void> createTopic(@Nonnull DestinationConfig destinationConfig) {

        if (!initialized.get()) {
            throw unInitializedException();
        }

        return CompletableFutures.failed(notImplementedException());
    }

    /**
     * A TopicNotFoundException turns into false, any other discovery failure fails the future with
     * MessagingException, and a found topic gives true.
     */
    @Override
    public CompletableFuture<Boolean> hasTopic(@Nonnull String topicName) {

        if (!initialized.get()) {
            throw unInitializedException();
        }

        return awsTopicDiscovery
                .findTopic(topicName)
                .exceptionally(exception -> {
                    Throwable cause = ExceptionUtils.cleanse(exception);
                    if (cause instanceof TopicNotFoundException) {
                        // The null becomes false through the nonNull mapping below.
                        return null;
                    }
                    throw new MessagingException(topicName, exception);
                })
                .thenApply(Objects::nonNull);
    }

    /**
     * Same as createTopic: checks initialization, then returns a failed future holding
     * UnsupportedOperationException.
     */
    @Override
    public CompletableFuture<Void> deleteTopic(@Nonnull String topicName) {

        if (!initialized.get()) {
            throw unInitializedException();
        }

        return CompletableFutures.failed(notImplementedException());
    }

    @Override
    public long getMaxMessageSizeBytes() {
        // 256 * 1024 = 262,144, the limit that publish compares the serialized JSON length
        // against.
        return 256 * 1024;
    }

    /**
     * Used only for worker queue names, such as service "billing" with topic "orders" giving
     * "billing_orders".
     */
    private String getQueueName(String topicName, String serviceName) {
        return String.format(QUEUE_NAME_PATTERN, serviceName, topicName);
    }

    /**
     * Creates a new fanout queue named "<instanceId>_<random UUID>", so each call makes a distinct
     * queue. It sets retention, visibility, an optional KMS key and an access policy for the
     * topic, then tags the queue, and the future yields the queue URL.
     */
    CompletableFuture<String> createQueue(AwsTopic topic, DestinationConfig destinationConfig) {
        log.info("Creating an SQS queue");

        // Keys under "<topic name>." override the provider configuration, so
        // "orders.queue.master.key.arn" applies only to queues for the topic "orders".
        Configuration topicConfiguration = new CompositeConfiguration((Arrays.asList(
                configuration.subset(topic.getName()),
                configuration)));

        // Format : <instanceId>_<UUID>
        String queueName = this.instanceId + "_" + UUID.randomUUID();

        CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName);

        // An expiration of 0 selects the default of 14 days, which is 1,209,600 seconds. Any other
        // value is converted from milliseconds to seconds for the attribute value.
        long messageRetentionPeriod = (destinationConfig.getExpirationMillis() == 0)
                ? FANOUT_QUEUE_MESSAGE_RETENTION_PERIOD_SECONDS
                : TimeUnit.MILLISECONDS.toSeconds(destinationConfig.getExpirationMillis());
        // For example, an expiration of 3,600,000 ms becomes "3600".
        createQueueRequest.addAttributesEntry(
                QueueAttributeName.MessageRetentionPeriod.toString(), String.valueOf(messageRetentionPeriod));

        // 12 hours, which is 43,200 seconds, before a received but undeleted message becomes
        // visible again.
        createQueueRequest.addAttributesEntry(
                QueueAttributeName.VisibilityTimeout.toString(), String.valueOf(FANOUT_QUEUE_DEFAULT_VISIBILITY_TIMEOUT_SECONDS));

        // encrypt the queue with the KMS master key if one is configured.
        Optional.ofNullable(topicConfiguration.getString("queue.master.key.arn"))
                .ifPresent(arn -> createQueueRequest.addAttributesEntry(
                        QueueAttributeName.KmsMasterKeyId.toString(), arn));

        // The account id comes from the topic ARN; a malformed ARN makes Arn.fromString throw
        // synchronously out of createQueue.
        Arn topicArn = Arn.fromString(topic.getTopicArn());
        String accountId = topicArn.getAccountId();

        // The first statement lets the account and the SNS service send to the queue, but only for
        // messages whose source ARN is this topic. The second grants receive, inspect and delete
        // rights with no source condition.
        Policy policy = new Policy();
        //First statement: allow topic to publish when condition is satisfied
        policy.getStatements().add(new Statement(Statement.Effect.Allow)
                .withPrincipals(new Principal(accountId),
                                new Principal(PRINCIPAL_PROVIDER_SERVICE, AWS_SERVICE_PRINCIPAL_SNS))
                .withActions(SQSActions.SendMessage)
                .withResources(new Resource("*"))
                .withConditions(ConditionFactory.newSourceArnCondition(topic.getTopicArn())));

        // Second statement: allow this account and topic to receive, inspect, delete messages from
        // and delete the queue.
        policy.getStatements().add(new Statement(Statement.Effect.Allow)
                .withPrincipals(new Principal(accountId),
                                new Principal(PRINCIPAL_PROVIDER_SERVICE, AWS_SERVICE_PRINCIPAL_SNS))
                .withActions(SQSActions.ReceiveMessage,
                             SQSActions.GetQueueAttributes,
                             SQSActions.GetQueueUrl,
                             SQSActions.DeleteMessage,
                             SQSActions.DeleteQueue)
                .withResources(new Resource("*")));

        // The policy is sent as JSON in the queue's Policy attribute in the same create request.
        createQueueRequest.addAttributesEntry(QueueAttributeName.Policy.toString(), policy.toJson());

        // A create failure fails the returned future; the tagging stage runs only after a
        // successful create.
        return new AwsCallbackHandler<CreateQueueRequest, CreateQueueResult>()
                .withExecutor(executor)
                .execute(callback -> sqsClient.createQueueAsync(createQueueRequest, callback))

                .thenComposeAsync(createResult -> {
                    // Logged before tagging, so it appears even when tagging later fails.
                    log.info("Queue created : [Topic:{}][Queue-{}]", topic.getTopicArn(),createResult.getQueueUrl());

                    // Tag the queue with metadata name-value pairs.
                    return new AwsCallbackHandler<TagQueueRequest, TagQueueResult>()
                            .withExecutor(executor)
                            .execute(callback -> sqsClient.tagQueueAsync(
                                    new TagQueueRequest()
                                            .withQueueUrl(createResult.getQueueUrl())
                                            .addTagsEntry("vidm-messaging-service", configuration.getString("this.service"))
                                            .addTagsEntry("vidm-messaging-ec2-instanceid", instanceId)
                                            .addTagsEntry("vidm-messaging-sns-topic-name", topic.getName())
                                            .addTagsEntry("vidm-messaging-sns-topic-arn", topic.getTopicArn()),
                                    callback))
                            .thenApply(tagResult -> createResult.getQueueUrl())

                            // don't fail if tagging fails; the queue is still usable without tags.
                            .exceptionally(throwable -> {
                                // A tagging failure of any kind is logged with its cleansed cause,
                                // and the untagged queue URL is returned.
                                log.warn("Queue tagging is not available on this region. Creating the queue without the tags", ExceptionUtils.cleanse(throwable));
                                return createResult.getQueueUrl();
                            });
                }, executor);
    }

    /**
     * Does not create the queue; it resolves "<service>_<topic>" to a URL and fails if SQS reports
     * no such queue.
     */
    private CompletableFuture<String> findWorkerQueue(String topicName) {
        log.info("About to find an SQS queue associated with topic: {}", topicName);

        // The service name comes from "this.service", which init has checked is not blank.
        String queueName = getQueueName(topicName, configuration.getString("this.service"));
        return new AwsCallbackHandler<GetQueueUrlRequest, GetQueueUrlResult>()
                .withExecutor(executor)
                .execute(callback -> sqsClient.getQueueUrlAsync(queueName, callback))
                .thenApply(GetQueueUrlResult::getQueueUrl);
    }

    /**
     * Asks SQS only for the QueueArn attribute of the queue URL, then hands the result to
     * buildAwsQueue.
     */
    private CompletableFuture<AwsQueue> getQueue(AwsQueueType awsQueueType,
                                                 AwsTopic topic,
                                                 Optional<MessageSelector> selector,
                                                 String queueUrl,
                                                 MessageListener messageListener,
                                                 Valve valve) {
        return new AwsCallbackHandler<GetQueueAttributesRequest, GetQueueAttributesResult>()
                .withExecutor(executor)
                .execute(callback -> sqsClient.getQueueAttributesAsync(new GetQueueAttributesRequest()
                                                               .withQueueUrl(queueUrl)
                                                               .withAttributeNames(QueueAttributeName.QueueArn),
                                                       callback))
                .thenApply(result -> buildAwsQueue(awsQueueType, topic, selector, queueUrl, messageListener, valve, result));    }

    /**
     * Builds the AwsQueue with its own layered configuration, its ARN from the attributes result,
     * and the shared clients and executor.
     */
    @VisibleForTesting
    AwsQueue buildAwsQueue(AwsQueueType awsQueueType,
                           AwsTopic topic,
                           Optional<MessageSelector> selector,
                           String queueUrl,
                           MessageListener messageListener,
                           Valve valve,
                           GetQueueAttributesResult result) {

        // Takes the last path segment of the URL, so a URL ending in "/<account>/billing_orders"
        // gives "billing_orders".
        String queueName = StringUtils.substringAfterLast(URI.create(queueUrl).getPath(), "/");

        // Keys under "<queue name>." take precedence, then keys under "<topic name>.". Lookups
        // then fall back to the provider configuration.
        Configuration queueConfiguration = new CompositeConfiguration(Arrays.asList(
                // queue specific
                configuration.subset(queueName),
                // topic specific
                configuration.subset(topic.getName()),
                // default
                configuration));

        // The ARN is read from the attribute map; if SQS returned no QueueArn, the value passed is
        // null.
        return new AwsQueue(queueConfiguration,
                            awsQueueType,
                            result.getAttributes().get(QUEUE_ARN),
                            queueUrl,
                            topic,
                            selector,
                            sqsClient,
                            snsClient,
                            messageListener,
                            valve,
                            executor);
    }

    /**
     * Collects the unsubscribe future of every queue in queueMap at the moment the stage runs, and
     * then waits for all of them. One failure fails the combined future.
     */
    @VisibleForTesting
    CompletableFuture<Void> unsubscribeQueues() {
        log.info("About to unsubscribe all SQS queues associated with this instance.");

        return CompletableFuture.supplyAsync(
                () -> queueMap.values().stream().map(AwsQueue::unsubscribe).toList(),
                executor)
                .thenComposeAsync(futures -> CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])),
                                  executor);
    }

    /**
     * Starts a cleaner deletion for every queue in queueMap and waits for all of them. Entries are
     * not removed from the map.
     */
    @VisibleForTesting
    CompletableFuture<Void> deleteQueues() {
        log.info("About to delete all SQS queues associated with this instance.");

        return CompletableFuture.supplyAsync(
                () -> queueMap.values().stream().map(awsSubscriptionCleaner::deleteQueue).toList(),
                executor)
                .thenComposeAsync(futures -> CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])),
                                  executor);
    }

    /**
     * Used by the synchronous initialization checks in subscribe, publish, createTopic, hasTopic
     * and deleteTopic.
     */
    private MessagingException unInitializedException() {
        return new MessagingException(
                "Initialization not done. Must initialize before calling any of the APIs of this class.");
    }

    /**
     * Wrapped in a failed future by createTopic and deleteTopic.
     */
    private UnsupportedOperationException notImplementedException() {
        return new UnsupportedOperationException("HW-149238: Not implemented yet");
    }

    /**
     * Adds each context that is present as a message attribute and logs the ones that are absent;
     * it changes the given message in place before it is serialized.
     */
    private void addContextsToMessage(final Message message, Optional<AuditContext> auditContextOptional,
        Optional<RequestContext> requestContextOptional, Optional<String> traceHeaderOptional) {
        // Audit context
        if (auditContextOptional.isPresent()) {
            log.debug("Adding audit context [{}] to message [type: {}]",
                auditContextOptional.get().getId(), message.getType());
                // The audit context is serialized whole under "_A".
                addOneContext(message, AUDIT_CONTEXT_ATTRIBUTE_NAME, auditContextOptional.get());
        } else {
            log.debug("Audit context is not found when publishing message [type: {}]", message.getType());
        }

        // Request Context
        if (requestContextOptional.isPresent()) {
            // The attribute holds the context returned by getOrCreateForward, not the caller's
            // context itself.
            log.debug("Adding request context [{}] to message [type: {}]",
                requestContextOptional.get(), message.getType());
            // Do not reuse request contexts in message producer.
            addOneContext(message, REQUEST_CONTEXT_ATTRIBUTE_NAME,
                    requestContextOptional.map(RequestContext::getOrCreateForward).get());
        } else {
            log.debug("Request context is not found when publishing message [type: {}]", message.getType());
        }

        // Trace header
        if (traceHeaderOptional.isPresent()) {
            log.debug("Adding trace header [{}] to message [type: {}]",
                traceHeaderOptional.get(), message.getType());
            // The header string is stored under "_T" as is.
            message.withAttribute(TRACE_HEADER_ATTRIBUTE_NAME, traceHeaderOptional.get());
        } else {
            log.debug("Trace header is not found when publishing message [type: {}]", message.getType());
        }
    }

    /**
     * A serialization failure is logged and swallowed, so the message is still published without
     * that attribute.
     */
    private void addOneContext(Message message, String attributeName, Object context) {
        try {
            message.withAttribute(attributeName, JsonMapper.serialize(context));
        } catch (Exception e) {
            log.error("Failed to add context info to message attributes", e);
        }
    }
    /**
     * Any exception from the metadata lookup, and a null id, both give an empty Optional, which
     * the main constructor turns into "unknown".
     */
    static Optional<String> getEC2InstanceId() {
        log.debug("Fetching the instance ID for node.");
        try {
            return Optional.ofNullable(EC2MetadataUtils.getInstanceId());
        } catch (Exception e) {
            log.warn("Cannot get the instance Id for node");
            return Optional.empty();
        }
    }

    /**
     * Keeps only the properties under the "vidm.common.messaging.aws." prefix, with the prefix removed,
     * so that not all application properties are used as queue attributes when creating the queue.
     *
     * @param configuration the configuration to filter
     * @return filtered properties.
     */
    private static Configuration stripped(Configuration configuration) {
        // For example, "vidm.common.messaging.aws.this.service=x" is seen as "this.service=x", and
        // keys without the prefix drop out.
        return configuration.subset("vidm.common.messaging.aws");
    }

    /**  Creates an executor backed by a single thread for the specified thread naming pattern.
     Uncaught exceptions thrown in the executor's thread are logged.
     **/
    static ContextPassingThreadPoolExecutor createSingleThreadDaemonExecutor(String threadName) {
        // Logs the thread's name with the exception, so failures on these daemon threads show up
        // in the log.
        Thread.UncaughtExceptionHandler handler =
                (thread, exception) ->
                log.error("Thread {} threw an uncaught exception", thread.getName(), exception);

        // One-thread pool whose daemon threads do not keep the JVM alive.
        return new ContextPassingThreadPoolExecutor(1, new BasicThreadFactory.Builder()
                                       .daemon(true)
                                       .namingPattern(threadName)
                                       .uncaughtExceptionHandler(handler)
                                       .build());
    }
}
