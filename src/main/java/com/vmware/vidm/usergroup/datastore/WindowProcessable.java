/*
 * Declares how entities of type T are fetched in windows bounded by last-modified time, with an
 * optional last id and a row limit, or in sets given by internal id. The single-id writer lookup
 * has a throwing default, so only implementations that override it support it.
 */
package com.vmware.vidm.usergroup.datastore;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface WindowProcessable<T> {
    CompletableFuture<List<T>> findEntitiesLastModifiedBetween(String tenantId, LocalDateTime lowerBound,
                                                               LocalDateTime upperBound, Optional<Long> lastId, int limit);

    CompletableFuture<List<T>> findEntitiesToProcessByInternalIds(final String tenantId, final Set<Long> ids);

    default CompletableFuture<Optional<T>> findFromWriterByInternalId(String tenantId, final Long id) {
        // The default builds its message from the runtime class's simple name, for example
        // "Finding by One Id is not supported for resource X" when the implementing class is X.
        throw new UnsupportedOperationException(
            String.format("Finding by One Id is not supported for resource %s", this.getClass().getSimpleName()));
    }
}
