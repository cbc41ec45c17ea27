/*
 * Maps a list of metadata template elements to and from a JSON text column. Because autoApply is
 * set, it needs no explicit @Convert.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.MetadataTemplateElementDb;

import jakarta.persistence.Converter;

import java.util.List;

@Converter(autoApply = true)
public class JpaMetadataElementConverter extends JpaJsonConverter<List<MetadataTemplateElementDb>> {

    public JpaMetadataElementConverter() {
        super(new TypeReference<List<MetadataTemplateElementDb>>() {
        });
    }
}
