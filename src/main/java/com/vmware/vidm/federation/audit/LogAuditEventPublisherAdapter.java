/*
 * Publishes audit events by writing each event's flattened string to the log at info level,
 * running on the auditLogExecutor. publish only schedules the logging and returns a future that is
 * already completed with true, so the result does not tell whether logging has run or succeeded.
 */
package com.vmware.vidm.federation.audit;

import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.publish.AuditEventPublisherAdapter;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class LogAuditEventPublisherAdapter implements AuditEventPublisherAdapter {
    private static final Logger log = LoggerFactory.getLogger(LogAuditEventPublisherAdapter.class);

    @Autowired
    @Qualifier("auditLogExecutor")
    protected ContextPassingExecutor executor;

    @Override
    public CompletableFuture<Boolean> publish(Collection<? extends DocumentBase> events) {
        // Each event gets its own try block, so an event that fails to flatten is skipped and the
        // rest of the batch is still logged.
        CompletableFuture.runAsync(() -> events.forEach(event -> {
            try {
                log.info(event.toFlattenedLogString());
            } catch (Exception ignored) {
                //exceptions while flattening an event are ignored
            }
        }), executor);

        return CompletableFuture.completedFuture(true);
    }
}
