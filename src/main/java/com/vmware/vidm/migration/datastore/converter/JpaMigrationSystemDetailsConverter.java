/*
 * Binds JpaJsonConverter to MigrationSystemDetailsDb, and is named by @Convert on the payload's
 * targetSystem getter; the empty anonymous TypeReference subclass keeps the target type at
 * runtime.
 */
package com.vmware.vidm.migration.datastore.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.converter.JpaJsonConverter;
import com.vmware.vidm.migration.datastore.entity.MigrationSystemDetailsDb;

public class JpaMigrationSystemDetailsConverter extends JpaJsonConverter<MigrationSystemDetailsDb> {
    public JpaMigrationSystemDetailsConverter() {
        super(new TypeReference<>(){});
    }

    protected JpaMigrationSystemDetailsConverter(TypeReference<MigrationSystemDetailsDb> valueTypeRef) {
        super(valueTypeRef);
    }
}
