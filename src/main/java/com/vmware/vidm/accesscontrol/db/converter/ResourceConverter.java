/*
 * Maps a set of resource records to and from JSON. On read, duplicates collapse according to
 * ResourceDb equality.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.ResourceDb;

import jakarta.persistence.Converter;

import java.util.Set;

@Converter(autoApply = true)
public class ResourceConverter extends JpaJsonConverter<Set<ResourceDb>> {

    public ResourceConverter() {
        super(new TypeReference<Set<ResourceDb>>() {
        });
    }
}
