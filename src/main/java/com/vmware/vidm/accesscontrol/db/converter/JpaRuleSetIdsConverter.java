/*
 * Stores a list of rule-set UUIDs as a JSON array of UUID strings and applies automatically to
 * matching attributes.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.persistence.Converter;

import java.util.List;
import java.util.UUID;

@Converter(autoApply = true)
public class JpaRuleSetIdsConverter extends JpaJsonConverter<List<UUID>> {
   public JpaRuleSetIdsConverter() {
      super(new TypeReference<List<UUID>>() {
      });
   }

}
