/*
 * Reason a job is held back, with an optional time at which the hold ends. Bean setters and fluent
 * with-methods write the same two fields in place, and the with-methods return this for chaining;
 * the no-argument constructor leaves both fields null.
 */
package com.vmware.vidm.calculators;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CalculationJobSuspension {
    public static final int MAX_CAUSE_SIZE = 200;
    private String cause;
    private LocalDateTime expiration;

    public CalculationJobSuspension() {
    }

    public CalculationJobSuspension(@Nonnull String cause, LocalDateTime expiration) {
        this.cause = cause;
        this.expiration = expiration;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    @Nullable
    public LocalDateTime getExpiration() {
        return expiration;
    }

    public void setExpiration(LocalDateTime expiration) {
        this.expiration = expiration;
    }

    public CalculationJobSuspension withCause(String cause) {
        this.cause = cause;
        return this;
    }

    public CalculationJobSuspension withExpiration(LocalDateTime expiration) {
        this.expiration = expiration;
        return this;
    }

    @Override
    public String toString() {
        // Prints the expiration before the cause, e.g. Suspension[Expires: null, Cause: quota]
        // when no expiration is set.
        return String.format("Suspension[Expires: %s, Cause: %s]", expiration, cause);
    }
}
