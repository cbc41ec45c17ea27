package com.vmware.vidm.audit.publish;

import com.vmware.vidm.audit.model.DocumentBase;

import java.util.Collection;
import java.util.SortedSet;

/**
 * There is a known possibility that events will be lost for any number of reasons before they're
 * written to the audit index.  To mitigate that, we can write all events to the log.
 * If we cannot write the batch of events to the audit index for any reason we'll write to the log to
 * be able to parse them out later and insert them into the audit index manually.
 *
 */

public interface AuditEventLogPersister {

    /**
     * Takes the queued items; the set's order decides the order events are logged.
     */
    void logQueue (final SortedSet<AuditQueueItem> auditQueueItems);
    void logEvents (final Collection<? extends DocumentBase> events);
}
