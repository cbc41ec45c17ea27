package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The JSON mapper of the internal authentication messages (request and response payloads of the
 * internal authentication token). It handles Optional and java.time values, writes dates as ISO
 * text and ignores properties the target type does not know. Once configured, the shared mapper is
 * safe to use from many threads.
 */
public final class MapperProvider {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private MapperProvider() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
