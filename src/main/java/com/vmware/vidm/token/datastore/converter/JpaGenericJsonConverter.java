/*
 * Auto-applied JPA converter that turns any Object attribute into JSON text with one shared
 * Jackson ObjectMapper, and turns the text back into an Object. Because reading targets
 * Object.class, the result has generic shapes such as maps, lists, strings and numbers, not the
 * class that was written. Null attributes and blank column text both map to null. Errors in either
 * direction are logged and rethrown as RuntimeException.
 */
package com.vmware.vidm.token.datastore.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Converter(autoApply = true)
public class JpaGenericJsonConverter implements AttributeConverter<Object, String> {
    /**
     * Registering the java.time and JDK 8 modules lets values such as LocalDateTime and Optional
     * serialize. Without them, Jackson rejects these types.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule()).registerModule(new Jdk8Module());
    private static final Logger log = LoggerFactory.getLogger(JpaGenericJsonConverter.class);


    @Override
    public Object convertToEntityAttribute(String entityString) {

        if (StringUtils.isBlank(entityString)) return null;

        Object fingerprintMetadata;
        try {
            // With Object as the target, text such as {"a":1} comes back as a LinkedHashMap whose
            // key a maps to the Integer 1.
            fingerprintMetadata = objectMapper.readValue(entityString, Object.class);
        } catch (IOException e) {
            log.error("Could not convert database value to entity : {}", entityString, e);
            // AttributeConverter methods cannot throw checked exceptions, so the IOException is
            // wrapped in an unchecked one.
            throw new RuntimeException("Could not convert database value to entity", e);
        }

        return fingerprintMetadata;
    }

    @Override
    public String convertToDatabaseColumn(Object columnValue) {
        if (columnValue == null) return null;
        try {
            // A value Jackson cannot serialize raises JsonProcessingException, which is wrapped in
            // the same way as on the read side.
            return objectMapper.writeValueAsString(columnValue);
        } catch (JsonProcessingException e) {
            log.error("Could not convert entity value to database string", e);
            throw new RuntimeException("Could not convert entity value to database string", e);
        }
    }
}
