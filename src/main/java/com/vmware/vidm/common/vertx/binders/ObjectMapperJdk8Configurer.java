package com.vmware.vidm.common.vertx.binders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import jakarta.annotation.Nonnull;

/**
 * Registers Jackson's Java 8 types module (java.util.Optional and friends) on the given mapper
 * when it is built; the mapper is changed in place.
 */
public class ObjectMapperJdk8Configurer {

    private final ObjectMapper objectMapper;

    public ObjectMapperJdk8Configurer(@Nonnull final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // registerModule skips a module already registered on the mapper (same type id)
        objectMapper.registerModule(new Jdk8Module());
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
