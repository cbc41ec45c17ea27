/*
 * Maps a list of client metadata records to and from a JSON text column. It is applied
 * automatically to matching attributes.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.ClientMetadataDb;

import jakarta.persistence.Converter;

import java.util.List;

@Converter(autoApply = true)
public class JpaMetadataConverter extends JpaJsonConverter<List<ClientMetadataDb>> {

    public JpaMetadataConverter() {
        super(new TypeReference<List<ClientMetadataDb>>() {
        });
    }

}
