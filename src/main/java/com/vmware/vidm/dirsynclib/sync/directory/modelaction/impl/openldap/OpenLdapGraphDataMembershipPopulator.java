/*
 * Builds group-to-group and user-to-group membership for the OpenLDAP entries already in the
 * accumulator, then drops groups that are not configured. The constructor indexes groups and users
 * by several identifiers. It then resolves each group's membership attribute values into a reverse
 * map from member DN, with whitespace removed, to the groups that list that member.
 * processMemberships must run after construction. It records parent ids on groups and records
 * direct and indirect user member ids on groups, walking up that reverse map. It then removes
 * unconfigured groups. Membership data is written only for groups in the members-only configured
 * list.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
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
import java.util.stream.Collectors;

public class OpenLdapGraphDataMembershipPopulator {

    //Helper caches
    private Map<String, Group> groupsByIdentifier = new HashMap<>();
    /**
     * Each user is keyed three ways: by DN, by the unique-attribute value, and by the value of the
     * attribute named by the custom membership filter. When keys collide, the object put last
     * wins.
     */
    private Map<String, User> usersByIdentifier = new HashMap<>();
    /**
     * Maps a member's whitespace-free DN to every group whose membership attribute resolved to
     * that member. A group listed twice for the same member appears twice.
     */
    private Map<String, List<Group>> dnsToParentGroups = new HashMap<>();

    private Collection<User> users;
    /**
     * Members-only configured identifiers; every membership edge written to a group must pass this
     * set.
     */
    private Set<String> configuredGroupDNsForMembership;
    /**
     * Union of the members-only and groups-only identifiers. Groups whose DN is outside this set
     * are removed at the end of processMemberships.
     */
    private Set<String> allConfiguredGroupDNs;
    private Collection<Group> groups;

    private DirectoryConfiguration directoryConfiguration;

    /**
     * The order of steps matters: both indexes must be filled before processAllEdges, because
     * member resolution reads them.
     */
    public OpenLdapGraphDataMembershipPopulator(final DirectorySyncQueryConfig directorySyncQueryConfig, final SyncDataAccumulator resultAccumulator, DirectoryConfiguration directoryConfiguration) {
        this.configuredGroupDNsForMembership = getMembershipConfiguredGroupsDNs(directorySyncQueryConfig);
        this.allConfiguredGroupDNs = getAllConfiguredGroupsDNs(directorySyncQueryConfig);
        // The populator keeps the collections returned by the accumulator rather than copies.
        // Group removal later therefore acts on whatever collection getGroups returned.
        this.users = resultAccumulator.getUsers();
        this.groups = resultAccumulator.getGroups();
        this.directoryConfiguration = directoryConfiguration;

        populateGroupsByAllIdentifiers(resultAccumulator);
        populateUsersByAllIdentifiers(resultAccumulator);

        processAllEdges();
    }

    private void populateGroupsByAllIdentifiers(SyncDataAccumulator resultAccumulator) {
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        for (Group group : resultAccumulator.getGroups()) {
            groupsByIdentifier.put(group.getDistinguishedName(), group);
            // Each group is reachable by its DN and by its unique-attribute value. This lets
            // membership values in either form resolve to the group.
            groupsByIdentifier.put(group.getOneAttributeValue(openLdapConfigurable.getUniquelyIdentifiableAttributeForGroup()), group);
        }
    }

    private void populateUsersByAllIdentifiers(SyncDataAccumulator resultAccumulator) {
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        for (User user : resultAccumulator.getUsers()) {
            usersByIdentifier.put(user.getDistinguishedName(), user);
            usersByIdentifier.put(user.getOneAttributeValue(openLdapConfigurable.getUniquelyIdentifiableAttributeForUser()), user);
            usersByIdentifier.put(user.getOneAttributeValue(openLdapConfigurable.getCustomUserMembershipFilter()), user);
        }
    }

    private void processAllEdges() {
        for (Group group : groups) {
            List<CanonicalObject> memberObjects = getDirectMembersOfAGroup(group);
            for (CanonicalObject memberObject : memberObjects) {
                // The DN is read from the resolved object, not from the raw membership value.
                // Stripping whitespace lets "cn=a, dc=x" and "cn=a,dc=x" share one key.
                String noSpaceMemberDN = memberObject.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()).replaceAll("\\s", "");
                List<Group> parentObjects = dnsToParentGroups.getOrDefault(noSpaceMemberDN, new ArrayList<>());
                parentObjects.add(group);
                dnsToParentGroups.put(noSpaceMemberDN, parentObjects);
            }
        }
    }

    void processMemberships() {
        for (Group group : groups) {
            // Each group looks up the groups that list it. Parent ids are added only when both the
            // parent and the child are configured for membership.
            addParentExternalId(dnsToParentGroups.getOrDefault(group.getDistinguishedName().replaceAll("\\s", ""), new ArrayList<>()), group);
        }
        for (User user : users) {
            // The visited set is fresh for each user, so each user's upward walk is independent
            // and stops on cycles.
            Set<String> visitedSets = new HashSet<>();

            // Users that no group lists are skipped, and they get no membership entries.
            if (dnsToParentGroups.containsKey(user.getDistinguishedName().replaceAll("\\s", ""))) {
                // Edge case for unique identifiers of user. It ensures that we pass only dn to the map
                List<Group> directParentGroups = dnsToParentGroups.get(user.getDistinguishedName().replaceAll("\\s", ""));
                addDirectMemberExternalId(directParentGroups, user);
                // Direct parents are recorded as DIRECT first. The recursion then records every
                // further ancestor as INDIRECT.
                computeAncestryRecursively(directParentGroups, user, visitedSets);
            }

        }
        removeUnConfiguredGroups();
    }

    /**
     * Marks the current level's DNs as visited, then climbs to each group's unvisited parents. It
     * adds the user to them as INDIRECT, links the group to those parents, and recurses. Example:
     * user u is in A, A is in B, and B is in C. A gets u as DIRECT, then B and C get u as
     * INDIRECT. If C also lists A, the walk stops because A is already visited. Visited entries
     * use the stored DN, without stripping whitespace.
     */
    private void computeAncestryRecursively(List<Group> groups, User user, Set<String> visitedSets) {
        visitedSets.addAll(groups.stream().map(Group::getDistinguishedName).collect(Collectors.toList()));
        for (Group group : groups) {
            List<Group> parentGroups = dnsToParentGroups.getOrDefault(group.getDistinguishedName().replaceAll("\\s", ""), new ArrayList<>());

            if (!parentGroups.isEmpty()) {
                List<Group> unvisitedParentGroups = getUnvisitedParents(visitedSets, parentGroups);
                if (!unvisitedParentGroups.isEmpty()) {
                    addIndirectMemberExternalId(unvisitedParentGroups, user);
                    addParentExternalId(unvisitedParentGroups, group);
                    computeAncestryRecursively(unvisitedParentGroups, user, visitedSets);
                }
            }

        }
    }

    private List<Group> getUnvisitedParents(Set<String> visitedParents, List<Group> parents) {
        List<Group> unvisitedParents = new ArrayList<>();
        for (Group parent : parents) {
            if (!visitedParents.contains(parent.getDistinguishedName())) {
                // The parent is returned through the DN index, and the lookup uses the stored DN.
                unvisitedParents.add(groupsByIdentifier.get(parent.getDistinguishedName()));
            }
        }
        return unvisitedParents;
    }

    private void addParentExternalId(List<Group> parentGroups, Group childGroup) {
        for (Group parentGroup : parentGroups) {
            if (configuredGroupDNsForMembership.contains(parentGroup.getDistinguishedName()) && configuredGroupDNsForMembership.contains(childGroup.getDistinguishedName())) {
                childGroup.addParentExternalId(parentGroup.getExternalId());
            }
        }
    }

    private void addIndirectMemberExternalId(List<Group> ancestors, User descendant) {
        for (Group ancestor : ancestors) {
            if (configuredGroupDNsForMembership.contains(ancestor.getDistinguishedName())) {
                ancestor.addMemberExternalId(descendant.getExternalId(), "INDIRECT");
            }
        }
    }

    private void addDirectMemberExternalId(List<Group> parents, User descendant) {
        for (Group parent : parents) {
            if (configuredGroupDNsForMembership.contains(parent.getDistinguishedName())) {
                parent.addMemberExternalId(descendant.getExternalId(), "DIRECT");
            }
        }
    }

    /**
     * Tries the candidate forms of each membership value. For a given candidate a group match wins
     * over a user match, and the first hit ends the search for that value. The candidates sit in a
     * HashSet, so the order in which they are tried is not fixed. Values that match nothing are
     * dropped.
     */
    private List<CanonicalObject> getDirectMembersOfAGroup(Group parentGroup) {
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        Set<String> memberIdentifiers = parentGroup.getAttribute(openLdapConfigurable.getMembershipAttribute());

        List<CanonicalObject> memberObjects = new ArrayList<>();
        for (String memberIdentifier : memberIdentifiers) {
            Set<String> probableMemberIds = getProbableMemberIdentifiers(memberIdentifier);

            for (String probableMemberId : probableMemberIds) {
                Group memberGroup = groupsByIdentifier.get(probableMemberId);
                if (memberGroup != null) {
                    memberObjects.add(memberGroup);
                    break;
                }

                User memberUser = usersByIdentifier.get(probableMemberId);
                if (memberUser != null) {
                    memberObjects.add(memberUser);
                    break;
                }
            }
        }
        return memberObjects;
    }

    /**
     * Returns the upper-cased value and the original value. If the value contains "=", it also
     * returns the value of the first RDN. Example: "uid=jdoe,ou=people,dc=x" yields
     * "UID=JDOE,OU=PEOPLE,DC=X", the original string and "jdoe". A plain "jdoe" yields "JDOE" and
     * "jdoe".
     */
    private Set<String> getProbableMemberIdentifiers(String memberIdentifier) {
        Set<String> probableMemberIdentifiers = new HashSet<>();

        probableMemberIdentifiers.add(memberIdentifier.toUpperCase());
        probableMemberIdentifiers.add(memberIdentifier);

        if (memberIdentifier.contains("=")) {
            String exactMemberId = memberIdentifier.split(",")[0].split("=")[1];
            probableMemberIdentifiers.add(exactMemberId);
        }

        return probableMemberIdentifiers;
    }

    private Set<String> getMembershipConfiguredGroupsDNs(final DirectorySyncQueryConfig directorySyncQueryConfig) {
        Set<String> allConfiguredGroups = Sets.newHashSet();
        allConfiguredGroups.addAll(directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchMembersOnly());
        return allConfiguredGroups;
    }

    private Set<String> getAllConfiguredGroupsDNs(final DirectorySyncQueryConfig directorySyncQueryConfig) {
        Set<String> allConfiguredGroups = Sets.newHashSet();
        allConfiguredGroups.addAll(directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchMembersOnly());
        allConfiguredGroups.addAll(directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchGroupsOnly());
        return allConfiguredGroups;
    }

    private void removeUnConfiguredGroups() {
        // A group is kept only when its DN exactly matches a configured identifier. The match is
        // case-sensitive and keeps whitespace.
        groups.removeIf(group -> !allConfiguredGroupDNs.contains(group.getDistinguishedName()));
    }
}
