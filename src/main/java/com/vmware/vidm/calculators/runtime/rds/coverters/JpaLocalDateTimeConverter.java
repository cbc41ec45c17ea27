/*
 * Maps LocalDateTime attributes to SQL timestamps and back through Timestamp's local date-time
 * methods, so no time-zone shift is applied either way; null stays null, and stored values lose
 * precision below a microsecond.
 */
package com.vmware.vidm.calculators.runtime.rds.coverters;

import jakarta.annotation.Nullable;
import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

@Converter(autoApply = true)
public class JpaLocalDateTimeConverter implements AttributeConverter<LocalDateTime, Timestamp> {

    @Override
    public @Nullable
    Timestamp convertToDatabaseColumn(@Nullable LocalDateTime localDateTime) {
        // Truncating to microseconds drops the last three nanosecond digits, so 12:00:00.123456789
        // is written as 12:00:00.123456 and a value read back can differ from the one set in
        // memory.
        return Optional.ofNullable(localDateTime)
                .map(d -> Timestamp.valueOf(d.truncatedTo(ChronoUnit.MICROS)))
                .orElse(null);
    }

    @Override
    public @Nullable LocalDateTime convertToEntityAttribute(@Nullable Timestamp timestamp) {
        return Optional.ofNullable(timestamp)
                .map(Timestamp::toLocalDateTime)
                .orElse(null);
    }
}
