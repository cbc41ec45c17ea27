package com.vmware.vidm.dirsynclib.datastore.configuration;

/**
 * Interface for an Open Ldap configuration.
 */
public interface OpenLdapConfigurable extends DirectoryConfiguration {
    /**
     * The filter to be used to get only groups from the server.
     *
     * @return The filter
     */
    String getGroupObjectQueryFilter();

    /**
     * The query filter used in retrieving bind user object.
     *
     * @return The query filter
     */
    String getBindUserObjectQueryFilter();

    /**
     * The filter to be used to get only users from the server.
     *
     * @return The filter
     */
    String getUserObjectQueryFilter();

    /**
     * The name of the membership attribute on the group.
     *
     * @return The name of the attribute
     */
    String getMembershipAttribute();

    /**
     * The name of the attribute to be used as an uuid.
     *
     * @return The name of the attribute
     */
    String getObjectUuidAttribute();

    /**
     * The name of the attribute to be used as the distinguished name.
     *
     * @return The name of the attribute
     */
    String getDistinguishedNameAttribute();

    /**
     * The name of the attribute to be used as the canonical or common name.
     *
     * @return The name of the attribute
     */
    String getCanonicalNameAttribute();

    /**
     * The name of the attribute to be used as an external id.
     *
     * @return The name of the attribute
     */
    String getExternalIdAttributeName();

    /**
     * The name of the attribute used to uniquely identify group.
     *
     * @return The name of the attribute
     */
    String getUniquelyIdentifiableAttributeForGroup();

    /**
     * The name of the attribute used to uniquely identify user.
     *
     * @return The name of the attribute
     */
    String getUniquelyIdentifiableAttributeForUser();

    /**
     * The custom filter used to get users with include and/or exclude criteria set.
     *
     * @return The filter
     */
    String getCustomUserMembershipFilter();

    /**
     * The name of the attribute to search groups by.
     *
     * @return The name of the attribute
     */
    String getGroupSearchAttribute();

    /**
     * Controls whether the LDAP server entries have POSIX attributes.
     *
     * @return boolean value indicating if the option is enabled or not.
     */
    boolean isAdvancedPosixOptionEnabled();
}
