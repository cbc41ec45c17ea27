/*
 * Extends the fixed host and port configuration with the search filters and attribute names used
 * to read users, groups and memberships. Every setting starts with a default in its field
 * initializer and can be replaced through a setter after construction. The interface getters for
 * the query filters go through the plain getters rather than the fields, so overriding those
 * getters changes both.
 */
package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import javax.annotation.Nonnull;

public class OpenLdapDirectoryConfiguration extends HostPortFixedDirectoryConfiguration implements OpenLdapConfigurable,
        LdapConfigurable {
    /**
     * The defaults are LDAP filter strings: groups are groupOfNames entries, and both bind users
     * and ordinary users are person entries.
     */
    private String groupObjectQuery = "(objectClass=groupOfNames)";
    private String bindUserObjectQuery = "(objectClass=person)";
    private String userObjectQuery = "(objectClass=person)";
    private String membershipAttribute = LdapObject.DefaultFields.member.name();
    private String distinguishedNameAttribute = LdapObject.DefaultFields.distinguishedName.name();
    /**
     * Initializers run top to bottom, so this field and the ones below copy the value
     * distinguishedNameAttribute holds at construction; calling setDistinguishedNameAttribute
     * later does not change them.
     */
    private String groupSearchAttribute = distinguishedNameAttribute;
    private String canonicalNameAttribute = LdapObject.DefaultFields.canonicalName.name();
    private String uniquelyIdentifiableAttributeForUser = distinguishedNameAttribute;
    private String uniquelyIdentifiableAttributeForGroup = distinguishedNameAttribute;
    /**
     * The custom membership filter also defaults to the distinguished name attribute name, not to
     * a filter expression.
     */
    private String customUserMembershipFilter = distinguishedNameAttribute;
    /**
     * Stays off unless setAdvancedPosixOptionEnabled(true) is called.
     */
    private boolean isAdvancedPosixOptionEnabled = false;

    /**
     * Every argument except the secondary host and port is annotated non-null; all are passed
     * straight to the parent, and the global catalog flag stays false.
     */
    public OpenLdapDirectoryConfiguration(@Nonnull final String host,
                                          @Nonnull final Integer port,
                                          final String secondaryHost,
                                          final Integer secondaryPort,
                                          @Nonnull final String bindDN,
                                          @Nonnull final String bindPwd,
                                          @Nonnull final String baseDN) {
        super(host, port, secondaryHost, secondaryPort, bindDN, bindPwd, baseDN);
    }

    /**
     * Delegates to getGroupObjectQuery, so a subclass that overrides that getter also changes the
     * filter used here.
     */
    @Override
    public String getGroupObjectQueryFilter() {
        return getGroupObjectQuery();
    }

    @Override
    public String getBindUserObjectQueryFilter() {
        return getBindUserObjectQuery();
    }

    @Override
    public String getUserObjectQueryFilter() {
        return getUserObjectQuery();
    }

    @Override
    public String getMembershipAttribute() {
        return membershipAttribute;
    }

    @Override
    public String getDistinguishedNameAttribute() {
        return distinguishedNameAttribute;
    }

    @Override
    public String getCanonicalNameAttribute() {
        return canonicalNameAttribute;
    }

    @Override
    public String getUniquelyIdentifiableAttributeForUser() {
        return uniquelyIdentifiableAttributeForUser;
    }

    @Override
    public String getUniquelyIdentifiableAttributeForGroup() {
        return uniquelyIdentifiableAttributeForGroup;
    }

    /**
     * The setters store the value as given, without checking the filter syntax.
     */
    public void setGroupObjectQuery(String groupObjectQuery) {
        this.groupObjectQuery = groupObjectQuery;
    }

    public void setBindUserObjectQuery(String bindUserObjectQuery) {
        this.bindUserObjectQuery = bindUserObjectQuery;
    }

    public void setUserObjectQuery(String userObjectQuery) {
        this.userObjectQuery = userObjectQuery;
    }

    public void setMembershipAttribute(String membershipAttribute) {
        this.membershipAttribute = membershipAttribute;
    }

    /**
     * Only this field changes; the group search, unique id and membership filter attributes keep
     * the name they copied at construction.
     */
    public void setDistinguishedNameAttribute(String distinguishedNameAttribute) {
        this.distinguishedNameAttribute = distinguishedNameAttribute;
    }

    public void setCanonicalNameAttribute(String canonicalNameAttribute) {
        this.canonicalNameAttribute = canonicalNameAttribute;
    }

    public void setUniquelyIdentifiableAttributeForUser(String uniquelyIdentifiableAttributeForUser) {
        this.uniquelyIdentifiableAttributeForUser = uniquelyIdentifiableAttributeForUser;
    }

    public void setUniquelyIdentifiableAttributeForGroup(String uniquelyIdentifiableAttributeForGroup) {
        this.uniquelyIdentifiableAttributeForGroup = uniquelyIdentifiableAttributeForGroup;
    }

    @Override
    public String getCustomUserMembershipFilter() {
        return customUserMembershipFilter;
    }

    public void setCustomUserMembershipFilter(String customUserMembershipFilter) {
        this.customUserMembershipFilter = customUserMembershipFilter;
    }

    @Override
    public String getGroupSearchAttribute() {
        return groupSearchAttribute;
    }

    public void setGroupSearchAttribute(String groupSearchAttribute) {
        this.groupSearchAttribute = groupSearchAttribute;
    }

    public String getGroupObjectQuery() {
        return groupObjectQuery;
    }

    public String getBindUserObjectQuery() {
        return bindUserObjectQuery;
    }

    public String getUserObjectQuery() {
        return userObjectQuery;
    }

    @Override
    public boolean isAdvancedPosixOptionEnabled() {
        return isAdvancedPosixOptionEnabled;
    }

    public void setAdvancedPosixOptionEnabled(boolean advancedPosixOptionEnabled) {
        isAdvancedPosixOptionEnabled = advancedPosixOptionEnabled;
    }
}
