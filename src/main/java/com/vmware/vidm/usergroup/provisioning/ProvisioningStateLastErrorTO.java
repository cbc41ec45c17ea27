/*
 * A read-only report of the last failed provisioning attempt for a resource. It records whether
 * the failure can be retried, how many attempts were made, when the last one ran, when the next is
 * scheduled, and the error text from the downstream system. It has only plain accessors and no
 * validation annotations.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

/**
 * Provisioning state last error TO
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(
        name = "ProvisioningStateLastError",
        description = "Stores provisioningState last error details")
public class ProvisioningStateLastErrorTO {
    /**
     * Stored as a primitive but returned boxed from isEligibleForRetry. The returned Boolean is
     * never null and is false until set.
     */
    private boolean eligibleForRetry;
    /**
     * Boxed, so it stays null until set, and the setter accepts null.
     */
    private Integer numberOfAttempts;
    /**
     * LocalDateTime carries no zone or offset. The reader must know which clock these times refer
     * to.
     */
    private LocalDateTime lastAttemptTime;
    /**
     * The schema gives null a meaning: no retry is scheduled until the entity itself changes.
     */
    private LocalDateTime nextAttemptTime;
    /**
     * Holds the downstream system's message from the last publishing attempt. It is stored
     * unchanged.
     */
    private String errorMessage;


    @Schema(
            description = "Denotes if the error is eligible for retry",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    public Boolean isEligibleForRetry() {
        return eligibleForRetry;
    }

    public void setEligibleForRetry(boolean eligibleForRetry) {
        this.eligibleForRetry = eligibleForRetry;
    }

    @Schema(
            description = "number of attempts made to provision the resource",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    public Integer getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public void setNumberOfAttempts(Integer numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    @Schema(
            description = "Error Message from downstream system from last publishing attempt",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Schema(
            description = "Datetime of last retry attempt made",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    public LocalDateTime getLastAttemptTime() {
        return lastAttemptTime;
    }

    public void setLastAttemptTime(LocalDateTime lastAttemptTime) {
        this.lastAttemptTime = lastAttemptTime;
    }

    @Schema(
            description = "Datetime of next retry Attempt, if set to null, this error will not be retried until the entity changes",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    public LocalDateTime getNextAttemptTime() {
        return nextAttemptTime;
    }

    public void setNextAttemptTime(LocalDateTime nextAttemptTime) {
        this.nextAttemptTime = nextAttemptTime;
    }

}
