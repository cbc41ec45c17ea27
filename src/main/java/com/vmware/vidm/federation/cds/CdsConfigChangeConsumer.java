/*
 * Subscribes the shared change listener to the CDS change-events topic, using a selector built
 * from the service attribute and the federation and vidm service names. At bean startup it tries
 * the subscription synchronously; if that throws, it hands the same initializeNow call to
 * RetryCompletableFuture on the business-operations executor with a growing delay. The
 * isInitialized flag is set only after the subscription completes, which turns later calls into
 * no-ops.
 */
package com.vmware.vidm.federation.cds;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.SelectorRule;
import com.vmware.vidm.federation.GlobalConstants;
import com.vmware.vidm.federation.exception.InitializationException;

import jakarta.annotation.PostConstruct;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CdsConfigChangeConsumer {
    static final String CDS_NOTIFICATION_SERVICE_ATTRIBUTE = "service";
    static final String CDS_CHANGE_EVENTS_TOPIC = "cds-change-events";
    static final long LISTENER_REGISTER_TIMEOUT_SECONDS = 10;
    /**
     * Base delay multiplied by the nextDelay factor, so retry waits are whole seconds.
     */
    private static final int INIT_DELAY_IN_MILLIS = 1_000;


    private final MessagingProvider federationMessagingProvider;
    private final FederationCdsConfigurationChangeListener federationCdsConfigurationChangeListener;

    private boolean isInitialized;

    private ContextPassingExecutor executor;

    /**
     * Constructor.
     *
     * @param messagingProvider                             MessagingProvider to use for subscribing.
     * @param cdsChangeEventConsumer a FederationCdsConfigurationChangeListener.
     */
    @Autowired
    public CdsConfigChangeConsumer(
            final MessagingProvider messagingProvider,
            final FederationCdsConfigurationChangeListener cdsChangeEventConsumer,
            @Qualifier("businessOperationsExecutorFederation")
            ContextPassingExecutor executor) {
        this.federationMessagingProvider = messagingProvider;
        this.federationCdsConfigurationChangeListener = cdsChangeEventConsumer;
        this.executor = executor;
    }

    @PostConstruct
    public void postConstruct() {
        try {
            initializeNow();
        } catch (Exception e) {
            // Only failures wrapped as InitializationException reach here; an interrupted
            // subscribe returns normally and so starts no background retry.
            log.info("Cannot subscribe to cds message topic, will retry asynchronously", e);
            asyncInit();
        }
    }


    protected CompletableFuture<Void> asyncInit() {
        // The supplier rethrows any subscribe failure, which lets RetryCompletableFuture try
        // again; Integer.MAX_VALUE and a millisecond delay from nextDelay are passed with the
        // shared executor.
        CompletableFuture<Void> asyncMessageListerRegistration =
                RetryCompletableFuture.supplyAsync(
                        () -> {
                            initializeNow();
                            return null;
                        },
                        Integer.MAX_VALUE,
                        retryAttempt -> INIT_DELAY_IN_MILLIS * nextDelay(retryAttempt),
                        executor);
        return asyncMessageListerRegistration;
    }

    private int nextDelay(int retryAttempt) {
        // Doubles from 1 and caps at 30: attempts 1 to 5 give 1, 2, 4, 8 and 16, so waits of 1 s
        // to 16 s, and attempt 6 onward waits 30 s.
        return retryAttempt > 5 ? 30 : (1 << (retryAttempt - 1));
    }

    protected void initializeNow() {
        // Makes the call idempotent, so a retry that runs after success does nothing.
        if (isInitialized()) {
            return;
        }

        try {
            subscribe();
            isInitialized = true;
        } catch (InterruptedException e) {
            log.warn("Received Interrupted Exception");
            // Returns without marking initialized or throwing, so the caller sees no failure.
            Thread.currentThread().interrupt(); // reset interrupt status
        } catch (Exception e) {
            // Wrapping other failures as unchecked lets postConstruct catch them and makes the
            // async supplier fail, so another attempt follows.
            throw new InitializationException(e);
        }
    }

    @VisibleForTesting
    boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Subscribe to CDS event subscription.
     */
    void subscribe() throws InterruptedException, ExecutionException, TimeoutException {
        MessageSelector messageSelector = new MessageSelector(
                new SelectorRule(
                        CDS_NOTIFICATION_SERVICE_ATTRIBUTE, GlobalConstants.SERVICE_NAME, AbstractConfigProvider.VIDM_SERVICE
                )
        );

        //wait for subscriber creation to complete
        try {
            // Blocks the caller for up to 10 seconds while the subscription is created; running
            // out of time surfaces as TimeoutException.
            federationMessagingProvider
                    .subscribe(CDS_CHANGE_EVENTS_TOPIC, Optional.of(messageSelector), federationCdsConfigurationChangeListener)
                    .get(LISTENER_REGISTER_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            log.info("Subscribing to cds message topic successfully");
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            log.error("Failed to create subscriber for {}", CDS_CHANGE_EVENTS_TOPIC,
                    ExceptionUtils.cleanse(ex));
            // Rethrows the original exception, not the cleansed one, so initializeNow can tell an
            // interrupt apart from other failures.
            throw ex;
        }
    }


}
