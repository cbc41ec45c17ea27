/*
 * Computes user-to-group and group-to-group memberships from LDAP entries already collected in a
 * sync accumulator. Construction indexes users and groups by DN, groups by primary group token,
 * and the accumulator's FSP SIDs by parent group DNs, then turns member attributes into edges from
 * a member DN to its parent group DNs. processGroupGroupMemberships must run before
 * processUserGroupMemberships, because it fills groupDnsToParentGroups, which the user pass walks
 * to find indirect parents when nested sync is on. The user pass records DIRECT and INDIRECT
 * member external IDs on groups configured for membership, and finally drops unconfigured groups
 * from the groups collection.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Has all logic related to process membership of users and groups for both direct and indirect users
 */
public class LdapGraphDataMembershipPopulator {
   private static final Logger logger = LoggerFactory.getLogger(LdapGraphDataMembershipPopulator.class);

   /**
    * Only the members-only group identifiers; populateMemberExternalId adds member IDs just to
    * these groups.
    */
   protected Set<String> configuredGroupDNsForMembership;
   /**
    * Union of members-only and groups-only identifiers; decides which groups get parent IDs and
    * which survive removeUnConfiguredGroups.
    */
   protected Set<String> allConfiguredGroupDNs;
   protected Collection<User> users;
   protected Collection<Group> groups;

   protected Map<String, Group> groupsByDn = new HashMap<>();
   /**
    * Several groups may carry the same token; getPrimaryGroupByTokenAndDomain picks one of them by
    * the user's domain.
    */
   protected Map<String, List<Group>> groupsByPrimaryGroupToken = new HashMap<>();
   protected Map<String, User> usersByDN = new HashMap<>();
   /**
    * SID to uppercased parent group DNs, copied from the accumulator; lets a user or group whose
    * SID appears here gain those parents.
    */
   protected Map<String, List<String>> objectSidsToParentGroups = new HashMap<>();
   /**
    * Uppercased member DN to the DNs of the groups listing it, filled by processAllEdges; holds
    * only one level of parentage.
    */
   protected Map<String, List<String>> dnsToParentGroups = new HashMap<>();
   /**
    * Group DN to all its immediate parents (edges plus SID), filled by
    * processGroupGroupMemberships and read by the nested walk.
    */
   protected Map<String, List<String>> groupDnsToParentGroups = new HashMap<>();
   /**
    * Read only by the subclass's processAllEdges; stays memberOf unless processMembershipAttribute
    * overrides it.
    */
   protected String membershipAttribute = LdapUser.DefaultFields.memberOf.name();

   /**
    * When false, the user pass stops at immediate parents and records no ancestors.
    */
   protected boolean nestedSyncAllowed = false;

   public LdapGraphDataMembershipPopulator(DirectorySyncQueryConfig directorySyncQueryConfig,
                                           SyncDataAccumulator resultAccumulator, DirectoryConfiguration directoryConfiguration) {
      // Must precede init, because init calls processAllEdges and the subclass override reads
      // membershipAttribute.
      processMembershipAttribute(directoryConfiguration);
      init(directorySyncQueryConfig, resultAccumulator);
   }

   /**
    * No directory configuration is consulted here, so membershipAttribute stays memberOf.
    */
   public LdapGraphDataMembershipPopulator(DirectorySyncQueryConfig directorySyncQueryConfig,
                                           SyncDataAccumulator resultAccumulator) {
      init(directorySyncQueryConfig, resultAccumulator);
   }

   /**
    * Indexes must exist before processAllEdges, which skips any member DN missing from both
    * groupsByDn and usersByDN.
    */
   private void init(DirectorySyncQueryConfig directorySyncQueryConfig, SyncDataAccumulator resultAccumulator ) {
      configuredGroupDNsForMembership = getMembershipConfiguredGroupsDNs(directorySyncQueryConfig);
      allConfiguredGroupDNs = getAllConfiguredGroupsDNs(directorySyncQueryConfig);
      this.users = resultAccumulator.getUsers();
      this.groups = resultAccumulator.getGroups();
      this.nestedSyncAllowed = directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers();
      populateGroupsByDnAndPrimaryGroupToken();
      populateUsersByDn();
      populateObjectSidToParentGroups(resultAccumulator);
      processAllEdges();
   }


   /**
    * Stores immediate parents for every group, configured or not, so a nested walk can pass
    * through unconfigured groups; parent external IDs are added only when both the group and the
    * parent are configured.
    */
   void processGroupGroupMemberships() {
      logger.info("Started computing group-group memberships");
      for (Group group : groups) {
         boolean isCurrentGroupConfigured = allConfiguredGroupDNs.contains(group.getDistinguishedName());
         Set<String> parentGroups = getParentGroups(group.getDistinguishedName());
         groupDnsToParentGroups.put(group.getDistinguishedName(), new ArrayList<>(parentGroups));

         if (isCurrentGroupConfigured) {
            parentGroups.forEach(parentGroup -> {
               if (allConfiguredGroupDNs.contains(parentGroup)) {
                  group.addParentExternalId(groupsByDn.get(parentGroup).getExternalId());
               }
            });
         }
      }
      logger.info("Finished computing group-group memberships");
   }

   /**
    * Example with nesting on: user in A, A in B, B in C gives direct {A}; the walk from A adds B
    * then C, so A gets DIRECT and B and C INDIRECT. Seeding visitedParents with all immediate
    * parents keeps them from being counted again as ancestors: for a user in A and B with A in B,
    * B stays direct only.
    */
   void processUserGroupMemberships() {
      logger.info("Started computing user-group memberships");
      for (User user : users) {
         Set<String> visitedParents = new HashSet<>();
         Set<String> directParents = new HashSet<>();
         Set<String> indirectParents = new HashSet<>();
         accumulateAllImmediateParentsWithDirectness(user, directParents, indirectParents);
         Set<String> allImmediateParents = new HashSet<>();
         allImmediateParents.addAll(directParents);
         allImmediateParents.addAll(indirectParents);
         visitedParents.addAll(allImmediateParents);
         for (String immediateParentGroup : allImmediateParents) {
            recursivelyAccumulateIndirectParentsOfImmediateParents(visitedParents, indirectParents, immediateParentGroup);
         }
         populateMemberExternalId(user, directParents, indirectParents);
         logger.debug("Finished populating user-group memberships for user {}", user.getExternalId());
      }
      // Runs only after every user is processed; groupsByDn still holds the removed groups, so
      // only the groups collection shrinks.
      removeUnConfiguredGroups();
      logger.info("Finished computing user-group memberships");
   }

   /**
    * Only membership-configured groups get the user's ID; a group that is both a listed parent and
    * the user's primary group sits in both sets and gets a DIRECT call followed by an INDIRECT
    * one.
    */
   private void populateMemberExternalId(User user, Set<String> directParents, Set<String> indirectParents) {
      verifyExternalId(user);
      for (String directParent : directParents) {
         Group directParentGroup = groupsByDn.get(directParent);
         if (isGroupConfigured(directParentGroup)) {
            directParentGroup.addMemberExternalId(user.getExternalId(), "DIRECT");
         }
      }
      for (String indirectParent : indirectParents) {
         Group indirectParentGroup = groupsByDn.get(indirectParent);
         if (isGroupConfigured(indirectParentGroup)) {
            indirectParentGroup.addMemberExternalId(user.getExternalId(), "INDIRECT");
         }
      }
   }

   /**
    * Only logs details for a user with a blank external ID; the user is still added as a member
    * afterwards.
    */
   @VisibleForTesting
   static void verifyExternalId(User user) {
      if(StringUtils.isBlank(user.getExternalId())) {
         logger.info(" ************************   EMPTY value found for External ID  of the user  **************** ");
          logger.info("user.getExternalId() is  ---> {}",user.getExternalId());
          logger.info("user.getDistinguishedName() is  ---> {}",user.getDistinguishedName());
          logger.info("user.getUserName() is  ---> {}",user.getUserName());
      }
   }

   private boolean isGroupConfigured(Group currentGroup) {
      return configuredGroupDNsForMembership.contains(currentGroup.getDistinguishedName());
   }

   /**
    * The group is marked visited even when nesting is off; with nesting on, only ancestors not yet
    * seen are handed to the recursion.
    */
   private void recursivelyAccumulateIndirectParentsOfImmediateParents(Set<String> visitedParents,
                                                                       Set<String> indirectParents, String immediateParentGroup) {
      visitedParents.add(immediateParentGroup);
      if (!nestedSyncAllowed) {
         return;
      }

      List<String> parentGroups = groupDnsToParentGroups.getOrDefault(immediateParentGroup, new ArrayList<>());
      for (String parentGroup : getUnvisitedParents(parentGroups, visitedParents)) {
         recursivelyUpdateAncestorMembership(parentGroup, indirectParents, visitedParents);
      }
   }

   /**
    * Works on a copy so removeAll never changes the lists stored in groupDnsToParentGroups.
    */
   private List<String> getUnvisitedParents(List<String> allParents, Set<String> visitedParents) {
      List<String> allParentsCopy = new ArrayList<>(allParents);
      allParentsCopy.removeAll(visitedParents);
      return allParentsCopy;
   }

   /**
    * Marks the group visited before recursing, so a cycle ends: for A in B and B in A, reaching B
    * from A finds A already visited. Recursion depth grows with the length of the parent chain.
    */
   private void recursivelyUpdateAncestorMembership(String unvisitedCurrentGroup, Set<String> indirectParents,
                                                    Set<String> visitedParents) {
      indirectParents.add(unvisitedCurrentGroup);
      visitedParents.add(unvisitedCurrentGroup);
      List<String> parentGroups = groupDnsToParentGroups.getOrDefault(unvisitedCurrentGroup, new ArrayList<>());
      for (String parentGroup : getUnvisitedParents(parentGroups, visitedParents)) {
         recursivelyUpdateAncestorMembership(parentGroup, indirectParents, visitedParents);
      }
   }

   /**
    * Union of DN-edge parents and SID-based parents; the set collapses a parent reached both ways.
    * Expects the DN to be a key of groupsByDn, which holds because the caller passes each group's
    * own DN.
    */
   private Set<String> getParentGroups(String currentGroupDn)  {
      Group currentGroup = groupsByDn.get(currentGroupDn);
      Set<String> parentGroupDnsUpper = new HashSet<>(dnsToParentGroups.getOrDefault(currentGroupDn, new ArrayList<>()));

      String sidOfGroup = currentGroup.getOneAttributeValue(LdapObject.DefaultFields.objectSid.name());
      if (sidOfGroup != null) {
         List<String> parentGroupsBySid = objectSidsToParentGroups.getOrDefault(sidOfGroup, new ArrayList<>());
         parentGroupDnsUpper.addAll(parentGroupsBySid);
      }
      return parentGroupDnsUpper;
   }

   /**
    * Parents found through member edges and through the user's SID count as direct; the primary
    * group is recorded as indirect.
    */
   private void accumulateAllImmediateParentsWithDirectness(User user, Set<String> directParents,
                                                            Set<String> indirectParents) {
      List<String> directParentGroupsByMembership =
            dnsToParentGroups.getOrDefault(user.getDistinguishedName(), new ArrayList<>());
      directParents.addAll(directParentGroupsByMembership);

      String objectSid = user.getOneAttributeValue(LdapObject.DefaultFields.objectSid.name());
      if (objectSid != null) {
         List<String> directParentGroupsBySid = objectSidsToParentGroups.getOrDefault(objectSid, new ArrayList<>());
         directParents.addAll(directParentGroupsBySid);
      }

      Group directParentGroupByPrimaryGroup = getPrimaryGroupByTokenAndDomain(user);
      if (directParentGroupByPrimaryGroup != null) {
         indirectParents.add(directParentGroupByPrimaryGroup.getDistinguishedName());
      }
   }

   /**
    * Inverts each group's member attribute into member-to-parent edges. Member DNs are uppercased
    * before lookup, so a member matches only if its stored DN is upper case too; members outside
    * the fetched users and groups are skipped.
    */
   protected void processAllEdges() {
      logger.info("Processing edges for computing memberships");
      for (Group group : groups) {
         Set<String> memberDns = group.getAttribute(LdapObject.DefaultFields.member.name());
         for (String memberDn : memberDns) {
            memberDn = memberDn.toUpperCase();
            if (groupsByDn.get(memberDn) == null && usersByDN.get(memberDn) == null) {
               continue;
            }
            List<String> parentGroupsOfMember =
                  dnsToParentGroups.getOrDefault(memberDn, new ArrayList<>());
            parentGroupsOfMember.add(group.getDistinguishedName());
            dnsToParentGroups.put(memberDn, parentGroupsOfMember);
         }
      }
   }

   /**
    * If two groups share a DN the later one wins in groupsByDn; groups without a token stay out of
    * the token index.
    */
   private void populateGroupsByDnAndPrimaryGroupToken() {
      for (Group group : groups) {
         groupsByDn.put(group.getDistinguishedName(), group);
         if (group.getPrimaryGroupToken() != null) {
            List<Group> primaryGroupsByToken = groupsByPrimaryGroupToken.getOrDefault(group.getPrimaryGroupToken(),
                  new ArrayList<>());
            primaryGroupsByToken.add(group);
            groupsByPrimaryGroupToken.put(group.getPrimaryGroupToken(), primaryGroupsByToken);
         }
      }
   }

   private void populateUsersByDn() {
      for (User user : users) {
         usersByDN.put(user.getDistinguishedName(), user);
      }
   }

   /**
    * Uppercases each parent DN; the SID keys are copied as they are.
    */
   private void populateObjectSidToParentGroups(SyncDataAccumulator resultAccumulator) {
      for (Map.Entry<String, Set<String>> objectSidToParentGroupDns :
            resultAccumulator.getAllFspSidsToParentGroupDns().entrySet()) {
         List<String> parentGroups = new ArrayList<>();
         for (String parentGroupDn : objectSidToParentGroupDns.getValue()) {
            parentGroups.add(parentGroupDn.toUpperCase());
         }
         objectSidsToParentGroups.put(objectSidToParentGroupDns.getKey(), parentGroups);
      }
   }

   /**
    * Members-only identifiers alone, unlike getAllConfiguredGroupsDNs, which adds the groups-only
    * ones.
    */
   private Set<String> getMembershipConfiguredGroupsDNs(DirectorySyncQueryConfig directorySyncQueryConfig) {
      Set<String> allConfiguredGroups = Sets.newHashSet();
      allConfiguredGroups.addAll(directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchMembersOnly());
      return allConfiguredGroups;
   }

   private Set<String> getAllConfiguredGroupsDNs(DirectorySyncQueryConfig directorySyncQueryConfig) {
      Set<String> allConfiguredGroups = Sets.newHashSet();
      allConfiguredGroups.addAll(directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchMembersOnly());
      allConfiguredGroups.addAll(directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchGroupsOnly());
      return allConfiguredGroups;
   }

   /**
    * Compares the first '/'-separated part of both canonical names: 'a.example/Users/u1' and
    * 'a.example/Builtin/g1' match on 'a.example'. A blank user canonical name gives false.
    */
   private boolean isUserFromGroupsDomain(@NonNull User user, @NonNull String  groupCanonicalName) {
      if (StringUtils.isBlank(user.getCanonicalName())) {
         return false;
      }
      String[] userCanonicalName = StringUtils.split(user.getCanonicalName(), "/");
      String[] groupCanonicalNames = StringUtils.split(groupCanonicalName, "/");
      return userCanonicalName[0].equals(groupCanonicalNames[0]);
   }

   /**
    * Returns the first group, in index order, whose token equals the user's primary group ID and
    * whose domain matches; null if the user has no such ID or no candidate matches.
    */
   private Group getPrimaryGroupByTokenAndDomain(User user) {
      String primaryGroupId = user.getPrimaryGroupID();
      if (primaryGroupId == null) {
         return null;
      }
      List<Group> primaryGroupsByToken = groupsByPrimaryGroupToken.get(primaryGroupId);
      if (CollectionUtils.isNotEmpty(primaryGroupsByToken)) {
         for (Group candidatePrimaryGroup : primaryGroupsByToken) {
            if (isUserFromGroupsDomain(user, candidatePrimaryGroup.getCanonicalName())) {
               return candidatePrimaryGroup;
            }
         }
      }
      return null;
   }

   private void removeUnConfiguredGroups() {
      groups.removeIf(group -> !allConfiguredGroupDNs.contains(group.getDistinguishedName()));
   }

   /**
    * Only an OpenLdapConfigurable configuration changes the attribute; an empty value there falls
    * back to memberOf.
    */
   protected void processMembershipAttribute(final DirectoryConfiguration directoryConfiguration){
      if (directoryConfiguration instanceof OpenLdapConfigurable) {
         OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;
         membershipAttribute = StringUtils.isNotEmpty(openLdapConfiguration.getMembershipAttribute()) ?
               openLdapConfiguration.getMembershipAttribute() : LdapUser.DefaultFields.memberOf.name();
      }
   }
}
