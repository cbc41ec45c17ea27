/*
 * Supplies an adapter that accepts every batch without sending it anywhere, and a factory that
 * wires it into a ready-to-use passthrough publisher.
 */
package com.vmware.vidm.audit.publish;

import com.vmware.vidm.audit.config.DefaultAuditConfiguration;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.statistics.AuditStatistician;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class NoOpAuditEventPublisherAdapter implements AuditEventPublisherAdapter {

    public static AuditEventPublisher createNoOpAuditEventPublisher() {
        final AuditEventPublisher publisher = new PassthroughAuditEventPublisher(Optional.of(new AuditStatistician()),
                new NoOpAuditEventPublisherAdapter(), new DefaultAuditConfiguration());
        // init builds the publisher's thread pool, which publish needs.
        publisher.init();
        return publisher;
    }

    @Override
    public CompletableFuture<Boolean> publish(final Collection<? extends DocumentBase> events) {
        // Answering TRUE makes the publisher count each batch as delivered, so nothing reaches the
        // fallback log.
        return CompletableFuture.completedFuture(Boolean.TRUE);
    }

}
