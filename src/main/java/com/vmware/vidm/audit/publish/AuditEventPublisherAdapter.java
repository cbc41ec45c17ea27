package com.vmware.vidm.audit.publish;

import com.vmware.vidm.audit.model.DocumentBase;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * {@link AuditEventPublisherAdapter}<br>
 * <br>
 *
 * Implementations of this class should be made available to {@link AuditEventPublisher} as Bean.<br>
 *
 */
public interface AuditEventPublisherAdapter {

    /**
     * The future's Boolean tells whether the whole batch was accepted.
     */
    CompletableFuture<Boolean> publish(Collection<? extends DocumentBase> events);
}
