/*
 * Looks up OpenLDAP groups by identifier, with or without their member lists, with a
 * modification-date condition, and page by page for nested groups of given group DNs. Each public
 * method builds an OpenLdapDynamicSearchObjectData with createOpenLdapDynSearchObjForDirConfig
 * (object category, search-by attribute, escaped identifiers) and
 * setCommonRequiredAttributesForGroups (mail plus the unique group attribute), then adds its own
 * attributes or conditions. Non-paged lookups go through
 * getLdapObjectsWithClonedConfigWithTargetBaseDn, which searches a clone of the configuration
 * rebased to the search DN. The paged lookup calls getPagedLdapObjects on the original
 * configuration. The configuration must be an OpenLdapDirectoryConfiguration, and for cloned
 * searches also an AbstractLdapConfiguration.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapDynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapGenericObjectRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.OpenLdapGroupResponseTransformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapDynamicGroupServiceImpl extends OpenLdapGenericObjectServiceImpl implements LdapDynamicGroupService {

    /**
     * Pairs the generic OpenLDAP request transformer with the group response transformer, matching
     * the LdapGroup lists the methods return.
     */
    public OpenLdapDynamicGroupServiceImpl() {
        super(new OpenLdapGenericObjectRequestTransformer(), new OpenLdapGroupResponseTransformer());
    }

    /**
     * Unlike the other lookups, this one fetches member lists. It requests the membership
     * attribute and distinguishedName on top of the common attributes, and paginates the
     * membership attribute.
     */
    @Override
    public List<LdapGroup> getGroupsForIdentifiers(@NonNull String searchDN,
                                                   @NonNull DirectoryConfiguration directoryConfiguration,
                                                   List<String> groupIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException {

        OpenLdapConfigurable openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) directoryConfiguration;
        String baseDNConfigured = ((OpenLdapDirectoryConfiguration) directoryConfiguration).getBaseDN();
        // A non-empty configured base DN overrides the caller's searchDN; e.g. a configured
        // "ou=groups,dc=example,dc=com" wins over a passed "dc=example,dc=com". A null or empty
        // configured value keeps the passed one.
        searchDN = StringUtils.isNotEmpty(baseDNConfigured) ? baseDNConfigured : searchDN;

        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = createOpenLdapDynSearchObjForDirConfig(groupIdentifiers, openLdapDirectoryConfiguration);

        // Filled before setCommonRequiredAttributesForGroups because that method copies the set
        // into a new list. Anything added to this set afterwards would never reach the search
        // data.
        Set<String> requiredAttributesForGroups = new HashSet<>();
        requiredAttributesForGroups.add(openLdapDirectoryConfiguration.getMembershipAttribute());
        requiredAttributesForGroups.add(LdapObject.DefaultFields.distinguishedName.name());
        setCommonRequiredAttributesForGroups(requiredAttributesForGroups, openLdapDirectoryConfiguration, dynamicSearchObjectData);

        // set the paginated attributes
        dynamicSearchObjectData.setPaginatedAttributes(Lists.newArrayList(openLdapDirectoryConfiguration.getMembershipAttribute()));

        // The cast requires the configuration to also be an AbstractLdapConfiguration. The search
        // covers searchDN's subtree on a rebased clone.
        return getLdapObjectsWithClonedConfigWithTargetBaseDn((AbstractLdapConfiguration) directoryConfiguration, searchDN, dynamicSearchObjectData);
    }
    private static AbstractLdapConfiguration cloneLdapConfiguration(@NotNull String searchDN, AbstractLdapConfiguration directoryConfiguration) {
        // need to clone the directory configuration so that we do not modify the base dn for the directory configuration passed
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) directoryConfiguration.clone();
        return clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
    }

    /**
     * Requests only mail and the unique group attribute, so no membership values are fetched.
     * searchDN is used as passed, with no override from the configured base DN.
     */
    @Override
    public List<LdapGroup> getGroupsWithoutMembersForIdentifiers(@NonNull final DirectoryConfiguration directoryConfiguration,
                                                                 @NonNull String searchDN,
                                                                 final List<String> groupIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = createOpenLdapDynSearchObjForDirConfigAndSetCommonRequiredAttr((OpenLdapDirectoryConfiguration) directoryConfiguration,groupIdentifiers);
        return getLdapObjectsWithClonedConfigWithTargetBaseDn((AbstractLdapConfiguration) directoryConfiguration, searchDN, dynamicSearchObjectData);
    }

    /**
     * Same search as getGroupsWithoutMembersForIdentifiers with memberOf appended to the required
     * list. The append mutates the ArrayList built by setCommonRequiredAttributesForGroups and is
     * not deduplicated, so a unique group attribute named memberOf would appear twice.
     */
    @Override
    public List<LdapGroup> getGroupsWithMemberOfWithoutMembersForIdentifiers(@NonNull final DirectoryConfiguration directoryConfiguration,
                                                                             @NonNull String searchDN,
                                                                             final List<String> groupIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = createOpenLdapDynSearchObjForDirConfigAndSetCommonRequiredAttr((OpenLdapDirectoryConfiguration) directoryConfiguration,groupIdentifiers);
        // specifically get the memberOf attribute
        dynamicSearchObjectData.getRequiredAttributes().add(LdapGroup.DefaultFields.memberOf.name());
        return getLdapObjectsWithClonedConfigWithTargetBaseDn((AbstractLdapConfiguration) directoryConfiguration, searchDN, dynamicSearchObjectData);
    }

    /**
     * Builds the search data for the given group identifiers and sets the common required group attributes.
     */
    protected OpenLdapDynamicSearchObjectData createOpenLdapDynSearchObjForDirConfigAndSetCommonRequiredAttr(@NonNull final OpenLdapDirectoryConfiguration directoryConfiguration, final List<String> groupIdentifiers) {
        OpenLdapConfigurable openLdapDirectoryConfiguration = (OpenLdapConfigurable) directoryConfiguration;
        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = createOpenLdapDynSearchObjForDirConfig(groupIdentifiers, openLdapDirectoryConfiguration);
        // A fresh empty set means the required attributes end up as exactly mail and the unique
        // group attribute, or one entry if both are the same name.
        Set<String> requiredAttributesForGroups = new HashSet<>();
        setCommonRequiredAttributesForGroups(requiredAttributesForGroups, openLdapDirectoryConfiguration, dynamicSearchObjectData);
        return dynamicSearchObjectData;
    }

    /**
     * Adds mail and the unique group attribute to the caller's set, then replaces the search
     * data's required attributes with a new ArrayList copy. The set must therefore hold every
     * other attribute before this call, while the resulting list can still be appended to
     * afterwards.
     */
    private static void setCommonRequiredAttributesForGroups(final Set<String> requiredAttributesForGroups, final OpenLdapConfigurable openLdapDirectoryConfiguration,
                                                             final OpenLdapDynamicSearchObjectData dynamicSearchObjectData) {
        requiredAttributesForGroups.add(LdapGroup.DefaultFields.mail.name());
        requiredAttributesForGroups.add(openLdapDirectoryConfiguration.getUniquelyIdentifiableAttributeForGroup());
        dynamicSearchObjectData.setRequiredAttributes(new ArrayList<>(requiredAttributesForGroups));
    }

    /**
     * Sets the group object filter as the single object category, the group search attribute as
     * the search-by name, and each identifier after escapedFilterDNSpecialChars. groupIdentifiers
     * must be non-null because stream() is called on it; an empty list gives an empty identifier
     * list.
     */
    @NotNull
    private OpenLdapDynamicSearchObjectData createOpenLdapDynSearchObjForDirConfig(final List<String> groupIdentifiers, final OpenLdapConfigurable openLdapDirectoryConfiguration) {
        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = new OpenLdapDynamicSearchObjectData();
        dynamicSearchObjectData.setObjectCategories(Lists.newArrayList(
                openLdapDirectoryConfiguration.getGroupObjectQueryFilter()));
        dynamicSearchObjectData.setSearchByAttributeNames(getSearchByAttributeNames(openLdapDirectoryConfiguration));
        dynamicSearchObjectData.setObjectIdentifiers(groupIdentifiers.
                stream().map(this::escapedFilterDNSpecialChars).collect(Collectors.toList()));
        return dynamicSearchObjectData;
    }

    @Override
    public List<LdapGroup> getGroupsWithoutMembersForIdentifiersAndModifyDate(@NonNull final DirectoryConfiguration directoryConfiguration,
                                                                              @NonNull String searchDN,
                                                                              final List<String> groupIdentifiers,
                                                                              @NonNull String modifyDate)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = createOpenLdapDynSearchObjForDirConfigAndSetCommonRequiredAttr((OpenLdapDirectoryConfiguration) directoryConfiguration,groupIdentifiers);
        // Together with the ">=" operation, this gives the search data a modifyTimestamp >=
        // modifyDate condition next to the identifier match, with modifyDate passed through in
        // whatever format the caller supplied.
        dynamicSearchObjectData.getAttributeNameToObjectIdentifier().put("modifyTimestamp", modifyDate);
        dynamicSearchObjectData.setOperation(">=");
        return getLdapObjectsWithClonedConfigWithTargetBaseDn((AbstractLdapConfiguration) directoryConfiguration, searchDN, dynamicSearchObjectData);
    }

    /**
     * Matches groupsDn against the membership attribute instead of the group search attribute, one
     * page at a time, under baseDn.
     */
    @Override
    public Pair<List<LdapGroup>, LdapContextControls> getPagedNestedGroupsForGroupsDn(
            @NonNull DirectoryConfiguration directoryConfiguration,
            String baseDn,
            List<String> groupsDn,
            LdapContextControls ldapContextControls)
            throws DirectoryConnectionException, QueryException, AuthenticationException {

        OpenLdapConfigurable openLdapDirectoryConfiguration = (OpenLdapDirectoryConfiguration) directoryConfiguration;

        OpenLdapDynamicSearchObjectData dynamicSearchObjectData = createOpenLdapDynSearchObjForDirConfigAndSetCommonRequiredAttr((OpenLdapDirectoryConfiguration) directoryConfiguration, groupsDn);

        // Falls back to memberOf when no membership attribute is configured; e.g. "member" is used
        // as is, while null or "" gives "memberOf".
        String searchAttribute = StringUtils.isNotEmpty(openLdapDirectoryConfiguration.getMembershipAttribute()) ?
                openLdapDirectoryConfiguration.getMembershipAttribute() :
                LdapUser.DefaultFields.memberOf.name();

        // Replaces the group search attribute set by createOpenLdapDynSearchObjForDirConfig; the
        // escaped groupsDn stay as the identifiers.
        dynamicSearchObjectData.setSearchByAttributeNames(Lists.newArrayList(searchAttribute));
        dynamicSearchObjectData.setPaginatedAttributes(Lists.newArrayList(searchAttribute));
        // Appended to the mutable list that already holds mail and the unique group attribute, so
        // the paged attribute's values are returned.
        dynamicSearchObjectData.getRequiredAttributes().add(searchAttribute);
        // Uses baseDn and the original configuration without cloning. Returns
        // getPagedLdapObjects's pair of groups and the page's LdapContextControls.
        return getPagedLdapObjects( baseDn,
                                    SearchControls.SUBTREE_SCOPE,
                                    directoryConfiguration,
                                    dynamicSearchObjectData,
                                    ldapContextControls);
    }

    /**
     * Searches the subtree under searchDN using a clone rebased to searchDN, so the base DN of the
     * caller's configuration is left untouched.
     */
    private List getLdapObjectsWithClonedConfigWithTargetBaseDn(final AbstractLdapConfiguration directoryConfiguration, @NotNull final String searchDN, final OpenLdapDynamicSearchObjectData dynamicSearchObjectData) throws DirectoryConnectionException, AuthenticationException, QueryException {
        AbstractLdapConfiguration clonedConfigWithTargetBaseDN = cloneLdapConfiguration(searchDN, directoryConfiguration);
        return getLdapObjects(searchDN,
                SearchControls.SUBTREE_SCOPE,
                clonedConfigWithTargetBaseDN,
                dynamicSearchObjectData);
    }

    /**
     * One attribute passes through a HashSet into a list, so the result always has exactly one
     * element.
     */
    private List<String> getSearchByAttributeNames(final OpenLdapConfigurable openLdapConfiguration) {
        Set<String> searchByAttributeNames = new HashSet<>();
        searchByAttributeNames.add(openLdapConfiguration.getGroupSearchAttribute());
        return searchByAttributeNames.stream().collect(Collectors.toList());
    }
}
