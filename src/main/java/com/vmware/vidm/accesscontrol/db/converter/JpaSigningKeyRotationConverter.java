/*
 * Maps one signing-key-rotation record to and from JSON text. It has no @Converter annotation, so
 * it is not auto-applied.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.SigningKeyRotationDb;

public class JpaSigningKeyRotationConverter extends JpaJsonConverter<SigningKeyRotationDb> {

   public JpaSigningKeyRotationConverter() {
      super(new TypeReference<SigningKeyRotationDb>() {
      });
   }

}
