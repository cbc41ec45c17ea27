/*
 * Maps a list of additional-claim records to and from one JSON text column. Because autoApply is
 * set, JPA uses it for matching attributes without an explicit @Convert.
 */
package com.vmware.vidm.accesscontrol.db.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.accesscontrol.db.entity.AdditionalClaimDb;

import jakarta.persistence.Converter;

import java.util.List;

@Converter(autoApply = true)
public class JpaAdditionalClaimsConverter extends JpaJsonConverter<List<AdditionalClaimDb>> {

   public JpaAdditionalClaimsConverter() {
      // The empty anonymous subclass keeps the full List<AdditionalClaimDb> type, so Jackson
      // builds typed elements.
      super(new TypeReference<List<AdditionalClaimDb>>() {
      });
   }

}
