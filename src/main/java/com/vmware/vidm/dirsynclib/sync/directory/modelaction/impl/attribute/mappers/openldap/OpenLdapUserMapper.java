/*
 * Maps OpenLDAP users by cloning each one and applying the configured mappings in list order. A
 * domain target gets the caller's domain name. A target equal to distinguishedName in any letter
 * case gets the object's distinguished name. Any other target gets a copy of the source values.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import java.util.List;
import java.util.Set;

public class OpenLdapUserMapper extends AbstractOpenLdapAttributeMapper<User> {

   private List<AttributeMapping> attributeMappings;

   public OpenLdapUserMapper(List<AttributeMapping> attributeMappings) {
      this.attributeMappings = attributeMappings;
   }

   @Override
   protected User map(User directoryObject, String domainName) {
      User horizonObject = (User) directoryObject.clone();

      for (AttributeMapping attributeMapping : attributeMappings) {
         String srcAttr = attributeMapping.getSourceAttribute();
         String dstAttr = attributeMapping.getTargetAttribute();

         Set<String> srcAttrValues = directoryObject.getAttribute(srcAttr);

         if (isDomainAttribute(dstAttr)) {
            setDomainNameAttribute(horizonObject, domainName);
         } else if (isDistinguishedNameAttribute(dstAttr)) {
            // Writes under the target name as the mapping spells it and ignores the mapping's
            // source attribute.
            horizonObject.setOneAttributeValue(dstAttr, directoryObject.getDistinguishedName());
         } else {
            horizonObject.setAttribute(dstAttr, srcAttrValues);
         }
      }

      return horizonObject;
   }

   /**
    * Case-insensitive, so a target spelled DistinguishedName or DISTINGUISHEDNAME also matches.
    */
   private boolean isDistinguishedNameAttribute(String dstAttribute) {
      return LdapObject.DefaultFields.distinguishedName.name().equalsIgnoreCase(dstAttribute);
   }
}
