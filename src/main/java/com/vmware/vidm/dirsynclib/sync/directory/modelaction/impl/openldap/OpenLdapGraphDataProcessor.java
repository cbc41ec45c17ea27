/*
 * Tracks round-by-round expansion of an OpenLDAP membership graph. It remembers every seen DN in
 * upper case. From the newest groups it derives searchableMembers: the membership values not yet
 * seen, turned into a form a query can use. accumulateFetchedEntitiesAndUpdateSearchableMembers
 * keeps only unseen fetched entries and recomputes searchableMembers from the new groups alone.
 * The set becomes empty once the newest groups list only known members. Initial groups and users
 * are only marked as seen and never appear in the collected lists.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AttributeObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

//This class only builds the graph having nodes of the objects filtered on membership attributes
public class OpenLdapGraphDataProcessor {

    /**
     * Membership values containing this text are never queued for search.
     */
    private static final String FOREIGN_SECURITY_PRINCIPALS = "CN=ForeignSecurityPrincipals";
    private OpenLdapConfigurable openLdapConfiguration;

    /**
     * Holds upper-cased DNs. Membership values are upper-cased before they are compared against
     * this set.
     */
    private Set<String> collectedObjectsDistinguishedIdentifiers= new HashSet<>();
    private List<LdapUser> collectedUsers = new ArrayList<>();
    private List<LdapGroup> collectedGroups = new ArrayList<>();
    private Set<String> searchableMembers = new HashSet<>();


    public OpenLdapGraphDataProcessor(Collection<Group> initialGroups, Collection<User> initialUsers, OpenLdapConfigurable openLdapConfiguration) {
        this.openLdapConfiguration = openLdapConfiguration;
        initialGroups.stream().map(this::getDistinguishedName).forEach(collectedObjectsDistinguishedIdentifiers::add);
        initialUsers.stream().map(this::getDistinguishedName).forEach(collectedObjectsDistinguishedIdentifiers::add);
        // The initial groups seed the first round of searchable members.
        resetSearchableMembers(new ArrayList<>(initialGroups));
    }

    public Set<String> getSearchableMembers() {
        return this.searchableMembers;
    }

    /**
     * The set is cleared first, so it reflects only the groups passed in this call.
     */
    private void resetSearchableMembers(Collection<CanonicalObject> ldapGroups) {
        searchableMembers.clear();
        for (CanonicalObject ldapGroup : ldapGroups) {
            Set<String> members = ldapGroup.getAttribute(openLdapConfiguration.getMembershipAttribute());
            for (String member : members) {
                if(!member.contains(FOREIGN_SECURITY_PRINCIPALS) && !collectedObjectsDistinguishedIdentifiers.contains(member.toUpperCase())) {
                    searchableMembers.add(getQueryCapableMemberIdentifier(member));
                }
            }
        }
    }

    /**
     * A value that is not valid DN syntax but contains "=" becomes the text after its first "=".
     * For example, "uid=jdoe" becomes "jdoe". Valid DNs are returned unchanged.
     */
    private String getQueryCapableMemberIdentifier(String member) {
        if(!LdapUtils.isValidDnSyntax(member ) && member.contains("=")){
            return member.split("=")[1];
        }
        return member;
    }

    private String getDistinguishedName(AttributeObject attributeObject) {
        return attributeObject.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()).toUpperCase();
    }

    public void accumulateFetchedEntitiesAndUpdateSearchableMembers(List<LdapGroup> fetchedGroups, List<LdapUser> fetchedUsers) {
        // Entries whose upper-cased DN has already been seen are discarded, so no object is
        // collected twice across rounds.
        List<LdapGroup> newGroups = fetchedGroups.stream().filter(fetchedGroup -> !collectedObjectsDistinguishedIdentifiers.contains(getDistinguishedName(fetchedGroup))).collect(Collectors.toList());
        List<LdapUser> newUsers = fetchedUsers.stream().filter(fetchedUser -> !collectedObjectsDistinguishedIdentifiers.contains(getDistinguishedName(fetchedUser))).collect(Collectors.toList());

        this.collectedGroups.addAll(newGroups);
        this.collectedUsers.addAll(newUsers);

        newGroups.forEach(newGroup -> collectedObjectsDistinguishedIdentifiers.add(getDistinguishedName(newGroup).toUpperCase()));
        newUsers.forEach(newUser -> collectedObjectsDistinguishedIdentifiers.add(getDistinguishedName(newUser).toUpperCase()));

        // Only the newly collected groups drive the next round, so groups that were already
        // expanded are not scanned again.
        resetSearchableMembers(new ArrayList<>(newGroups));
    }

    public List<LdapUser> getCollectedUsers() {
        return collectedUsers;
    }

    public List<LdapGroup> getCollectedGroups() {
        return collectedGroups;
    }
}
