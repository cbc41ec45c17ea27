/*
 * Builds membership edges from the members' side, reading each user's membership attribute
 * (memberOf by default) instead of each group's member attribute. Every listed group DN is
 * uppercased and looked up in groupsByDn; a hit appends that group's DN to the list kept under the
 * user's uppercased DN, and unknown groups are ignored. Group-to-group edges come from the same
 * attribute on groups and are built only when nested sync is on.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapGraphDataMembershipPopulatorByUserMembers extends LdapGraphDataMembershipPopulator {

   private static final Logger logger = LoggerFactory.getLogger(
         LdapGraphDataMembershipPopulatorByUserMembers.class);

   public LdapGraphDataMembershipPopulatorByUserMembers(DirectorySyncQueryConfig directorySyncQueryConfig,
                                                        SyncDataAccumulator resultAccumulator, DirectoryConfiguration directoryConfiguration) {
      super(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);
   }

   /**
    * Runs from the base constructor after the indexes and membershipAttribute are set, since init
    * calls it last.
    */
   @Override
   protected void processAllEdges() {
      logger.info("Processing edges for computing memberships");
      for (User user : users) {
         Set<String> memberOfGroups = user.getAttribute(membershipAttribute);
         String memberDn = user.getDistinguishedName().toUpperCase();
         for(String groupDn: memberOfGroups) {
            Group group = groupsByDn.get(groupDn.toUpperCase());
            if(group!=null) {
               List<String> parentGroupsOfMember =
                     dnsToParentGroups.getOrDefault(memberDn, new ArrayList<>());
               parentGroupsOfMember.add(group.getDistinguishedName());
               dnsToParentGroups.put(memberDn, parentGroupsOfMember);
            }
         }
      }
      // Without nested sync no group gets DN-based parents, so getParentGroups sees only SID-based
      // ones.
      if(nestedSyncAllowed) {
         processMemberOfForNestedGroups();
      }
   }

   // For nested sync, populate memberOf mappings for a group as well.
   private void processMemberOfForNestedGroups() {
      // The contains check keeps each parent once under a group's DN, for example when the
      // attribute lists one group in two letter cases that both uppercase to the same key.
      for (Group group : groups) {
         Set<String> memberOfGroups = group.getAttribute(membershipAttribute);
         String memberDn = group.getDistinguishedName().toUpperCase();
         for(String groupDn: memberOfGroups) {
            Group groupByDn = groupsByDn.get(groupDn.toUpperCase());
            if(groupByDn!=null) {
               List<String> parentGroupsOfMember =
                     dnsToParentGroups.getOrDefault(memberDn, new ArrayList<>());
               if (!parentGroupsOfMember.contains(groupByDn.getDistinguishedName())) {
                  parentGroupsOfMember.add(groupByDn.getDistinguishedName());
               }
               dnsToParentGroups.put(memberDn, parentGroupsOfMember);
            }
         }
      }
   }
}
