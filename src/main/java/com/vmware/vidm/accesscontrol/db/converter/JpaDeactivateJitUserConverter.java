/*
 * Maps one JIT-user deactivation setting to and from a JSON text column. JPA applies it
 * automatically to attributes of that type.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.DeactivateJitUserDb;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class JpaDeactivateJitUserConverter extends JpaJsonConverter<DeactivateJitUserDb> {

   public JpaDeactivateJitUserConverter() {
      super(new TypeReference<DeactivateJitUserDb>() {
      });
   }

}
