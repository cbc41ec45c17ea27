package com.vmware.vidm.audit.publish;

import com.vmware.vidm.audit.model.DocumentBase;

import jakarta.annotation.Nonnull;

/**
 * This is the representation of our events (that extend DocumentBase) when they're in the Queue.  There
 * needs to be something to work on things once they're removed from the queue and the {@link java.util.SortedSet}
 * functionality is good for this.  We give the item an index to define what order an item is placed
 * entering the queue.  This gives us a function for Comparable so it can be ordered in the SortedSet when
 * they're dequeued.
 *
 */
public final class AuditQueueItem implements Comparable<AuditQueueItem> {

    private final Long index;
    private final DocumentBase event;

    /**
     * The index alone decides ordering, so two items with the same index count as one in a
     * SortedSet.
     */
    public AuditQueueItem(final long index, @Nonnull final DocumentBase event) {
        this.index = Long.valueOf(index);
        this.event = event;
    }

    public DocumentBase getEvent() {
        return event;
    }

    @Override
    public int compareTo(final AuditQueueItem other) {
        return index.compareTo(other.index);
    }

    @Override
    public int hashCode() {
        // Hash and equality look only at the event, never at the index.
        return event.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof AuditQueueItem) {
            return event.equals(((AuditQueueItem) obj).event);
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Item[") //
                .append(event) //
                .append(']') //
                .append('#') //
                .append(index) //
                .toString();
    }
}
