/*
 * Fans proxy-change notices out to registered callbacks. onSettingsChanged runs every registered
 * ProxySettingsChangeProcedure in list order on the injected executor, and logs a failure rather
 * than rethrowing it. registerConsumer adds a callback and also runs that one callback once, ten
 * seconds later, on a separate Timer thread.
 */
package com.vmware.vidm.federation.utils.http.proxy;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DynamicProxyChangeListener {
    private static final Logger log = LoggerFactory.getLogger(DynamicProxyChangeListener.class);
    /**
     * Milliseconds, as Timer.schedule takes them: 10_000 is ten seconds.
     */
    private static final int NEW_REGISTERED_CONSUMER_SETTING_UPDATE_DELAY = 10_000;
    /**
     * Copy-on-write, so processChangeEvent iterates a snapshot while registerConsumer adds on
     * other threads.
     */
    private List<ProxySettingsChangeProcedure> consumers = new CopyOnWriteArrayList<>();
    private final Executor executor;

    @Autowired
    public DynamicProxyChangeListener(@Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.executor = executor;
    }

    /**
     * Signal for change of the proxy settings.
     */
    public CompletableFuture<Void> onSettingsChanged() {
        // The returned future always completes normally, with null after a failure.
        return CompletableFuture.runAsync(
                () -> {
                    log.debug("Received proxy settings change event");
                    processChangeEvent();
                },
                this.executor
        ).exceptionally(e -> {
            log.error("Failed to process proxy settings change event", e);
            return null;
        });
    }

    public boolean isEmpty() {
        return this.consumers.isEmpty();
    }

    public void registerConsumer(ProxySettingsChangeProcedure consumer) {
        log.info("Registering new proxy settings consumer");
        this.consumers.add(consumer);

        // Notify the newly registered consumer once, after a delay.
        Timer timer = new Timer();
        // Each registration gets its own Timer thread, which the task cancels after calling the
        // consumer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                log.info("Sending settings to new registered proxy settings consumer");
                consumer.execute();
                timer.cancel();
            }
        }, NEW_REGISTERED_CONSUMER_SETTING_UPDATE_DELAY);
    }

    private void processChangeEvent() {
        // A consumer that throws stops the ones after it in this pass, and the error reaches the
        // exceptionally handler.
        this.consumers.stream().forEach(ProxySettingsChangeProcedure::execute);
    }
}
