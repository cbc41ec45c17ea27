/*
 * Carries the management view of a calculation job: its key, an optional suspension and an
 * optional last processed time used to reset the job to an earlier point. It extends
 * AbstractMediaType and exposes its media type string as MEDIA_TYPE. The fields can be set through
 * either constructor or through setters, and all three are marked read-only in the generated
 * schema.
 */
package com.vmware.vidm.calculators.management;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Optional;

@Schema(description = "Represents an CalculationJobManagement")
public class CalculationJobManagementMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.calculator.management+json";

    private CalculationJobKeyTO key;
    /**
     * Both Optionals start empty, so the no-argument constructor yields no suspension and no reset
     * time; only the key stays null.
     */
    private Optional<CalculationJobSuspensionTO> suspension =  Optional.empty();
    private Optional<LocalDateTime> lastProcessedTime =  Optional.empty();

    public CalculationJobManagementMedia() {
        //Do nothing
    }
    /**
     * Stores each argument as passed, so a null Optional here replaces the empty default with
     * null.
     */
    public CalculationJobManagementMedia(CalculationJobKeyTO key, Optional<CalculationJobSuspensionTO> suspension,
                                         Optional<LocalDateTime> lastProcessedTime) {
        this.key = key;
        this.suspension = suspension;
        this.lastProcessedTime = lastProcessedTime;
    }

    @Schema(description = "Uniquely identifies a CalculationJob within a calculator type.",
            accessMode = Schema.AccessMode.READ_ONLY, required = true)
    public CalculationJobKeyTO getKey() {
        return key;
    }

    public void setKey(CalculationJobKeyTO key) {
        this.key = key;
    }

    @Schema(description = "Holds CalculationJob suspension information. This information is set by system or " +
            "administrator when suspending calculation for a tenant.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Optional<CalculationJobSuspensionTO> getSuspension() {
        return suspension;
    }

    public void setSuspension(Optional<CalculationJobSuspensionTO> suspension) {
        this.suspension = suspension;
    }

    @Schema(description = "Used to reset the CalculationJob to a time in the past",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Optional<LocalDateTime> getLastProcessedTime() {
        return lastProcessedTime;
    }

    public void setLastProcessedTime(Optional<LocalDateTime> lastProcessedTime) {
        this.lastProcessedTime = lastProcessedTime;
    }
}
