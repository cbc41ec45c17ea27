/*
 * Reads a target-system property declared as the MigrationSystemDetails interface as the concrete
 * MigrationSystemDetailsDb class. It is attached by @JsonDeserialize on
 * MigrationPayloadDb.getTargetSystem.
 */
package com.vmware.vidm.migration.datastore.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.migration.datastore.entity.MigrationSystemDetailsDb;

import java.io.IOException;

public class MigrationSystemDetailsDeserializer extends JsonDeserializer<MigrationSystemDetailsDb> {
    /**
     * Shared default ObjectMapper, so settings of the mapper that invoked this deserializer are
     * not applied to the nested value.
     */
    final static ObjectMapper mapper = new ObjectMapper();

    public MigrationSystemDetailsDeserializer() {
    }

    @Override
    public MigrationSystemDetailsDb deserialize(JsonParser p,
                                                DeserializationContext ctxt) throws IOException {
        return mapper.readValue(p, MigrationSystemDetailsDb.class);
    }
}
