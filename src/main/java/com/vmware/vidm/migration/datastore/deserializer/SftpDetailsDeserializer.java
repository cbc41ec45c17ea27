/*
 * Reads a property declared as the SftpDetails interface as the concrete SftpDetailsDb class, and
 * is wired by @JsonDeserialize on MigrationPayloadDb.getSftpDetails.
 */
package com.vmware.vidm.migration.datastore.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.migration.datastore.entity.SftpDetailsDb;

import java.io.IOException;

public class SftpDetailsDeserializer extends JsonDeserializer<SftpDetailsDb> {
    /**
     * Default shared mapper; the DeserializationContext passed in is ignored.
     */
    final static ObjectMapper mapper = new ObjectMapper();

    public SftpDetailsDeserializer() {
    }

    @Override
    public SftpDetailsDb deserialize(JsonParser p,
                                     DeserializationContext ctxt) throws IOException {
        return mapper.readValue(p, SftpDetailsDb.class);
    }
}
