package com.vmware.vidm.token.mapper.mapstruct;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.springframework.stereotype.Component;

@Component
public class DateTimeMapper {

    /**
     * Convert the date/time, read as UTC, to epoch time since 1970 in seconds.
     * @param someDate LocalDateTime The value to convert.
     * @return long The number of seconds since 1970.
     */
    public long asLong(LocalDateTime someDate) {

        // The value is always read as UTC, whatever the system zone is. For example,
        // 1970-01-01T00:01 gives 60.
        return someDate.atZone(ZoneOffset.UTC).toEpochSecond();
    }

    /**
     * Returns a local date time in UTC for the given epoch time, the zone asLong reads it in.
     * @param someEpochTime long The value to convert in seconds or milliseconds.
     * @return LocalDateTime The converted value, or the current UTC time if someEpochTime is 0.
     */
    public LocalDateTime asLocalDataTime(long someEpochTime) {

        //check if the input is in milliseconds rather than seconds
        final boolean isMilliseconds = someEpochTime > 100000000000L;
        // Values above 100000000000 are taken as milliseconds. For example, 1500000000000 is read
        // as milliseconds, while 1500000000 is read as seconds.
        final Instant instant = isMilliseconds ? Instant.ofEpochMilli(someEpochTime) : Instant.ofEpochSecond(someEpochTime);

        // Zero gives the current UTC time, not the epoch start. Every other value is shown in UTC.
        return someEpochTime == 0L ? LocalDateTime.now(Clock.systemUTC()) : LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
    }
}
