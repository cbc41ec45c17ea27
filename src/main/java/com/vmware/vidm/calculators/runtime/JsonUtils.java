/*
 * Shared Jackson JSON conversion through one static mapper. toJson maps null to null, and both
 * fromJson variants map null or blank input to null. Any processing exception is wrapped in an
 * unchecked RuntimeException.
 */
package com.vmware.vidm.calculators.runtime;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class JsonUtils {

    /**
     * Adds Optional and java.time support and writes dates as ISO strings instead of numeric
     * timestamps. Unknown properties are ignored on read, and null fields are left out on write.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .registerModule(new Jdk8Module())
        .registerModule(new JavaTimeModule())
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JsonUtils() {
    }

    public static String toJson(Object obj) {
        return Optional.ofNullable(obj)
            .map(value -> withCatch(() -> OBJECT_MAPPER.writeValueAsString(value)))
            .orElse(null);
    }

    public static <T> T fromJson(String value, Class<T> clazz) {
        return Optional.ofNullable(value)
            .filter(StringUtils::isNotBlank)
            .map(json -> withCatch(() -> OBJECT_MAPPER.readValue(json, clazz)))
            .orElse(null);
    }

    /**
     * Variant for generic targets such as lists, where a Class object cannot carry the type
     * arguments.
     */
    public static <T> T fromJson(String value, TypeReference<T> ref) {
        return Optional.ofNullable(value)
            .filter(StringUtils::isNotBlank)
            .map(json -> withCatch(() -> OBJECT_MAPPER.readValue(json, ref)))
            .orElse(null);
    }

    /**
     * Turns checked exceptions from Jackson into a RuntimeException that keeps the cause.
     */
    private static <T> T withCatch(Callable<T> supplier) {
        try {
            return supplier.call();
        } catch (Exception e) {
            throw new RuntimeException("Json processing failed.", e);
        }
    }

}
