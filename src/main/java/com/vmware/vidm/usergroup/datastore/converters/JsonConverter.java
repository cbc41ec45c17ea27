package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.persistence.AttributeConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a value of type T as a JSON string column. A null value is written as SQL NULL, and a
 * null or blank column reads back as null. Subclasses pass a TypeReference so that generic types
 * such as Set&lt;UUID&gt; survive erasure.
 */
public abstract class JsonConverter<T> implements AttributeConverter<T, String> {

    private static final Logger log = LoggerFactory.getLogger(JsonConverter.class);

    /**
     * Shared by every subclass; thread-safe once configured. Unknown JSON fields are ignored, and
     * dates are written as ISO strings.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final TypeReference<T> valueTypeRef;

    protected JsonConverter(TypeReference<T> valueTypeRef) {
        this.valueTypeRef = valueTypeRef;
    }

    @Override
    public String convertToDatabaseColumn(T attribute) {
        if (attribute == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(attribute);
        } catch (JsonProcessingException e) {
            log.error("Could not convert entity value of type {} to database string", valueTypeRef.getType(), e);
            throw new IllegalArgumentException("Could not convert entity value to JSON", e);
        }
    }

    @Override
    public T convertToEntityAttribute(String dbData) {
        if (StringUtils.isBlank(dbData)) {
            return null;
        }
        try {
            return objectMapper.readValue(dbData, valueTypeRef);
        } catch (JsonProcessingException e) {
            log.error("Could not convert database value to entity of type {}", valueTypeRef.getType(), e);
            throw new IllegalArgumentException("Could not convert JSON column to " + valueTypeRef.getType(), e);
        }
    }
}
