/*
 * Maps directory groups by cloning each one and applying the configured mappings in list order. A
 * canonicalName-to-domain mapping goes through the shared domain helper, and any other mapping
 * copies the source values under the target name. The group name is then looked up by
 * distinguished name.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupMapper extends AbstractLdapAttributeMapper<Group> {

   private List<AttributeMapping> attributeMappings;
   private Map<String, String> distinguishedNameToHorizonName = new HashMap<>();

   public GroupMapper(
         List<AttributeMapping> attributeMappings,
         Map<String, String> distinguishedNameToHorizonName
   ) {
      this.attributeMappings = attributeMappings;
      this.distinguishedNameToHorizonName = distinguishedNameToHorizonName;
   }

   @Override
   protected Group map(Group directoryObject) {
      Group horizonObject = (Group) directoryObject.clone();

      for (AttributeMapping attributeMapping : attributeMappings) {
         String srcAttr = attributeMapping.getSourceAttribute();
         String dstAttr = attributeMapping.getTargetAttribute();

         Set<String> srcAttrValues = directoryObject.getAttribute(srcAttr);

         // The source values read above are not used in this branch; the domain comes only from
         // canonicalName.
         if (isDomainAttribute(srcAttr, dstAttr)) {
            setDomainNameAttribute(directoryObject, horizonObject);
         } else {
            horizonObject.setAttribute(dstAttr, srcAttrValues);
         }
      }

      // Runs after the mapping loop, so it is written after anything a mapping wrote to groupName.
      // The value passed is null when the distinguished name has no entry in the map.
      setGroupNameAttribute(directoryObject, horizonObject);
      return horizonObject;
   }

   private void setGroupNameAttribute(Group directoryObject, Group horizonObject) {
      horizonObject
         .setOneAttributeValue(Group.DefaultFields.groupName.name(),
            distinguishedNameToHorizonName.get(directoryObject.getDistinguishedName()));
   }
}
