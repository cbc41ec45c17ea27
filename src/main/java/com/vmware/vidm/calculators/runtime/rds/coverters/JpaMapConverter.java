/*
 * Stores a raw Map as JSON text written by JsonUtils and parses it back into a Map on read,
 * applied automatically to Map attributes; unlike the other converters, null handling is left
 * entirely to JsonUtils.
 */
package com.vmware.vidm.calculators.runtime.rds.coverters;

import com.vmware.vidm.calculators.runtime.JsonUtils;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Map;

@Converter(autoApply = true)
public class JpaMapConverter implements AttributeConverter<Map, String> {
    @Override
    public String convertToDatabaseColumn(Map value) {
        return JsonUtils.toJson(value);
    }

    @Override
    public Map convertToEntityAttribute(String dbData) {
        return JsonUtils.fromJson(dbData, Map.class);
    }
}
