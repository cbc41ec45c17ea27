/*
 * Declares a publisher for audit documents. The batch method returns a future collection, and a
 * single-event form is built on top of it. It also has the lifecycle hooks init and shutdown.
 */
package com.vmware.vidm.audit.publish;

import com.vmware.vidm.audit.model.DocumentBase;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * {@link AuditEventPublisher} This is the specialized publisher which focuses on publishing VMware IDM audit events.<br>
 * <br>
 */
public interface AuditEventPublisher {

    default <T extends DocumentBase> CompletableFuture<Optional<T>> publish(@Nonnull final T event, final long timeout, @Nonnull final TimeUnit unit) {
        // Wraps the event in a one-element list and reduces the returned collection to its first
        // element, so an empty collection yields Optional.empty().
        return publish(Collections.singletonList(event), timeout, unit).thenApply(Collection::stream).thenApply(Stream::findFirst);
    }

    <T extends DocumentBase> CompletableFuture<Collection<T>> publish(@Nonnull Collection<T> events, final long timeout, @Nonnull final TimeUnit unit);

    void init();

    /**
     * A container that honours jakarta lifecycle annotations calls this before discarding the
     * bean.
     */
    @PreDestroy
    void shutdown();
}
