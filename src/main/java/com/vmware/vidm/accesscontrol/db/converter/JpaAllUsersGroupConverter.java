/*
 * Maps a single all-users-group record to and from JSON text. It has no @Converter annotation, so
 * it is not auto-applied.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.AllUsersGroupDb;

public class JpaAllUsersGroupConverter extends JpaJsonConverter<AllUsersGroupDb> {

   public JpaAllUsersGroupConverter() {
      super(new TypeReference<AllUsersGroupDb>() {
      });
   }

}
