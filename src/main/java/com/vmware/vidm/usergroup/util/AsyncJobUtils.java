/*
 * Converts a job's saved state maps to and from TenantResources, and splits string lists into
 * fixed-size batches. getDtrJobProgress reads the "deletedResources" entry that
 * toDtrIntermediateState writes, so both methods must keep using the same key.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.usergroup.model.TenantResources;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class AsyncJobUtils {

    AsyncJobUtils() {
    }

    public static Pair<TenantResources, TenantResources> getDtrJobProgress(Map<String, Object> deleteRequirement,
            Map<String, Object> intermediateState) {
        final TenantResources desiredDeletables = TenantResources.fromMap(deleteRequirement);

        // A null intermediate state passes null to fromMap, the same as a state map with no
        // "deletedResources" entry.
        final Map<String, Object> deletedResources = Objects.isNull(intermediateState) ? null : // we dont have any intermediate
                                                                                        // state
                (Map<String, Object>) intermediateState.get("deletedResources");
        final TenantResources alreadyDeleted = TenantResources.fromMap(deletedResources);

        return Pair.of(desiredDeletables, alreadyDeleted);
    }

    public static Map<String, Object> toDtrIntermediateState(final TenantResources alreadyDeleted) {
        var alreadyDeletedInternal = alreadyDeleted;
        if (Objects.isNull(alreadyDeleted)) {
            // no state to save
            alreadyDeletedInternal = new TenantResources();
        }
        // A null argument is saved as an empty TenantResources, so the "deletedResources" key is
        // always written.
        return Map.of("deletedResources", alreadyDeletedInternal.toMap());
    }

    public static Stream<List<String>> batchList(List<String> source, int batchSize) {
        if (Objects.isNull(source) || batchSize < 1) {
            throw new IllegalArgumentException("Source must be non-null and batchSize must be >= 1");
        }
        // Ceiling division. For example, 10 items with batchSize 4 give (10+3)/4 = 3 batches:
        // [0,4), [4,8) and [8,10). An empty source gives 0 batches.
        int numBatches = (source.size() + batchSize - 1) / batchSize;
        return IntStream.range(0, numBatches)
                .mapToObj(batchNumber -> {
                    int from = batchNumber * batchSize;
                    int to = Math.min(from + batchSize, source.size());
                    // Each batch is a subList view of source, not a copy.
                    return source.subList(from, to);
                });
    }
}
