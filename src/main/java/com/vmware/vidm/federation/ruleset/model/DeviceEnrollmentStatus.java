/*
 * Enrollment states of a device, with a lenient lookup from text.
 */
package com.vmware.vidm.federation.ruleset.model;

import jakarta.annotation.Nonnull;

import java.util.Arrays;

public enum DeviceEnrollmentStatus {
    NONE,
    MANAGED,
    REGISTERED;

    /**
     * Matches the name ignoring case, so "managed" gives MANAGED; null or unknown text falls back
     * to NONE, so the result is never null.
     */
    @Nonnull
    public static DeviceEnrollmentStatus fromValue(String enrollmentStatus){
        return Arrays.stream(DeviceEnrollmentStatus.values())
                .filter(status -> status.name().equalsIgnoreCase(enrollmentStatus))
                .findFirst().orElse(DeviceEnrollmentStatus.NONE);
    }
}
