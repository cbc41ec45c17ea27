package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.ExecutorFactory;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.AmazonEC2AsyncClientBuilder;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.AmazonSNSAsyncClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;
import com.amazonaws.services.sqs.buffered.AmazonSQSBufferedAsyncClient;
import com.vmware.vidm.common.async.ContextPassingThreadPoolExecutor;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * Creates and configures default AWS clients for SDK clients in AWS implementation of the VIDM
 * messaging
 */
public class AmazonMessagingClientFactory {

    /**
     * The SDK retries each failed request up to this many times before the error reaches the
     * caller's handler.
     */
    private static final int MAX_AWS_ERROR_RETRY = 5;

    /**
     * Creates Amazon Simple Notification Service (SNS) Async client
     *
     * @return Fully functional SNS Async client
     */
    public static AmazonSNSAsync createAmazonSnsAsync() {
      return AmazonSNSAsyncClientBuilder
          .standard()
            .withClientConfiguration(createDefaultClientConfig())
            .withExecutorFactory(createDefaultConfigExecutor("VIDM-Messaging-SNS-" + RandomStringUtils.randomAlphanumeric(3) + "-%s"))
          .build();
    }

    /**
     * Creates Amazon Simple Queue Service (SQS) Async client
     *
     * @return Fully functional SQS Async client
     */
    public static AmazonSQSAsync createAmazonSqsAsync() {
        // The plain async client is wrapped in the SDK's buffered client, which batches and
        // prefetches SQS requests on top of it.
        return new AmazonSQSBufferedAsyncClient(
                AmazonSQSAsyncClientBuilder.standard()
                    .withClientConfiguration(createDefaultClientConfig())
                    .withExecutorFactory(createDefaultConfigExecutor("VIDM-Messaging-SQS-" + RandomStringUtils.randomAlphanumeric(3) + "-%s"))
                .build());
    }

    /**
     * Creates Amazon Elastic Compute Cloud (EC2) Async client
     *
     * @return Fully functional EC2 Async client
     */
    public static AmazonEC2Async createAmazonEC2Async() {
        return AmazonEC2AsyncClientBuilder.standard()
                .withClientConfiguration(createDefaultClientConfig())
                .withExecutorFactory(createDefaultConfigExecutor("VIDM-Messaging-EC2-" + RandomStringUtils.randomAlphanumeric(3) + "-%s"))
            .build();
    }

    /**
     * Creates instance of executor, that will be used by created AWS service client for handling
     * async response.
     *
     * @param namingPattern pattern to be used for new thread name, should be parsable by
     *         {@link String#format(String, Object...)}
     */
    static ExecutorFactory createDefaultConfigExecutor(String namingPattern) {
      // Each call to the factory builds a new executor, so every client gets its own. Daemon
      // threads do not keep the JVM alive on shutdown.
      return () -> new ContextPassingThreadPoolExecutor(50, new BasicThreadFactory.Builder()
            .daemon(true)
            .namingPattern(namingPattern)
            .build());
    }

    /**
     * Every client gets its own configuration instance, so changing one does not affect the
     * others.
     */
    private static ClientConfiguration createDefaultClientConfig() {
        return new ClientConfiguration().withMaxErrorRetry(MAX_AWS_ERROR_RETRY);
    }

}
