/*
 * Base JPA AttributeConverter that stores a value of type T as JSON text in a single column. A
 * subclass passes a TypeReference, which keeps the full generic type so that Jackson can rebuild
 * values such as List<Foo>. All subclasses share one static ObjectMapper that is set to ignore
 * unknown JSON properties. Blank text and null values map to null in both directions. Any parse or
 * write failure is logged and then rethrown as EntityParseException.
 */
package com.vmware.vidm.federation.datastore.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.federation.datastore.exception.EntityParseException;

import jakarta.persistence.AttributeConverter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JpaJsonConverter<T> implements AttributeConverter<T, String> {

    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES disabled, stored JSON that has fields missing from T still
     * loads and those fields are dropped. The mapper is configured once here and only read
     * afterwards.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final Logger log = LoggerFactory.getLogger(JpaJsonConverter.class);

    private final TypeReference<T> valueTypeRef;

    protected JpaJsonConverter(TypeReference<T> valueTypeRef) {
        this.valueTypeRef = valueTypeRef;
    }

    @Override
    public T convertToEntityAttribute(String entityString) {
        // Null, empty and whitespace-only column text all produce a null attribute rather than a
        // parse error.
        if (StringUtils.isBlank(entityString)) {
            return null;
        }

        try {
            return objectMapper.readValue(entityString, valueTypeRef);
        } catch (IOException e) {
            log.error("Could not convert database value to entity : {}", entityString, e);
            // The original IOException is only logged and is not attached as the cause of the
            // thrown exception.
            throw new EntityParseException();
        }
    }

    @Override
    public String convertToDatabaseColumn(T columnValue) {
        if (columnValue == null) {
            return null;
        }

        try {
            return objectMapper.writeValueAsString(columnValue);
        } catch (JsonProcessingException e) {
            log.error("Could not convert entity value to database string", e);
            throw new EntityParseException();
        }
    }
}
