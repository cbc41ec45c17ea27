/*
 * Stores a Duration as ISO-8601 text from Duration.toString and parses it back with
 * Duration.parse, for example 90 seconds written as PT1M30S; applied to every Duration attribute.
 */
package com.vmware.vidm.calculators.runtime.rds.coverters;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Converter(autoApply = true)
public class JpaDurationConverter implements AttributeConverter<Duration, String> {

    @Override
    public String convertToDatabaseColumn(Duration value) {
        return Optional.ofNullable(value)
                .map(Duration::toString)
                .orElse(null);
    }

    @Override
    public Duration convertToEntityAttribute(String value) {
        // Null or blank text reads as null, while malformed non-blank text makes Duration.parse
        // throw.
        return Optional.ofNullable(value)
                .filter(StringUtils::isNotBlank)
                .map(Duration::parse)
                .orElse(null);
    }
}
