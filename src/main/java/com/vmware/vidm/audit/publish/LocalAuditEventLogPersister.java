/*
 * Writes audit events to the application log at info level, one flattened line per event, as a
 * fallback record. A queue of items is first reduced to its events and then goes through the same
 * per-event path.
 */
package com.vmware.vidm.audit.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.audit.model.DocumentBase;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAuditEventLogPersister implements AuditEventLogPersister {
    private static final Logger log = LoggerFactory.getLogger(LocalAuditEventLogPersister.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void logQueue(final SortedSet<AuditQueueItem> queue) {
        // Events keep the set's iteration order, which for natural ordering is ascending queue
        // index.
        List<DocumentBase> events = queue.stream()
                .map(AuditQueueItem::getEvent)
                .collect(Collectors.toList());
        logEvents(events);
    }

    @Override
    public void logEvents(final Collection<? extends DocumentBase> events) {
        events.forEach((event) -> {
           // A failure to flatten or log one event is swallowed, so the remaining events are still
           // logged.
           try {
               log.info(event.toFlattenedLogString());
           } catch(Exception ignored) {}
        });
    }
}
