/*
 * Stores a CalculationJobExecutionStatus as JSON text written by JsonUtils and parses that text
 * back into the status type on read, applied automatically to every attribute of that type; null
 * stays null both ways.
 */
package com.vmware.vidm.calculators.runtime.rds.coverters;

import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.runtime.JsonUtils;

import jakarta.annotation.Nullable;
import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Optional;

@Converter(autoApply = true)
public class JpaCalculationJobExecutionStatusConverter implements AttributeConverter<CalculationJobExecutionStatus, String> {

    @Override
    public @Nullable String convertToDatabaseColumn(@Nullable CalculationJobExecutionStatus status) {
        return Optional.ofNullable(status)
                .map(JsonUtils::toJson)
                .orElse(null);
    }

    @Override
    public @Nullable CalculationJobExecutionStatus convertToEntityAttribute(@Nullable String value) {
        // Unlike the outcome and duration converters, blank text is not filtered, so an empty
        // column is passed straight to JsonUtils.fromJson.
        return Optional.ofNullable(value)
                .map(s -> JsonUtils.fromJson(s, CalculationJobExecutionStatus.class))
                .orElse(null);
    }
}
