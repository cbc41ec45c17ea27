/*
 * Tracks a breadth-first walk over group membership during a sync. The constructor seeds the known
 * DNs from the starting groups and users and scans the starting groups' member values. Each later
 * call to accumulateFetchedEntitiesAndUpdateSerchableMembers adds the newly fetched objects and
 * rescans only the new groups. After each scan, getSearchableMembers holds the next set of DNs to
 * fetch, and foreign security principal members are gathered into a map from SID to parent group
 * DNs. The caller repeats fetch-then-accumulate until the searchable set is empty, then reads the
 * collected users, groups and FSP map.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GraphDataProcessor {
    /**
     * Any member DN containing this text, with exact case, is treated as a foreign security
     * principal rather than a searchable member.
     */
    private static final String FOREIGN_SECURITY_PRINCIPALS = "CN=ForeignSecurityPrincipals";

    /**
     * Field initializers run before this body even though they are declared below, so every
     * collection here is non-null when it is used.
     */
    public GraphDataProcessor(Collection<Group> initialGroups, Collection<User> initialUsers) {
        initialGroups.stream().map(Group::getDistinguishedName)
                .forEach(collectedObjectsDistinguishedIdentifiers::add);
        initialUsers.stream().map(User::getDistinguishedName)
                .forEach(collectedObjectsDistinguishedIdentifiers::add);
        accumulateFspsAndResetSearchableMembers(new ArrayList<>(initialGroups));
    }

    /**
     * DNs of every object seen so far; member values are checked against it upper-cased, so
     * nothing already known is fetched again.
     */
    private Set<String> collectedObjectsDistinguishedIdentifiers = new HashSet<>();
    /**
     * Keyed by the value LdapUtils takes from an FSP member DN; each value set holds the DNs of
     * every group that listed that FSP.
     */
    private Map<String, Set<String>> collectedFspSidsToParentGroupDns = new HashMap<>();
    private List<LdapUser> collectedUsers = new ArrayList<>();
    private List<LdapGroup> collectedGroups = new ArrayList<>();
    /**
     * Rebuilt on every scan, so it holds only the newest frontier and never an earlier one.
     */
    private Set<String> searchableMembers = new HashSet<>();

    public Set<String> getSearchableMembers() {
        return searchableMembers;
    }

    /**
     * Clearing first means an empty ldapGroups collection leaves no searchable members, which ends
     * the caller's loop.
     */
    private void accumulateFspsAndResetSearchableMembers(Collection<CanonicalObject> ldapGroups) {
        searchableMembers.clear();
        for (CanonicalObject ldapGroup : ldapGroups) {
            Set<String> members = ldapGroup.getAttribute(LdapObject.DefaultFields.member.name());
            for (String member : members) {
                if (member.contains(FOREIGN_SECURITY_PRINCIPALS)) {
                    String fspSid = LdapUtils.getFirstCNFromDistinguishedName(member);
                    // getOrDefault returns a new set without storing it, so the put below is what
                    // adds a first-time SID to the map.
                    Set<String> parentGroupDnsForSid = collectedFspSidsToParentGroupDns
                            .getOrDefault(fspSid, new HashSet<>());
                    parentGroupDnsForSid.add(ldapGroup.getOneAttributeValue(LdapObject.DefaultFields
                            .distinguishedName.name()));
                    collectedFspSidsToParentGroupDns.put(fspSid, parentGroupDnsForSid);
                } else if (!collectedObjectsDistinguishedIdentifiers.contains(member.toUpperCase())) {
                    searchableMembers.add(member);
                }
            }
        }
    }

    /**
     * The groups and users passed in may repeat earlier results; only objects not yet known are
     * appended to the collected lists.
     */
    public void accumulateFetchedEntitiesAndUpdateSerchableMembers(List<LdapGroup> fetchedGroups,
            List<LdapUser> fetchedUsers) {
        List<LdapGroup> newGroups = fetchedGroups.stream().filter(fetchedGroup -> !collectedObjectsDistinguishedIdentifiers
                .contains(fetchedGroup.getDistinguishedName())).collect(Collectors.toList());
        List<LdapUser> newUsers = fetchedUsers.stream().filter(fetchedUser -> !collectedObjectsDistinguishedIdentifiers
                .contains(fetchedUser.getDistinguishedName())).collect(Collectors.toList());
        collectedGroups.addAll(newGroups);
        collectedUsers.addAll(newUsers);
        // Known DNs are stored upper-cased to match the upper-cased member lookup in the scan.
        newGroups.forEach(newGroup -> collectedObjectsDistinguishedIdentifiers
                .add(newGroup.getDistinguishedName().toUpperCase()));
        newUsers.forEach(newUser -> collectedObjectsDistinguishedIdentifiers
                .add(newUser.getDistinguishedName().toUpperCase()));
        // Only new groups are scanned, so a fetch that yields no new groups leaves the searchable
        // set empty and stops the walk.
        accumulateFspsAndResetSearchableMembers(new ArrayList<>(newGroups));
    }

    /**
     * Returns the live map, so later scans keep changing what the caller holds.
     */
    public Map<String, Set<String>> getCollectedFspSidsToParentGroupDns() {
        return collectedFspSidsToParentGroupDns;
    }

    public List<LdapUser> getCollectedUsers() {
        return collectedUsers;
    }

    public List<LdapGroup> getCollectedGroups() {
        return collectedGroups;
    }
}
