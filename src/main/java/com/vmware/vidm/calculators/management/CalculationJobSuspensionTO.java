/*
 * Holds why a calculation job was suspended and when the suspension ends, as a cause string and an
 * expiration time. Both start null and are set through setters or through with methods that return
 * this object for chaining.
 */
package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;

@Schema(name = "CalculationJobSuspension", description = "Holds CalculationJob suspension information. This "
        + "information is set by system or administrator when suspending calculation for a tenant.")
public class CalculationJobSuspensionTO {

    private String cause;
    private LocalDateTime expiration;

    @Schema(description = "A message set by system or administrator to explain reason for suspension.")
    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    @Nullable
    @Schema(description = "Time at which the suspension will be auto removed by the system, Null would mean " +
            "the suspension will be indefinite.", example = "2021-07-22T08:16:16.688")
    public LocalDateTime getExpiration() {
        return expiration;
    }

    public void setExpiration(LocalDateTime expiration) {
        this.expiration = expiration;
    }

    public CalculationJobSuspensionTO withCause(String cause) {
        this.cause = cause;
        return this;
    }

    public CalculationJobSuspensionTO withExpiration(LocalDateTime expiration) {
        this.expiration = expiration;
        return this;
    }
}
