/*
 * Binds the shared JpaJsonConverter to MigrationPayloadDb for the run entity's payload column; the
 * anonymous TypeReference subclass keeps the generic target type, which the diamond infers.
 */
package com.vmware.vidm.migration.datastore.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.converter.JpaJsonConverter;
import com.vmware.vidm.migration.datastore.entity.MigrationPayloadDb;

public class JpaMigrationPayloadConverter extends JpaJsonConverter<MigrationPayloadDb> {
    public JpaMigrationPayloadConverter() {
        super(new TypeReference<>(){});
    }

    protected JpaMigrationPayloadConverter(TypeReference<MigrationPayloadDb> valueTypeRef) {
        super(valueTypeRef);
    }
}
