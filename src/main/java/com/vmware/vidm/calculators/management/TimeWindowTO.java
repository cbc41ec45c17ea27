/*
 * Holds a time window as two fields read and written through bean accessors, where an empty start,
 * per its schema, asks for a full calculation instead of one bounded from below.
 */
package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Optional;

@Schema(description = "A window of Time." )
public class TimeWindowTO {

    /**
     * Starts as null rather than Optional.empty(), so a reader must handle both null and empty
     * until setSince runs.
     */
    private Optional<LocalDateTime> since;
    private LocalDateTime until;

    //region Properties
    @Schema(description = "Returns beginning of window. Empty indicates for full calculation.", example = "2021-07-22T08:16:16.688")
    public Optional<LocalDateTime> getSince() {
        return since;
    }

    public void setSince(Optional<LocalDateTime> since) {
        this.since = since;
    }


    @Schema(description = "Time until end of window", example = "2021-07-22T08:16:16.688")
    public LocalDateTime getUntil() {
        return until;
    }

    public void setUntil(LocalDateTime until) {
        this.until = until;
    }
    //endregion
}
