/*
 * Maps one token-retention record to and from JSON text. It lacks @Converter, so it is not applied
 * automatically.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.TokenRetentionDb;

public class JpaTokenRetentionConverter extends JpaJsonConverter<TokenRetentionDb> {

    public JpaTokenRetentionConverter() {
        super(new TypeReference<TokenRetentionDb>() {
        });
    }
}
