/*
 * Holds the connection, bind and search settings for an OpenLDAP directory as a mutable bean whose
 * field constraints are checked by Jakarta Bean Validation, which reports message keys rather than
 * text. Setters only assign fields, and no check runs until a Validator is applied to the object,
 * so a half-filled instance can exist freely. Each with* method calls the matching setter and
 * returns the same instance, so a configuration can be built in one chained expression. The
 * getters marked @Override supply the host, ports, base DN, bind credentials and user search
 * attribute to code written against AbstractDirectoryConfiguration.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Contains open ldap directory configuration information.
 *
 */
@SuppressWarnings({"PMD.AvoidFieldNameMatchingMethodName",
        "PMD.ExcessiveImports", "PMD.TooManyFields"})
public class OpenLdapDirectoryConfiguration
        extends AbstractDirectoryConfiguration {
    // These keys are public so other code can compare a reported violation against the key for a
    // specific required field.
    public static final String MSG_OPEN_LDAP_DIR_SEARCH_ATTRIBUTE_REQUIRED =
            "dirsynclib.openldap.config.dirsearchattribute.required";
    public static final String MSG_OPEN_LDAP_GROUPS_FILTER_REQUIRED =
            "dirsynclib.openldap.config.groupsFilter.required";
    public static final String MSG_OPEN_LDAP_USERS_FILTER_REQUIRED =
            "dirsynclib.openldap.config.usersFilter.required";
    public static final String MSG_OPEN_LDAP_OBJECT_UUID_ATTRIBUTE_REQUIRED =
            "dirsynclib.openldap.config.objectUuid.attribute.required";

    // Unlike the four keys above, this one is private, so only the constraint on
    // bindUserFilterQuery refers to it.
    private static final String MSG_OPEN_LDAP_BIND_USER_FILTER_REQUIRED =
            "dirsynclib.openldap.config.bindUserFilter.required";

    // @NotNull rejects only null: an empty or whitespace-only host passes here, whereas the fields
    // marked @NotBlank reject those too.
    @NotNull(message = "dirsynclib.ad.config.host.invalid")
    private String domainControllerHost;

    // A missing port reports the port.required key; a present one must lie in 1..65535, so 0 or
    // 70000 each fail with port.invalid, while 389 passes.
    @NotNull(message = "dirsynclib.openldap.config.port.required")
    @Min(value = 1, message = "dirsynclib.config.port.invalid")
    @Max(value = 65535, message = "dirsynclib.config.port.invalid")
    private Integer domainControllerPort;

    // The secondary host has no constraint, so it may stay null or empty.
    private String domainControllerSecondaryHost;

    // Without @NotNull, a null secondary port is valid because @Min and @Max accept null; only a
    // value set outside 1..65535 is rejected.
    @Min(value = 1, message = "dirsynclib.config.port.invalid")
    @Max(value = 65535, message = "dirsynclib.config.port.invalid")
    private Integer domainControllerSecondaryPort;

    // @NotBlank rejects null, empty and whitespace-only values, so a base DN of a single space
    // fails with baseDn.required.
    @NotBlank(message = "dirsynclib.openldap.config.baseDn.required")
    private String baseDn;

    @NotBlank(message = "dirsynclib.openldap.config.bindAccount.required")
    private String bindAccount;

    // Stored as a plain String and returned unchanged by getBindAccountCredential.
    @NotBlank(message = "dirsynclib.openldap.config.bindAccountCredential.required")
    private String bindAccountCredential;

    // The general search attribute is required, while the user- and group-specific variants below
    // carry no constraint and may stay null.
    @NotBlank(message = MSG_OPEN_LDAP_DIR_SEARCH_ATTRIBUTE_REQUIRED)
    private String directorySearchAttribute;

    private String directorySearchUserAttribute;

    private String directorySearchGroupAttribute;

    @NotBlank(message = MSG_OPEN_LDAP_GROUPS_FILTER_REQUIRED)
    private String groupsFilterQuery;

    @NotBlank(message = MSG_OPEN_LDAP_USERS_FILTER_REQUIRED)
    private String usersFilterQuery;

    // The membership filter and attribute are optional; nothing in this class checks them.
    private String userMembershipsFilterQuery;

    private String membershipAttribute;

    // Required, unlike the two uniquely identifiable attributes that follow, which are never
    // validated.
    @NotBlank(message = MSG_OPEN_LDAP_OBJECT_UUID_ATTRIBUTE_REQUIRED)
    private String objectUuidAttribute;

    private String uniquelyIdentifiableAttributeForUser;

    private String uniquelyIdentifiableAttributeForGroup;

    // Required like the user and group filters, but reported under the private key declared above.
    @NotBlank(message = MSG_OPEN_LDAP_BIND_USER_FILTER_REQUIRED)
    private String bindUserFilterQuery;

    // Setters assign without checking; the constraints apply only when the object is validated.
    public void setDomainControllerHost(final String domainControllerHost) {
        this.domainControllerHost = domainControllerHost;
    }

    public void setDomainControllerPort(final Integer domainControllerPort) {
        this.domainControllerPort = domainControllerPort;
    }

    public void setDomainControllerSecondaryHost(final String domainControllerSecondaryHost) {
        this.domainControllerSecondaryHost = domainControllerSecondaryHost;
    }

    public void setDomainControllerSecondaryPort(final Integer domainControllerSecondaryPort) {
        this.domainControllerSecondaryPort = domainControllerSecondaryPort;
    }

    @Override
    public String getBaseDn() {
        return this.baseDn;
    }

    // Fulfils the parent contract from directorySearchUserAttribute, not from
    // directorySearchAttribute, so the required general attribute is never returned through this
    // method.
    @Override
    public String getUserSearchAttribute() {
        return this.directorySearchUserAttribute;
    }

    public void setBaseDn(final String baseDn) {
        this.baseDn = baseDn;
    }

    public void setDirectorySearchAttribute(final String directorySearchAttribute) {
        this.directorySearchAttribute = directorySearchAttribute;
    }

    public String getDirectorySearchAttribute() {
        return directorySearchAttribute;
    }

    public void setDirectorySearchUserAttribute(final String directorySearchUserAttribute) {
        this.directorySearchUserAttribute = directorySearchUserAttribute;
    }

    public String getDirectorySearchUserAttribute() {
        // Goes through the overridable getUserSearchAttribute instead of reading the field, so a
        // subclass that overrides that method changes this result too.
        return getUserSearchAttribute();
    }

    public void setDirectorySearchGroupAttribute(final String directorySearchGroupAttribute) {
        this.directorySearchGroupAttribute = directorySearchGroupAttribute;
    }

    public String getDirectorySearchGroupAttribute() {
        return directorySearchGroupAttribute;
    }

    public void setGroupsFilterQuery(final String groupsFilterQuery) {
        this.groupsFilterQuery = groupsFilterQuery;
    }

    public String getGroupsFilterQuery() {
        return groupsFilterQuery;
    }

    public void setUsersFilterQuery(final String usersFilterQuery) {
        this.usersFilterQuery = usersFilterQuery;
    }

    public String getUsersFilterQuery() {
        return usersFilterQuery;
    }

    public void setUserMembershipsFilterQuery(final String userMembershipsFilterQuery) {
        this.userMembershipsFilterQuery = userMembershipsFilterQuery;
    }

    public String getUserMembershipsFilterQuery() {
        return userMembershipsFilterQuery;
    }

    public void setMembershipAttribute(final String membershipAttribute) {
        this.membershipAttribute = membershipAttribute;
    }

    public String getMembershipAttribute() {
        return membershipAttribute;
    }

    public void setObjectUuidAttribute(final String objectUuidAttribute) {
        this.objectUuidAttribute = objectUuidAttribute;
    }

    public String getObjectUuidAttribute() {
        return objectUuidAttribute;
    }

    public void setUniquelyIdentifiableAttributeForUser(
            final String uniquelyIdentifiableAttributeForUser) {
        this.uniquelyIdentifiableAttributeForUser = uniquelyIdentifiableAttributeForUser;
    }

    public String getUniquelyIdentifiableAttributeForUser() {
        return uniquelyIdentifiableAttributeForUser;
    }

    public void setUniquelyIdentifiableAttributeForGroup(
            final String uniquelyIdentifiableAttributeForGroup) {
        this.uniquelyIdentifiableAttributeForGroup = uniquelyIdentifiableAttributeForGroup;
    }

    public String getUniquelyIdentifiableAttributeForGroup() {
        return uniquelyIdentifiableAttributeForGroup;
    }

    public void setBindUserFilterQuery(final String bindUserFilterQuery) {
        this.bindUserFilterQuery = bindUserFilterQuery;
    }

    public String getBindUserFilterQuery() {
        return bindUserFilterQuery;
    }

    @Override
    public String getDomainControllerHost() {
        return domainControllerHost;
    }

    @Override
    public Integer getDomainControllerPort() {
        return domainControllerPort;
    }

    @Override
    public String getDomainControllerSecondaryHost() {
        return domainControllerSecondaryHost;
    }

    @Override
    public Integer getDomainControllerSecondaryPort() {
        return domainControllerSecondaryPort;
    }

    @Override
    public String getBindAccount() {
        return bindAccount;
    }

    public void setBindAccount(final String bindAccount) {
        this.bindAccount = bindAccount;
    }

    @Override
    public String getBindAccountCredential() {
        return bindAccountCredential;
    }

    public void setBindAccountCredential(final String bindAccountCredential) {
        this.bindAccountCredential = bindAccountCredential;
    }

    // Routes through the setter instead of assigning the field, so any setter override also
    // applies to chained building, as in new
    // OpenLdapDirectoryConfiguration().withBaseDn(dn).withBindAccount(account).
    public OpenLdapDirectoryConfiguration withBindAccount(final String bindAccount) {
        setBindAccount(bindAccount);
        return this;
    }

    public OpenLdapDirectoryConfiguration withBindAccountCredential(
            final String bindAccountCredential) {
        setBindAccountCredential(bindAccountCredential);
        return this;
    }

    // The parameter name differs from the field, but the value still lands in domainControllerHost
    // through its setter.
    public OpenLdapDirectoryConfiguration withDomainControllerHost(final String directoryServerHost) {
        setDomainControllerHost(directoryServerHost);
        return this;
    }

    // Nothing is range-checked here; a port of 0 is stored and is rejected only once the object is
    // validated.
    public OpenLdapDirectoryConfiguration withDomainControllerPort(final Integer directoryServerPort) {
        setDomainControllerPort(directoryServerPort);
        return this;
    }

    public OpenLdapDirectoryConfiguration withDomainControllerSecondaryHost(final String directoryServerSecondaryHost) {
        setDomainControllerSecondaryHost(directoryServerSecondaryHost);
        return this;
    }

    public OpenLdapDirectoryConfiguration withDomainControllerSecondaryPort(final Integer directoryServerSecondaryPort) {
        setDomainControllerSecondaryPort(directoryServerSecondaryPort);
        return this;
    }

    public OpenLdapDirectoryConfiguration withBaseDn(final String baseDn) {
        setBaseDn(baseDn);
        return this;
    }

    public OpenLdapDirectoryConfiguration withDirectorySearchAttribute(
            final String directorySearchAttribute) {
        setDirectorySearchAttribute(directorySearchAttribute);
        return this;
    }

    public OpenLdapDirectoryConfiguration withDirectorySearchUserAttribute(
            final String directorySearchUserAttribute) {
        setDirectorySearchUserAttribute(directorySearchUserAttribute);
        return this;
    }

    public OpenLdapDirectoryConfiguration withDirectorySearchGroupAttribute(
            final String directorySearchGroupAttribute) {
        setDirectorySearchGroupAttribute(directorySearchGroupAttribute);
        return this;
    }

    public OpenLdapDirectoryConfiguration withGroupsFilterQuery(
            final String groupsFilterQuery) {
        setGroupsFilterQuery(groupsFilterQuery);
        return this;
    }

    public OpenLdapDirectoryConfiguration withUsersFilterQuery(
            final String usersFilterQuery) {
        setUsersFilterQuery(usersFilterQuery);
        return this;
    }

    public OpenLdapDirectoryConfiguration withUserMembershipsFilterQuery(
            final String userMembershipsFilterQuery) {
        setUserMembershipsFilterQuery(userMembershipsFilterQuery);
        return this;
    }

    public OpenLdapDirectoryConfiguration withMembershipAttribute(
            final String membershipAttribute) {
        setMembershipAttribute(membershipAttribute);
        return this;
    }

    public OpenLdapDirectoryConfiguration withObjectUuidAttribute(
            final String objectUuidAttribute) {
        setObjectUuidAttribute(objectUuidAttribute);
        return this;
    }

    public OpenLdapDirectoryConfiguration withUniquelyIdentifiableAttributeForUser(
            final String uniquelyIdentifiableAttributeForUser) {
        setUniquelyIdentifiableAttributeForUser(uniquelyIdentifiableAttributeForUser);
        return this;
    }

    public OpenLdapDirectoryConfiguration withUniquelyIdentifiableAttributeForGroup(
            final String uniquelyIdentifiableAttributeForGroup) {
        setUniquelyIdentifiableAttributeForGroup(uniquelyIdentifiableAttributeForGroup);
        return this;
    }

    // Like the other chained methods, this one stores the value without validating it.
    public OpenLdapDirectoryConfiguration withBindUserFilterQuery(
            final String bindUserFilterQuery) {
        setBindUserFilterQuery(bindUserFilterQuery);
        return this;
    }

}
