/*
 * Holds shared conversion helpers used by MapStruct mappers: UUIDs to strings, Calendar and
 * LocalDateTime in both directions, LocalDateTime to Instant, and Optional unwrapping.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;

import org.mapstruct.Mapper;

@Mapper
public interface UtilMapper {
    default String fromUuid(UUID id) {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    default LocalDateTime fromCalendar(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        TimeZone tz = calendar.getTimeZone();

        // This keeps the calendar's own zone, so the wall-clock time matches its fields: 10:00 in
        // a UTC+2 calendar gives 10:00, not 08:00.
        ZoneId zoneId = tz.toZoneId();
        return LocalDateTime.ofInstant(calendar.toInstant(), zoneId);
    }

    // The local date-time is interpreted as UTC.
    default Calendar fromLocalDateTime(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(localDateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli());
        return calendar;
    }

    default Instant fromLocalDate(LocalDateTime dateTime) {
        // Uses UTC, as fromLocalDateTime does, so 12:00 becomes 12:00Z.
        return dateTime.toInstant(ZoneOffset.UTC);
    }

    default String toString(Optional<String> source) {
        // An empty Optional yields null.
        return source.orElse(null);
    }
}
