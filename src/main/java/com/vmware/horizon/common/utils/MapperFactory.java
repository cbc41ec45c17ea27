package com.vmware.horizon.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Creates the JSON mappers for request and response bodies.
 */
public final class MapperFactory {

    private MapperFactory() {
    }

    /**
     * A new mapper that ignores properties the target type does not know. Each call returns its own
     * instance, so callers may register modules on it.
     */
    public static ObjectMapper getMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
