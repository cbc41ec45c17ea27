/*
 * Time range an execution covers, from an optional start to an end computed from a clock. The
 * constructors are private, so create is the only way to build one, and no setters exist, so the
 * fields never change afterwards.
 */
package com.vmware.vidm.calculators;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

public class TimeWindow {
    private Optional<LocalDateTime> since = Optional.empty();
    private LocalDateTime until;

    private TimeWindow () {
    }

    private TimeWindow (final Optional<LocalDateTime> since, final LocalDateTime until) {
        this();
        this.since = since;
        this.until = until;
    }

    /**
     * Until is the clock's current local time minus the drift: a clock at 12:00:10 with a
     * five-second drift gives 12:00:05. Since is stored exactly as passed.
     */
    public static TimeWindow create(Optional<LocalDateTime> since, Duration driftTime, Clock clock) {
        return new TimeWindow(since, LocalDateTime.now(clock).minus(driftTime));
    }

    public Optional<LocalDateTime> getSince() {
        return since;
    }

    public LocalDateTime getUntil() {
        return until;
    }

    @Override
    public int hashCode() {
        return Objects.hash(since, until);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final TimeWindow that = (TimeWindow) obj;
        return Objects.equals(since, that.since)
                && Objects.equals(until, that.until);
    }

    @Override
    public String toString() {
        // Prints the Optional wrapper for since, e.g. Optional.empty when there is no start.
        return new StringBuilder()
                .append("TimeWindow[")
                .append(getSince())
                .append(" -> ")
                .append(getUntil())
                .append("]")
                .toString();
    }
}
