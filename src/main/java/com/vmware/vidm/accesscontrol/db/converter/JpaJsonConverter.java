/*
 * Shared base for the JSON column converters. Each subclass passes a Jackson TypeReference for its
 * attribute type, and the two AttributeConverter methods use one static ObjectMapper to write that
 * value as a JSON string and read it back. Null values and blank column text both map to null. Any
 * read or write failure is logged and rethrown as EntityParseException.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.exceptions.EntityParseException;

import jakarta.persistence.AttributeConverter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JpaJsonConverter<T> implements AttributeConverter<T, String> {

    /**
     * Unknown properties are ignored on read, so stored JSON with extra fields still loads. The
     * single static mapper is shared by every subclass.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private static final Logger log = LoggerFactory.getLogger(JpaJsonConverter.class);

    /**
     * Holds the full generic type, e.g. List<RuleDb>, so elements are rebuilt as typed objects
     * rather than plain maps.
     */
    private final TypeReference<T> valueTypeRef;

    protected JpaJsonConverter(TypeReference<T> valueTypeRef) {
        this.valueTypeRef = valueTypeRef;
    }

    @Override
    public T convertToEntityAttribute(String entityString) {
        // Null, empty or whitespace-only text reads as null instead of failing in the parser.
        if (StringUtils.isBlank(entityString)) {
            return null;
        }

        try {
            return objectMapper.readValue(entityString, valueTypeRef);
        } catch (IOException ex) {
            // The raw column text goes into the log so the bad row can be found.
            log.error("Could not convert database value to entity : {}", entityString, ex);
            throw new EntityParseException();
        }
    }

    @Override
    public String convertToDatabaseColumn(T columnValue) {
        if (columnValue == null) {
            return null;
        }

        // A null value never reaches the mapper, so the column stays SQL NULL instead of the JSON
        // literal null.
        try {
            return objectMapper.writeValueAsString(columnValue);
        } catch (JsonProcessingException ex) {
            log.error("Could not convert entity value to database string", ex);
            throw new EntityParseException();
        }
    }
}
