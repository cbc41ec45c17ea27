/*
 * Holds the retry settings used when acknowledging or rejecting queue messages: a retry count and
 * an exponential backoff. The backoff is built once at construction from two properties,
 * defaulting to 3 retries, a 5000 ms maximum interval and a 50 ms base interval.
 */
package com.vmware.vidm.token.config;

import com.vmware.vidm.common.retry.backoff.BackoffStrategy;
import com.vmware.vidm.common.retry.backoff.ExponentialBackoffStrategy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MessageEnvelopeRetryConfig {

    private final int maxRetries;

    private final BackoffStrategy backoffStrategy;

    public MessageEnvelopeRetryConfig(
            @Value("${sqs.event.processing.max.retries:3}") final int maxRetries,
            @Value("${sqs.event.processing.retry.max.backoff.interval.millis:5000}") final long maxBackoffInterval,
            @Value("${sqs.event.processing.retry.base.interval.millis:50}") final int retryBaseInterval) {
        this.maxRetries = maxRetries;
        // Created once and shared, so every caller of getBackoffStrategy gets the same bounds.
        this.backoffStrategy = new ExponentialBackoffStrategy(maxBackoffInterval, retryBaseInterval);
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public BackoffStrategy getBackoffStrategy() {
        return this.backoffStrategy;
    }
}
