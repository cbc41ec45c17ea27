/*
 * Base for OpenLDAP mappers, which take the domain name from the caller instead of deriving it
 * from each object. The collection map applies the subclass's per-object map to each element in
 * order, passing the same domain name to all of them.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractOpenLdapAttributeMapper<T extends CanonicalObject>
      implements OpenLdapAttributeMapper<T> {

   private static final String HORIZON_DOMAIN_ATTRIBUTE = "domain";

   @Override
   public List<T> map(Collection<T> directoryObjects, String domainName) {
      return directoryObjects.stream()
            .map(obj -> map(obj, domainName))
            .collect(Collectors.toList());
   }

   protected abstract T map(T directoryObject, String domainName);

   /**
    * domainName must be non-null whenever a mapping targets domain, because it is lowercased here.
    */
   void setDomainNameAttribute(T horizonObject, String domainName) {
      horizonObject.setOneAttributeValue(HORIZON_DOMAIN_ATTRIBUTE, domainName.toLowerCase());
   }

   boolean isDomainAttribute(String destAttribute) {
      return HORIZON_DOMAIN_ATTRIBUTE.equals(destAttribute);
   }
}
