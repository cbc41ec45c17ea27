/*
 * Serializes objects to JSON through one shared Jackson ObjectMapper created once in a static
 * block. Any serialization error is logged and rethrown as an IllegalArgumentException wrapping
 * the cause, so callers face an unchecked exception only.
 */
package com.vmware.vidm.dirsynclib.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParserUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonParserUtils.class);
    static final ObjectMapper OBJECT_MAPPER;

    static {
        OBJECT_MAPPER = new ObjectMapper();
    }

    private JsonParserUtils() {
    }

    /**
     * Serializes the object into a JSON string.
     *
     * @return json string
     */
    public static String writeObjectAsJsonString(final Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize as string", e);
            throw new IllegalArgumentException(e);
        }
    }
}
