/*
 * Holds a mutable pair of an optional date-time and a Long id, starting at empty and zero. The
 * with-methods change this same instance and return it, so calls chain and every holder of the
 * reference sees the update.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.model;

import java.time.LocalDateTime;
import java.util.Optional;

public class ResourceQueryStatus {
    Optional<LocalDateTime> lastModifiedTime;
    Long lastInternalId;

    public ResourceQueryStatus() {
        lastModifiedTime = Optional.empty();
        lastInternalId = 0L;
    }

    public Optional<LocalDateTime> getLastModifiedTime() {
        return lastModifiedTime;
    }

    public Long getLastInternalId() {
        return lastInternalId;
    }

    /**
     * A null argument is stored as is, so the getter then returns null rather than an empty
     * Optional.
     */
    public ResourceQueryStatus withLastModifiedTime(Optional<LocalDateTime> lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
        return this;
    }

    public ResourceQueryStatus withLastInternalId(Long lastInternalId) {
        this.lastInternalId = lastInternalId;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ResourceQueryStatus{");
        sb.append("lastModifiedTime=").append(lastModifiedTime);
        sb.append(", lastInternalId=").append(lastInternalId);
        sb.append('}');
        return sb.toString();
    }
}
