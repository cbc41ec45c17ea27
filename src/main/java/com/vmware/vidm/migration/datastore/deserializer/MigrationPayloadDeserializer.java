/*
 * Lets Jackson fill a property declared as the MigrationPayload interface by reading the JSON as
 * the concrete MigrationPayloadDb class. It is attached through @JsonDeserialize on the run
 * entity's payload getter.
 */
package com.vmware.vidm.migration.datastore.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.migration.datastore.entity.MigrationPayloadDb;

import java.io.IOException;

public class MigrationPayloadDeserializer extends JsonDeserializer<MigrationPayloadDb> {
    /**
     * One plain ObjectMapper is shared by all instances; because ctxt is never used, the calling
     * mapper's settings and modules do not apply here.
     */
    final static ObjectMapper mapper = new ObjectMapper();

    public MigrationPayloadDeserializer() {
    }

    @Override
    public MigrationPayloadDb deserialize(JsonParser p,
                                          DeserializationContext ctxt) throws IOException {
        return mapper.readValue(p, MigrationPayloadDb.class);
    }
}
