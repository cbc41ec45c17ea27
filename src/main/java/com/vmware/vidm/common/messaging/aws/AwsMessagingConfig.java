package com.vmware.vidm.common.messaging.aws;

import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.configuration2.Configuration;

/**
 * Simple class to simplify composing configuration settings and templates.
 *
 * <h3>Parameters</h3>
 * <ul>
 *   <li><code>vidm.common.messaging.aws.this.service</code> - Service Name</li>
 *   <li><code>vidm.common.messaging.aws.queue.master.key.arn</code> - ARN of the queue master key</li>
 *   <li><code>vidm.common.messaging.aws.queue.buffer.size</code> - Number of messages to be buffered in local memory</li>
 *   <li><code>vidm.common.messaging.aws.queue.polling.factor</code> - Queue polling factor</li>
 *   <li><code>vidm.common.messaging.aws.sqs.read.limit</code> - How many messages can be read from sqs per request</li>
 *   <li><code>vidm.common.messaging.aws.messages.in.parallel</code> - How many messages can be processed in parallel</li>
 *   <li><code>vidm.common.messaging.aws.messages.tracing.enabled</code> - Enable Messages Tracing</li>
 *   <li><code>vidm.common.messaging.aws.messages.auto.invisibility.extension.enabled</code> - Enable automatic invisibility extension</li>
 *   <li><code>vidm.common.messaging.aws.messages.auto.invisibility.delay.seconds</code> - Delay of invisibility extension in seconds</li>
 *   <li><code>vidm.common.messaging.aws.messages.auto.invisibility.retry.attempts</code> - Retry attempts for invisibility extension</li>
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public class AwsMessagingConfig {

  /**
   * Extension defaults are a 60-second delay and 5 retry attempts.
   */
  private static final int DEFAULT_MESSAGE_INVISIBILITY_DELAY_SECONDS = 60;
  private static final int DEFAULT_MESSAGE_INVISIBILITY_RETRY_ATTEMPTS = 5;

  public static final String DELIM = ".";
  public static final String PREFIX = "vidm.common.messaging.aws";

  /**
   * The fluent setters store these short keys as they are, without PREFIX.
   */
  public static final String KEY_SERVICE_NAME = "this.service";
  public static final String KEY_QUEUE_MASTER_KEY_ARN = "queue.master.key.arn";
  public static final String KEY_SQS_READ_LIMIT = "sqs.read.limit";
  public static final String KEY_QUEUE_BUFFER_SIZE = "queue.buffer.size";
  public static final String KEY_QUEUE_POLLING_FACTOR = "queue.polling.factor";
  public static final String KEY_MESSAGES_IN_PARALLEL = "messages.in.parallel";
  public static final String KEY_TRACING_ENABLED = "messages.tracing.enabled";
  public static final String KEY_MESSAGES_AUTO_INVISIBILITY_EXTENSION = "messages.auto.invisibility.extension.enabled";
  public static final String KEY_MESSAGES_AUTO_INVISIBILITY_EXTENSION_DELAY_SECONDS = "messages.auto.invisibility.delay.seconds";
  public static final String KEY_MESSAGES_AUTO_INVISIBILITY_EXTENSION_RETRY_ATTEMPTS = "messages.auto.invisibility.retry.attempts";

  /**
   * This wraps an unmodifiable view of the defaults, so setProperty on it throws. Use
   * createDefaultConfiguration for a mutable copy.
   */
  public static final Configuration DEFAULT_CONFIGURATION =
        new org.apache.commons.configuration2.MapConfiguration(Collections.unmodifiableMap(
            AwsMessagingConfig.createDefaultConfiguration().getMap()
        ));

  /**
   * @return Default configuration instance
   */
  public static MapConfiguration createDefaultConfiguration() {
    // Service name and queue master key ARN have no default and are absent here. Every value is
    // stored as text, e.g. the read limit as "10".
    return new MapConfiguration()
        .withQueueBufferSize(20)
        .withQueuePollingFactor(1)
        .withSqsReadLimit(10)
        .withParallelism(1)
        .withTracingEnabled(true)
        .withAutoInvisibilityExtensionEnabled(true)
        .withAutoInvisibilityExtensionDelaySeconds(DEFAULT_MESSAGE_INVISIBILITY_DELAY_SECONDS)
        .withAutoInvisibilityExtensionRetryAttempts(DEFAULT_MESSAGE_INVISIBILITY_RETRY_ATTEMPTS);
  }

  /**
   * Fluent configuration through scoped map entries subclass
   */
  public static class MapConfiguration extends org.apache.commons.configuration2.MapConfiguration {

    /**
     * Each instance starts with its own empty, mutable HashMap.
     */
    public MapConfiguration() {
      super(new HashMap<>());
    }

    /**
     * Adds any property to current map configuration
     *
     * @param name property name
     * @param value property value
     */
    public MapConfiguration withEntry(final String name, final Object value) {
      // Every value is stored through String.valueOf, so a null value is stored as the text "null"
      // rather than removing the key. Setting an existing key again replaces its value.
      setProperty(name, String.valueOf(value));
      return this;
    }

    public MapConfiguration withServiceName(final String serviceName) {
      return withEntry(KEY_SERVICE_NAME, serviceName);
    }

    public MapConfiguration withQueueMasterKeyArn(final String arn) {
      return withEntry(KEY_QUEUE_MASTER_KEY_ARN, arn);
    }

    public MapConfiguration withSqsReadLimit(int readLimit) {
      return withEntry(KEY_SQS_READ_LIMIT, readLimit);
    }

    public MapConfiguration withQueueBufferSize(final int size) {
      return withEntry(KEY_QUEUE_BUFFER_SIZE, size);
    }

    public MapConfiguration withQueuePollingFactor(final int pollingFactor) {
      return withEntry(KEY_QUEUE_POLLING_FACTOR, pollingFactor);
    }

    public MapConfiguration withParallelism(final int parallelism) {
      return withEntry(KEY_MESSAGES_IN_PARALLEL, parallelism);
    }

    public MapConfiguration withTracingEnabled(final boolean enabled) {
      return withEntry(KEY_TRACING_ENABLED, enabled);
    }

    public MapConfiguration withAutoInvisibilityExtensionEnabled(final boolean enabled) {
      return withEntry(KEY_MESSAGES_AUTO_INVISIBILITY_EXTENSION, enabled);
    }

    public MapConfiguration withAutoInvisibilityExtensionDelaySeconds(final int delayInSeconds) {
      return withEntry(KEY_MESSAGES_AUTO_INVISIBILITY_EXTENSION_DELAY_SECONDS, delayInSeconds);
    }

    public MapConfiguration withAutoInvisibilityExtensionRetryAttempts(final int retryAttempts) {
      return withEntry(KEY_MESSAGES_AUTO_INVISIBILITY_EXTENSION_RETRY_ATTEMPTS, retryAttempts);
    }
  }
}
