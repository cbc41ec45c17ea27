/*
 * Paging cursor over resource change events, holding the Spring Data Pageable for the next page
 * together with the last modified time reached so far.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model;

import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

public class ResourceChangeEventQueryStatus {

    /**
     * Defaults to unpaged, so hasNextPage reports false until withNextPageable stores a paged
     * request.
     */
    Pageable nextPageable = Pageable.unpaged();
    Optional<LocalDateTime> lastModifiedTime = Optional.empty();

    public Optional<LocalDateTime> getLastModifiedTime() {
        return lastModifiedTime;
    }

    public Pageable getNextPageable() {
        return nextPageable;
    }

    public ResourceChangeEventQueryStatus withNextPageable(Pageable nextPageable) {
        this.nextPageable = nextPageable;

        return this;
    }

    public ResourceChangeEventQueryStatus withLastModifiedTime(Optional<LocalDateTime> lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;

        return this;
    }

    public boolean hasNextPage() {
        return nextPageable.isPaged();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ResourceChangeEventQueryStatus{");
        // Prints only whether a next page exists, not the pageable's page number or size.
        sb.append("nextPageable=").append(nextPageable.isPaged());
        sb.append(", lastModifiedTime=").append(lastModifiedTime);
        sb.append('}');
        return sb.toString();
    }
}
