/*
 * Converts objects to JSON and back with one shared, statically configured Jackson mapper. JSON
 * properties with no matching field are ignored instead of failing. The Jdk8Module handles
 * Optional and other JDK 8 types. Jackson's checked exceptions are wrapped in the unchecked
 * MessagingException.
 */
package com.vmware.vidm.common.messaging.aws;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.vmware.vidm.common.messaging.exceptions.MessagingException;

import java.io.IOException;

public class JsonMapper {

    private static final ObjectMapper mapper =
        new ObjectMapper()
            .configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new Jdk8Module());

    public static String serialize(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new MessagingException("Failed to serialize to JSON", e);
        }
    }

    public static <T> T deserialize(String json, Class<T> type) {
        try {
            // A null or malformed input fails with MessagingException. The message names the
            // target type.
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new MessagingException("Failed to deserialize JSON into : " + type, e);
        }
    }
}
