/*
 * Carries a destination and an encoded invalid destination, either of which may be null. The
 * getters wrap each value in an Optional, so callers test for presence instead of checking for
 * null.
 */
package com.vmware.vidm.federation.destination;

import jakarta.annotation.Nullable;

import java.util.Optional;

/**
 * Holds an optional destination along with an optional encoded invalid destination.
 */
public class DestinationInfo {

    /**
     * Null when no destination was supplied; it is exposed only through the Optional getter.
     */
    private String destination;

    private String encodedInvalidDestination;

    public DestinationInfo(@Nullable final String destination, @Nullable final String encodedInvalidDestination) {
        this.destination = destination;
        this.encodedInvalidDestination = encodedInvalidDestination;
    }

    public Optional<String> getDestination() {
        return Optional.ofNullable(destination);
    }

    public Optional<String> getEncodedInvalidDestination() {
        return Optional.ofNullable(encodedInvalidDestination);
    }
}
