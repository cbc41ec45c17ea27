/*
 * Auto-applied JPA converter between LocalDateTime and SQL Timestamp that keeps LocalDateTime.MIN
 * representable. MIN is written as epoch millisecond 0, and a stored value of 0 is read back as
 * MIN. Nulls pass through unchanged in both directions.
 */
package com.vmware.vidm.token.datastore.converter;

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
    public Timestamp convertToDatabaseColumn(LocalDateTime localDateTime) {
        // Other values are truncated to microseconds before conversion, so 12:00:00.123456789 is
        // stored as 12:00:00.123456.
        return Optional.ofNullable(localDateTime)
                .map(ldt -> ldt.equals(LocalDateTime.MIN)  ? new Timestamp(0) : Timestamp.valueOf(ldt.truncatedTo(ChronoUnit.MICROS)))
                .orElse(null);
    }

    @Override
    public LocalDateTime convertToEntityAttribute(@Nullable Timestamp timestamp) {
        return Optional.ofNullable(timestamp)
                       .map(t -> t.getTime() == 0 ? LocalDateTime.MIN : t.toLocalDateTime())
                      .orElse(null);
    }
}
