/*
 * Wraps one shared Jackson ObjectMapper to write objects as JSON text and to read JSON text into a
 * given class, turning every failure into IllegalArgumentException that wraps the cause.
 */
package com.vmware.vidm.federation.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser {
    private JsonParser() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonParser.class);


    /**
     * Package-private, so code in the same package can reuse it; a Jackson ObjectMapper can be
     * shared across threads once configured.
     */
    static final ObjectMapper OBJECT_MAPPER;

    static {
        OBJECT_MAPPER = new ObjectMapper();
    }

    public static String writeObjectAsJsonString(final Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize as string",e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Any read or mapping error surfaces as IllegalArgumentException wrapping the cause; unlike
     * the write path, the log line omits the exception.
     */
    public static <T> T parseMessageFromString(final String message, final Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(message, clazz);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize as json");
            throw new IllegalArgumentException(e);
        }
    }

}
