/*
 * Stores CalculationJobExecutionOutcome values as their enum constant names in a string column and
 * turns those names back into constants on read, applied automatically to every attribute of that
 * type; null maps to null both ways.
 */
package com.vmware.vidm.calculators.runtime.rds.coverters;

import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;

import jakarta.annotation.Nullable;
import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Converter(autoApply = true)
public class JpaCalculationJobExecutionOutcomeConverter implements AttributeConverter<CalculationJobExecutionOutcome, String> {

    @Override
    public @Nullable String convertToDatabaseColumn(@Nullable CalculationJobExecutionOutcome value) {
        return Optional.ofNullable(value)
                .map(Enum::name)
                .orElse(null);
    }

    @Override
    public @Nullable CalculationJobExecutionOutcome convertToEntityAttribute(@Nullable String value) {
        // A blank column reads as null instead of reaching valueOf, while a non-blank name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        return Optional.ofNullable(value)
                .filter(StringUtils::isNotBlank)
                .map(CalculationJobExecutionOutcome::valueOf)
                .orElse(null);
    }
}
