/*
 * Maps OpenLDAP groups by cloning each one and applying the configured mappings in list order. Any
 * mapping whose target is domain gets the caller's domain name, whatever its source. Other
 * mappings copy the source values under the target name. Last, the group name is looked up by
 * distinguished name.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenLdapGroupMapper extends AbstractOpenLdapAttributeMapper<Group> {

   private List<AttributeMapping> attributeMappings;
   private Map<String, String> distinguishedNameToHorizonName = new HashMap<>();

   public OpenLdapGroupMapper(List<AttributeMapping> attributeMappings,
                              Map<String, String> distinguishedNameToHorizonName) {
      this.attributeMappings = attributeMappings;
      this.distinguishedNameToHorizonName = distinguishedNameToHorizonName;
   }

   @Override
   protected Group map(Group directoryObject, String domainName) {
      Group horizonObject = (Group) directoryObject.clone();

      for (AttributeMapping attributeMapping : attributeMappings) {
         String srcAttr = attributeMapping.getSourceAttribute();
         String dstAttr = attributeMapping.getTargetAttribute();

         Set<String> srcAttrValues = directoryObject.getAttribute(srcAttr);

         // Only the target is checked, so a mapping from any source to domain takes the supplied
         // domain name.
         if (isDomainAttribute(dstAttr)) {
            setDomainNameAttribute(horizonObject, domainName);
         } else {
            horizonObject.setAttribute(dstAttr, srcAttrValues);
         }
      }

      setGroupNameAttribute(directoryObject, horizonObject);
      return horizonObject;
   }

   private void setGroupNameAttribute(Group directoryObject, Group horizonObject) {
      // Null when the distinguished name has no entry in the map. It is set after the mapping
      // loop, so it is written after any mapping that targeted groupName.
      String groupName = distinguishedNameToHorizonName.get(directoryObject.getDistinguishedName());
      horizonObject.setOneAttributeValue(Group.DefaultFields.groupName.name(), groupName);
   }
}
