/*
 * Turns a tenant's directory sync profile into the query configuration for a directory sync run.
 * It loads the profile and the directory's user attribute mappings through the config fetcher,
 * converts the mappings, and builds a user query config and a group query config from the
 * profile's identity collection. It then wraps them with the selected domains and the profile's
 * safeguards. The org flag named by DEFERRED_GROUP_SYNC_FEATURE_DISABLED_FLAG is read twice, once
 * before the group config is built and once after. Building the group config also writes mapped
 * group data back into the identity collection. Subclasses change the result by overriding
 * fetchGroupQueryConfig and getUserQueryConfig.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess;

import com.vmware.horizon.connector.model.Safeguards;
import com.vmware.horizon.connector.model.UserFilter;
import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.exception.OperationException;
import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMapping;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMappingList;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.config.GroupQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.config.UserQueryConfig;
import com.vmware.vidm.dirsynclib.model.syncprofile.DirectorySyncProfileDto;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.data.DirectorySyncConfigurationDataFactory;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncConfigFetcher;
import com.vmware.vidm.dirsynclib.utils.SyncUtil;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSyncConfigPreProcessor implements SyncConfigPreProcessor {

    /**
     * Org config parameter key read through Boolean.parseBoolean, so only a case-insensitive
     * "true" turns the behaviour on; a missing (null) value or any other text counts as false.
     */
    public static final String DEFERRED_GROUP_SYNC_FEATURE_DISABLED_FLAG = "orgEnableGroupMembershipComputationDuringSync";

    @Autowired
    protected DirectorySyncConfigFetcher directorySyncConfigFetcher;

    @Autowired
    protected DirectorySyncConfigPreProcessingHelper directorySyncConfigPreProcessingHelper;

    @Autowired
    protected DirectorySyncConfigurationDataFactory directorySyncConfigurationDataFactory;

    @Override
    public DirectorySyncQueryConfig preprocessDirectorySyncConfig(@Nonnull final String tenantId,
                                                                  @Nonnull final DirectoryConfiguration directoryConfiguration,
                                                                  @Nonnull final List<String> selectedDomains,
                                                                  @Nullable final List<String> selectedGroupDNs)
            throws OperationException, DirectoryConnectionException, QueryException, AuthenticationException {

        // The same directory id keys both fetcher calls, so the profile and the attribute mappings
        // describe one directory.
        UUID directoryId = directoryConfiguration.getDirectoryConfiguration().getDirectoryConfigId();
        //Directory sync profile (domain->user attributes)
        final DirectorySyncProfileDto directorySyncProfile = directorySyncConfigFetcher.getDirectorySyncProfile(tenantId, directoryId);
        LdapUserAttributeMappingList directoryUserAttributeMappings = directorySyncConfigFetcher.getUserAttributeMappings(tenantId, directoryId);
        // The directory's user search attribute is passed in so that mappings whose source is the
        // CUSTOM marker can be resolved to a real attribute name.
        List<AttributeMapping> userAttributeMappings = createUserAttributeMappings(tenantId,
                directoryId,
                directoryConfiguration.getDirectoryConfiguration().getUserSearchAttribute(),
                directoryUserAttributeMappings);

        // Remove entitled groups config if deferred group sync feature flag is disabled
        removeEntitledGroupsIfDefferedSyncNotEnabled(tenantId, directorySyncProfile.getIdentityInfo());

        // Prepare user Query config
        UserQueryConfig userQueryConfig = getUserQueryConfig(directorySyncProfile, userAttributeMappings);

        // Prepare group Query config
        GroupQueryConfig groupQueryConfig = fetchGroupQueryConfig(directoryConfiguration.getDirectoryConfiguration(), directorySyncProfile.getIdentityInfo(),
                userAttributeMappings, selectedGroupDNs);

        // Fetch members of all fetched groups when the flag is set
        updateDeferredGroupSyncParam(tenantId, groupQueryConfig);

        // Selected domains and safeguards are passed through unchanged; only the user and group
        // configs are derived here.
        return getDirectorySyncQueryConfig(selectedDomains, userQueryConfig, groupQueryConfig, directorySyncProfile.getSafeguards());
    }

    @Override
    public GroupQueryConfig fetchGroupQueryConfig(@Nonnull final AbstractDirectoryConfiguration directoryConfiguration,
                                                  @Nonnull final IdentityCollection identityCollection,
                                                  @Nonnull final List<AttributeMapping> userAttributeMappings,
                                                  @Nullable List<String> selectedGroupDNs)
            throws DirectoryConnectionException, QueryException, AuthenticationException {

        // Case-insensitive TreeSets make DNs that differ only in letter case count as one entry,
        // so "CN=Sales,DC=corp" and "cn=sales,dc=corp" are stored once and removeAll matches them.
        List<String> groupNameOnlyMappedGroupDNs = identityCollection.getGroupNameOnlyGroupDNs();
        Set<String> groupNameOnlyMappedGroupDNsSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        groupNameOnlyMappedGroupDNsSet.addAll(groupNameOnlyMappedGroupDNs);
        Set<String> allGroupsSelectedGroupDnsSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        allGroupsSelectedGroupDnsSet.addAll(identityCollection.getAllGroupsSelectedGroupDns());

        // Replaces the mapped group data of each selected base-DN entry in the caller's identity
        // collection. It runs before getMappedGroupsFromAD, which receives that same collection.
        updateIdentityGroupInfoForSelectedAllBaseDNs(directoryConfiguration, identityCollection);

        // if base dn is selected with groups tag and all tag, remove it from groupNameOnlyGroupDNs list.
        groupNameOnlyMappedGroupDNsSet.removeAll(allGroupsSelectedGroupDnsSet);

        //add EG groups to GroupNameOnlyGroupDNs if deferred group sync flag is disabled
        Set<String> membersOnlyGroupDns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Entitled-group DNs go into both the members-only set and the groups-only set. If
        // removeEntitledGroupsIfDefferedSyncNotEnabled already emptied them, both sets get nothing
        // from this step.
        membersOnlyGroupDns.addAll(identityCollection.getEntitledGroupsGroupDNs());
        groupNameOnlyMappedGroupDNsSet.addAll(membersOnlyGroupDns);

        // Prepare group mapping if group is mapped for activation.
        Map<String, String> mappedGroupsDnToGroupName = directorySyncConfigurationDataFactory
                .getDirectoryConfigMapper(directoryConfiguration)
                .getMappedGroupsFromAD(directoryConfiguration, identityCollection);

        // Only the DN keys of the mapped-group map join the groups-only set; the names travel
        // separately through setDistinguishedNameToMappedGroupName.
        groupNameOnlyMappedGroupDNsSet.addAll(mappedGroupsDnToGroupName.keySet());

        // Prepare group Query config
        GroupQueryConfig groupQueryConfig = new GroupQueryConfig();
        // The groups-only set at this point holds the group-name-only DNs, minus those also
        // selected as "all groups", plus entitled-group DNs, plus mapped-group DNs.
        groupQueryConfig.setGroupIdentifiersToFetchGroupsOnly(groupNameOnlyMappedGroupDNsSet);

        // members only group are EG groups in case deferred group sync is disabled
        groupQueryConfig.setGroupIdentifiersToFetchMembersOnly(membersOnlyGroupDns);

        groupQueryConfig.setDistinguishedNameToMappedGroupName(mappedGroupsDnToGroupName);
        groupQueryConfig.setFetchNestedGroupMembers(identityCollection.isIncludeNestedGroupsAndMembers());
        // The domain source attribute comes from the user mappings and is null when no mapping
        // targets the domain attribute; the helper receives it either way.
        groupQueryConfig.getGroupAttributeMappings().addAll(
                directorySyncConfigPreProcessingHelper.getGroupAttributeMappings(directoryConfiguration, getDomainMapping(userAttributeMappings)));
        groupQueryConfig.setIdentityGroupInfo(identityCollection.getIdentityGroupInfo());
        return groupQueryConfig;
    }

    /**
     * When the flag parses as true, every group fetched for its name also has its members fetched,
     * because the members-only identifiers are set to the groups-only identifiers.
     */
    protected void updateDeferredGroupSyncParam(String tenantId, GroupQueryConfig groupQueryConfig) {
        String notDeferredGroupSync = directorySyncConfigFetcher.getOrgConfigParam(tenantId, DEFERRED_GROUP_SYNC_FEATURE_DISABLED_FLAG);
        boolean notDeferredGroupFlag = Boolean.parseBoolean(notDeferredGroupSync);
        if (notDeferredGroupFlag) {
            groupQueryConfig.setGroupIdentifiersToFetchMembersOnly(groupQueryConfig.getGroupIdentifiersToFetchGroupsOnly());
        }
    }

    /**
     * When the flag parses as true, the profile's identity collection loses its entitled-group
     * DNs. The group config built next therefore gets no entitled groups in either identifier set.
     */
    protected void removeEntitledGroupsIfDefferedSyncNotEnabled(String tenantId, IdentityCollection identityCollection) {
        String notDeferredGroupSync = directorySyncConfigFetcher.getOrgConfigParam(tenantId, DEFERRED_GROUP_SYNC_FEATURE_DISABLED_FLAG);
        if (Boolean.parseBoolean(notDeferredGroupSync)) {
            identityCollection.setEntitledGroupsGroupDNs(Collections.emptyList());
        }
    }

    /**
     * Converts each directory mapping into a source-to-target AttributeMapping and keeps its
     * required flag. For example, directoryName "CUSTOM" with scimAttributeName "userName" and
     * search attribute "sAMAccountName" yields sAMAccountName -> userName. A mapping whose source
     * is null or empty after that substitution is dropped.
     */
    @Override
    public List<AttributeMapping> createUserAttributeMappings(
            @Nonnull final String tenantId,
            @Nonnull final UUID directoryId,
            @Nonnull final String directoryUserSearchAttribute,
            LdapUserAttributeMappingList directoryUserAttributeMappings) {
        final List<AttributeMapping> result = new ArrayList<>();
        // Convert list LdapUserAttributeMapping into list AttributeMapping
        for (LdapUserAttributeMapping mapping : directoryUserAttributeMappings.getItems()) {
            String targetAttribute = mapping.getScimAttributeName();
            String sourceAttribute = mapping.getDirectoryName();

            // The comparison ignores case, so "custom" and "Custom" are also replaced by the
            // directory's user search attribute.
            if (DirectorySearchAttribute.CUSTOM.name().equalsIgnoreCase(sourceAttribute)) {
                // UID attribute mapped to a custom value, get the custom value from the directory configuration
                sourceAttribute = directoryUserSearchAttribute;
            }

            // Skip mappings without a source attribute
            if (!StringUtils.isEmpty(sourceAttribute)) {
                final AttributeMapping attributeMapping = new AttributeMapping(sourceAttribute, targetAttribute);

                attributeMapping.setRequired(mapping.isRequired());
                result.add(attributeMapping);
            }
        }
        return result;
    }

    protected DirectorySyncQueryConfig getDirectorySyncQueryConfig(List<String> selectedDomains, UserQueryConfig userQueryConfig, GroupQueryConfig groupQueryConfig,
                                                                   Safeguards safeguards) {
        DirectorySyncQueryConfig config = new DirectorySyncQueryConfig();
        config.setUserQueryConfig(userQueryConfig);
        config.setGroupQueryConfig(groupQueryConfig);
        config.setSelectedDomainNames(selectedDomains);
        config.setSafeguards(safeguards);
        return config;
    }

    /**
     * Assembles the user query config. The container identifiers are the DNs of every user in the
     * profile's identity user info, the exclude filters come from the profile's user filters, and
     * the identity user info itself is attached.
     */
    protected UserQueryConfig getUserQueryConfig(DirectorySyncProfileDto directorySyncProfile, List<AttributeMapping> attributeMappings) throws OperationException {

        UserQueryConfig userQueryConfig = new UserQueryConfig();
        userQueryConfig.getUserContainerIdentifiers().addAll(getUserDNs(directorySyncProfile.getIdentityInfo()));
        userQueryConfig.getExcludeUserFilters().addAll(createUserObjectFilters(directorySyncProfile.getUserFilters()));
        userQueryConfig.getUserAttributeMappings().addAll(attributeMappings);
        userQueryConfig.setIdentityUserInfo(directorySyncProfile.getIdentityInfo().getIdentityUserInfo());
        return userQueryConfig;
    }

    /**
     * Each profile filter becomes one config filter: the operation and value are turned into a
     * regex by SyncUtil and tested against the filter's attribute. An empty filter list gives an
     * empty collection.
     */
    protected Collection<com.vmware.vidm.dirsynclib.model.directorysync.config.UserFilter> createUserObjectFilters(List<UserFilter> filters) throws OperationException {
        Collection<com.vmware.vidm.dirsynclib.model.directorysync.config.UserFilter> result = new ArrayList<>();

        for (UserFilter filter : filters) {
            com.vmware.vidm.dirsynclib.model.directorysync.config.UserFilter userFilter = new com.vmware.vidm.dirsynclib.model.directorysync.config.UserFilter();
            String pattern = SyncUtil.getRegexPattern(filter.getOperation(), filter.getValue());
            userFilter.setMatchPattern(pattern);
            userFilter.setTestAttribute(filter.getAttribute());
            result.add(userFilter);
        }

        return result;
    }

    /**
     * Extract the user DNs from the identity info of the DirectorySyncProfile.
     *
     * @param identityInfo The identity info holding the users.
     * @return List of user distinguished names that can be used for query
     */
    private List<String> getUserDNs(@Nonnull final IdentityCollection identityInfo) {
        // Flattens the users of every identity user info entry into one list of DNs. Duplicates
        // are not removed, and the order follows the map's iteration order.
        return identityInfo.getIdentityUserInfo().values().stream()
                .flatMap(identityUserInfo -> identityUserInfo.getUsers().stream())
                .map(LdapUserData::getUserDn).
                        collect(Collectors.toList());
    }


    /**
     * Returns the source attribute of the first mapping whose target equals the domain
     * group-attribute name exactly (case-sensitive), or null when none matches.
     */
    private String getDomainMapping(List<AttributeMapping> attributeMappings) {
        String domainSourceAttributeName = null;
        for (AttributeMapping attributeMapping : attributeMappings) {
            if (attributeMapping.getTargetAttribute().equals(Const.GroupAttributeNames.domain.name())) {
                domainSourceAttributeName = attributeMapping.getSourceAttribute();
                break;
            }
        }
        return domainSourceAttributeName;
    }

    private void updateIdentityGroupInfoForSelectedAllBaseDNs(
            final AbstractDirectoryConfiguration directoryConfiguration,
            IdentityCollection identityCollection)
            throws DirectoryConnectionException, QueryException, AuthenticationException {

        List<LdapMappedGroupData> ldapMappedGroupData;
        for (Map.Entry<String, LdapIdentityGroup> baseDnToIdentityGroupInfoMapEntry : identityCollection.getIdentityGroupInfo().entrySet()) {
            String baseDn = baseDnToIdentityGroupInfoMapEntry.getKey();
            LdapIdentityGroup ldapIdentityGroup = baseDnToIdentityGroupInfoMapEntry.getValue();

            // Only selected entries are refreshed. Each one triggers its own lookup through the
            // directory-specific mapper with a one-element base-DN list; unselected entries keep
            // whatever mapped group data they already had.
            if (ldapIdentityGroup.isSelected()) {
                ldapMappedGroupData = directorySyncConfigurationDataFactory.getDirectoryConfigMapper(directoryConfiguration)
                        .getMappedGroupsDataListFromLdap(directoryConfiguration, Collections.singletonList(baseDn));
                ldapIdentityGroup.setMappedGroupData(ldapMappedGroupData);
            }
        }
    }
}
