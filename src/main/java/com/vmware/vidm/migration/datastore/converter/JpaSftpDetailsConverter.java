/*
 * Binds JpaJsonConverter to SftpDetailsDb for the payload's sftpDetails getter; the anonymous
 * TypeReference subclass keeps the target type at runtime.
 */
package com.vmware.vidm.migration.datastore.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.converter.JpaJsonConverter;
import com.vmware.vidm.migration.datastore.entity.SftpDetailsDb;

public class JpaSftpDetailsConverter extends JpaJsonConverter<SftpDetailsDb> {
    public JpaSftpDetailsConverter() {
        super(new TypeReference<>(){});
    }

    protected JpaSftpDetailsConverter(TypeReference<SftpDetailsDb> valueTypeRef) {
        super(valueTypeRef);
    }
}
