/*
 * Maps one max-token-TTL record to and from JSON text. It has no @Converter annotation, so it is
 * not auto-applied.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.MaxTokenTtlDb;

public class JpaMaxTokenTtlConverter extends JpaJsonConverter<MaxTokenTtlDb> {

   public JpaMaxTokenTtlConverter() {
      super(new TypeReference<MaxTokenTtlDb>() {
      });
   }
}
