/*
 * Base for mappers that turn directory objects into mapped copies. The public collection map runs
 * the subclass's per-object map over each element, and the package-level helpers let subclasses
 * share the handling of the domain and managerDN targets.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLdapAttributeMapper<T extends CanonicalObject>
      implements AttributeMapper<T> {
   public static final String HORIZON_DOMAIN_ATTRIBUTE = "domain";
   public static final String HORIZON_MANAGER_ATTRIBUTE = "managerDN";

   /**
    * Returns a new list with one mapped object per input, in the collection's iteration order; an
    * empty collection gives an empty list.
    */
   @Override
   public List<T> map(Collection<T> directoryObjects) {
      return directoryObjects.stream()
            .map(this::map)
            .collect(Collectors.toList());
   }

   protected abstract T map(T directoryObject);

   /**
    * Prefers the domain the helper derives from canonicalName, lowercased. If that is blank, it
    * falls back to the whole canonical name, lowercased. If both are blank, nothing is written.
    */
   void setDomainNameAttribute(T directoryObject, T horizonObject) {
      String canonicalName = directoryObject.getOneAttributeValue(LdapObject.DefaultFields.canonicalName.name());
      String domainName = LdapUtils.getDomainFromCanonicalName(canonicalName);
      if (StringUtils.isNotBlank(domainName)) {
         horizonObject.setOneAttributeValue(HORIZON_DOMAIN_ATTRIBUTE, domainName.toLowerCase());
      } else if (StringUtils.isNotBlank(canonicalName)) {
         horizonObject.setOneAttributeValue(HORIZON_DOMAIN_ATTRIBUTE, canonicalName.toLowerCase());
      }
   }

   /**
    * Reads the named source attribute and writes it to managerDN in upper case; a null value
    * writes nothing.
    */
   void setManagerAttribute(T ldapObject, T horizonObject, String directoryAttribute) {
      String managerDNFromDirectory = ldapObject.getOneAttributeValue(directoryAttribute);
      if (managerDNFromDirectory != null) {
         horizonObject.setOneAttributeValue(HORIZON_MANAGER_ATTRIBUTE, managerDNFromDirectory.toUpperCase());
      }
   }

   /**
    * Matches only a canonicalName-to-domain mapping; a mapping to domain from another source is
    * not matched here.
    */
   boolean isDomainAttribute(String sourceAttribute, String destAttribute) {
      return LdapObject.DefaultFields.canonicalName.name().equals(sourceAttribute) &&
            HORIZON_DOMAIN_ATTRIBUTE.equals(destAttribute);
   }

   boolean isManagerAttribute(String destAttribute) {
      return HORIZON_MANAGER_ATTRIBUTE.equals(destAttribute);
   }
}
