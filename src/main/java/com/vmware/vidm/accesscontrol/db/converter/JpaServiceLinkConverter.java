/*
 * Maps a list of service link records to and from a JSON text column. Because autoApply is set, it
 * needs no @Convert.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.ServiceLinkDb;

import jakarta.persistence.Converter;

import java.util.List;

@Converter(autoApply = true)
public class JpaServiceLinkConverter extends JpaJsonConverter<List<ServiceLinkDb>> {

    public JpaServiceLinkConverter() {
        super(new TypeReference<List<ServiceLinkDb>>() {
        });
    }
}
