/*
 * Converts a LocalDateTime to epoch seconds by reading its wall-clock value as UTC, returning 0
 * for null.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import org.mapstruct.Mapper;

@Mapper
public interface DateTimeConverter {

    default long toEpochSecond(LocalDateTime localDateTime) {
        // A null input and the epoch instant both give 0, so callers cannot tell them apart from
        // the result.
        if (Objects.isNull(localDateTime))
            return 0;
        // For example, one minute past the epoch gives 60, with no local time zone involved.
        return localDateTime.atZone(ZoneOffset.UTC).toEpochSecond();
    }
}
