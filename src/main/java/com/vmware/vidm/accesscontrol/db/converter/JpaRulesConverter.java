/*
 * Maps a list of rule records to and from one JSON text column. It is applied automatically to
 * attributes of that type.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.RuleDb;

import jakarta.persistence.Converter;

import java.util.List;

@Converter(autoApply = true)
public class JpaRulesConverter extends JpaJsonConverter<List<RuleDb>> {

    public JpaRulesConverter() {
        super(new TypeReference<List<RuleDb>>() {
        });
    }

}
