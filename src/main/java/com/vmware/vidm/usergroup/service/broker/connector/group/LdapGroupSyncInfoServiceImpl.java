/*
 * Reads and replaces the group-sync settings held in an LDAP directory's sync profile, returning
 * results as CompletableFuture chains. Both public methods first resolve the directory config for
 * the tenant and id. They then fetch the sync profile by that config's UUID, and fail the future
 * with a not-found exception when either Optional is empty. The update path overwrites the
 * profile's group fields from the request, stores most of them as JSON strings, and saves the
 * profile before transforming it back into an LdapGroupSyncInfo. The read path skips the write and
 * transforms the fetched profile directly.
 */
package com.vmware.vidm.usergroup.service.broker.connector.group;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupSyncInfo;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncProfileService;
import com.vmware.vidm.usergroup.transformers.LdapGroupTransformer;
import com.vmware.vidm.usergroup.util.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class LdapGroupSyncInfoServiceImpl implements LdapGroupSyncInfoService {

    private final LdapDirectorySyncProfileService ldapDirectorySyncProfileService;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final LdapGroupTransformer ldapGroupTransformer;

    public LdapGroupSyncInfoServiceImpl(final LdapDirectorySyncProfileService ldapDirectorySyncProfileService,
                                        final LdapDirectoryConfigService ldapDirectoryConfigService,
                                        final LdapGroupTransformer ldapGroupTransformer) {
        this.ldapDirectorySyncProfileService = ldapDirectorySyncProfileService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.ldapGroupTransformer = ldapGroupTransformer;
    }

    /**
     * Each stage runs only when the previous one completed normally, so an exception thrown from
     * either orElseThrow completes the returned future exceptionally and no update is saved. Both
     * not-found messages carry the requested directory config id, including when it is the profile
     * that is missing.
     */
    @Override
    public CompletableFuture<LdapGroupSyncInfo> updateLdapGroupSyncInfo(LdapGroupSyncInfo ldapGroupSyncInfo) {
        UUID directoryConfigurationId = ldapGroupSyncInfo.getDirectoryConfigId();
        String tenantId = ldapGroupSyncInfo.getTenantId();

        log.info("Start processing update ldap groups operation with directoryConfigurationId {} and tenantId {}",
                directoryConfigurationId, tenantId);

        return ldapDirectoryConfigService.get(ldapGroupSyncInfo.getTenantId(), directoryConfigurationId)
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional
                        .orElseThrow(() ->
                                LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigurationId))))
                .thenCompose(fetchedDirectoryConfig ->
                        ldapDirectorySyncProfileService.getByDirectoryUuid(tenantId, fetchedDirectoryConfig.getUuid()))
                .thenApply(fetchedLdapDirectorySyncProfileOptional -> fetchedLdapDirectorySyncProfileOptional
                        .orElseThrow(() ->
                                LdapDirectorySyncProfileNotFoundException.withId(String.valueOf(directoryConfigurationId))))
                .thenCompose(fetchedLdapDirectorySyncProfile -> updateDirectorySyncProfileWithGroupInfo(
                        fetchedLdapDirectorySyncProfile, ldapGroupSyncInfo))
                .thenApply(ldapGroupTransformer::transformToLdapGroupSyncInfo);
    }

    /**
     * Follows the same lookup chain as the update but performs no write, so the result mirrors
     * what is currently stored in the profile.
     */
    @Override
    public CompletableFuture<LdapGroupSyncInfo> getLdapGroupSyncInfo(UUID directoryConfigId, String tenantId) {
        log.info("Fetching groups with directoryConfigurationId {} and tenantId {}", directoryConfigId, tenantId);

        return ldapDirectoryConfigService.get(tenantId, directoryConfigId)
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional
                        .orElseThrow(() ->
                                LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))))
                .thenCompose(fetchedDirectoryConfig ->
                        ldapDirectorySyncProfileService.getByDirectoryUuid(tenantId, fetchedDirectoryConfig.getUuid()))
                .thenApply(fetchedLdapDirectorySyncProfileOptional -> fetchedLdapDirectorySyncProfileOptional
                        .orElseThrow(() ->
                                LdapDirectorySyncProfileNotFoundException.withId(String.valueOf(directoryConfigId))))
                .thenApply(ldapGroupTransformer::transformToLdapGroupSyncInfo);

    }

    /**
     * Mutates the given profile in place and then persists it. A null or empty group map clears
     * the selection, setting groupDns and mappedGroups to empty strings and
     * allGroupsSelectedGroupDns to null. The nested-groups flag is applied in both cases.
     */
    private CompletableFuture<LdapDirectorySyncProfile> updateDirectorySyncProfileWithGroupInfo(
            final LdapDirectorySyncProfile ldapDirectorySyncProfile,
            final LdapGroupSyncInfo ldapGroupSyncInfo) {

        Map<String, LdapIdentityGroup> identityGroupInfo = ldapGroupSyncInfo.getIdentityGroupInfo();

        if (CollectionUtils.isEmpty(identityGroupInfo)) {
            updateLdapDirectorySyncProfile(ldapDirectorySyncProfile,
                    ldapGroupSyncInfo.isIncludeNestedGroupsAndMembers(),
                    "", "", null);
        } else {
            // Example: a map {"ou=A": selected, "ou=B": not selected} gives baseGroupDNs
            // ["ou=A","ou=B"] and groupDNs ["ou=A"]. The list order follows the map's iteration
            // order.
            List<String> baseGroupDNs = getGroupBaseDNs(identityGroupInfo);
            List<String> groupDNs = getGroupDnsWhereAllGroupsSelectedForSync(identityGroupInfo);

            updateLdapDirectorySyncProfile(ldapDirectorySyncProfile, ldapGroupSyncInfo.isIncludeNestedGroupsAndMembers(),
                    JsonParser.writeObjectAsJsonString(baseGroupDNs),
                    JsonParser.writeObjectAsJsonString(identityGroupInfo),
                    JsonParser.writeObjectAsJsonString(groupDNs));
        }
        // Reached by both branches, so clearing the groups is persisted the same way as setting
        // them.
        return ldapDirectorySyncProfileService.update(ldapDirectorySyncProfile);
    }

    /**
     * Argument order matters because three of the four values are Strings: base DNs, then the
     * whole mapped-group map, then the DNs whose groups are all selected.
     */
    private void updateLdapDirectorySyncProfile(final LdapDirectorySyncProfile ldapDirectorySyncProfile,
                                                final boolean isIncludeNestedGroupsAndMembers,
                                                final String groupDns,
                                                final String mappedGroups,
                                                final String allGroupsSelectedGroupDns) {

        ldapDirectorySyncProfile.setIncludeNestedGroupsAndMembers(isIncludeNestedGroupsAndMembers);
        ldapDirectorySyncProfile.setGroupDns(groupDns);
        ldapDirectorySyncProfile.setMappedGroups(mappedGroups);
        ldapDirectorySyncProfile.setAllGroupsSelectedGroupDns(allGroupsSelectedGroupDns);
    }

    /**
     * Takes every key of the map, whatever its selection state.
     */
    private List<String> getGroupBaseDNs(final Map<String, LdapIdentityGroup> identityGroupInfo) {
        return new ArrayList<>(identityGroupInfo.keySet());
    }

    /**
     * Keeps only the DNs whose group reports isSelected.
     */
    private List<String> getGroupDnsWhereAllGroupsSelectedForSync(final Map<String, LdapIdentityGroup> identityGroupInfo) {
        List<String> groupDnsWithSelectAllGroups = new ArrayList<>();
        for (Map.Entry<String, LdapIdentityGroup> groupEntry : identityGroupInfo.entrySet()) {
            LdapIdentityGroup identityGroup = groupEntry.getValue();

            if (identityGroup.isSelected()) {
                groupDnsWithSelectAllGroups.add(groupEntry.getKey());
            }
        }
        return groupDnsWithSelectAllGroups;
    }

}
