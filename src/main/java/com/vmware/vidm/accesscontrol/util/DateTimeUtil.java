package com.vmware.vidm.accesscontrol.util;

import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Every helper reads the system UTC clock. Converting with ZoneOffset.UTC gives true epoch seconds
 * only because each LocalDateTime is UTC wall time.
 */
public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    /**
     * Adds minutes to current time and returns the epoch value in seconds.
     *
     * @param minutes minutes to be added to current time.
     * @return returns the current time + minutes in epoch seconds.
     */
    @VisibleForTesting
    public static long plusMinutesFromUTC(final Long minutes) {
        // The Long is unboxed, so null throws NullPointerException. Negative values move into the
        // past.
        return LocalDateTime.now(Clock.systemUTC())
                            .plusMinutes(minutes)
                            .toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * @return returns the current UTC time instant in to seconds.
     */
    @VisibleForTesting
    public static long getCurrentUTCTimeInSeconds() {
        return LocalDateTime.now(Clock.systemUTC())
                            .toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Returns LocalDateTime instance for UTC time.
     *
     * @return returns the current UTC time as LocalDateTime instance.
     */
    @VisibleForTesting
    public static LocalDateTime getCurrentUTCTime() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    /**
     * @return returns the given UTC time instant in to seconds.
     */
    @VisibleForTesting
    public static long getUTCTimeInSeconds(final LocalDateTime dateTime) {
        // The argument is taken as UTC wall time. A value in another zone gives epoch seconds
        // shifted by that zone's offset.
        return dateTime.toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Returns the epoch value in seconds after adding seconds to current time.
     *
     * @return returns the current UTC time + seconds in epoch seconds.
     */
    public static long plusSecondsFromUTC(final Long seconds) {
        // Same unboxing rule as plusMinutesFromUTC: null throws, and negative values move back.
        return LocalDateTime.now(Clock.systemUTC())
                            .plusSeconds(seconds)
                            .toEpochSecond(ZoneOffset.UTC);
    }
}
