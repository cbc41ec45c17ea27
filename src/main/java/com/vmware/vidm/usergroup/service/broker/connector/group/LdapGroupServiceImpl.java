/*
 * Answers an LDAP group search by loading the tenant's directory configuration, then querying each
 * requested search DN for matching groups, and returns the groups keyed by DN. getGroups checks
 * the query synchronously, resolves the configuration asynchronously and hands it to mapDnToGroup,
 * which calls getGroupsByDn for every distinct DN. Each DN lookup builds a GroupSyncConfiguration
 * and asks GroupFetchService for groups. It then rejects limit-exceeded or invalid statuses,
 * transforms the result, flags non-compliant OpenLDAP groups and sorts them by distinguished name.
 * The per-DN lookups block on join inside the outer future's stage, so the outer future completes
 * only after every DN is done.
 */
package com.vmware.vidm.usergroup.service.broker.connector.group;

import com.vmware.vidm.dirsynclib.GroupFetchService;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.syncprofile.GroupSyncConfiguration;
import com.vmware.vidm.dirsynclib.model.syncprofile.GroupsFetchResult;
import com.vmware.vidm.dirsynclib.model.syncprofile.GroupsSyncConfigFetchStatus;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.ValidationResult;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupQuery;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupsResult;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.group.LdapGroupRequiredRequestParamException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.group.LdapGroupSearchException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.group.LdapGroupThresholdLimitException;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.transformers.LdapGroupTransformer;
import com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Registered under this explicit bean name, so by-name injection must use it rather than the
 * default name derived from the class.
 */
@Service("ADLdapGroupServiceImpl")
public class LdapGroupServiceImpl implements LdapGroupService {

    private static final Logger log = LoggerFactory.getLogger(LdapGroupServiceImpl.class);

    /**
     * Upper bound on the requested threshold, held as a String because it also goes into the
     * exception message; validateRequestData parses it on each call, so a threshold of 1000 passes
     * and 1001 is rejected.
     */
    public static final String THRESHOLD_GROUP_QUERY_LIMIT = "1000";

    private final GroupFetchService groupFetchService;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final LdapGroupTransformer ldapGroupTransformer;

    /**
     * Spring uses this sole constructor for injection without needing an annotation.
     */
    public LdapGroupServiceImpl(final GroupFetchService groupFetchService,
                                final LdapDirectoryConfigService ldapDirectoryConfigService,
                                final LdapGroupTransformer ldapGroupTransformer) {
        this.groupFetchService = groupFetchService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.ldapGroupTransformer = ldapGroupTransformer;
    }

    @Override
    public CompletableFuture<LdapGroupsResult> getGroups(LdapGroupQuery ldapGroupQuery) {
        // Runs before any future exists, so an invalid query is thrown straight out of getGroups
        // instead of coming back as a failed future.
        validateRequestData(ldapGroupQuery);
        UUID dirConfigId = ldapGroupQuery.getDirConfigId();
        log.info("Fetching directory configuration by dirConfigId {} ", dirConfigId);
        // A missing configuration becomes LdapDirectoryConfigNotFoundException inside the stage,
        // so the returned future fails with it and mapDnToGroup never runs.
        return ldapDirectoryConfigService.get(ldapGroupQuery.getTenantId(), dirConfigId)
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional
                        .orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(dirConfigId))))
                .thenApply(ldapDirectoryConfig -> mapDnToGroup(ldapGroupQuery, ldapDirectoryConfig));
    }

    /**
     * Turns every distinct search DN into its fetched group data and wraps the resulting map in
     * LdapGroupsResult.
     */
    private LdapGroupsResult mapDnToGroup(LdapGroupQuery ldapGroupQuery, LdapDirectoryConfig ldapDirectoryConfig) {
        // Duplicate search DNs are fetched only once. Each DN is fetched in turn
        // because getGroupsByDn blocks, and one failing DN fails the whole result.
        Map<String, LdapIdentityGroup> mapDnToLdapGroup = ldapGroupQuery.getSearchDns().stream().distinct().collect(
                Collectors.toMap(Function.identity(),
                        searchDn -> getGroupsByDn(searchDn, ldapGroupQuery, ldapDirectoryConfig)));
        // Collectors.toMap gives no ordering guarantee, so the entries need not follow the order
        // of the requested DNs.
        return new LdapGroupsResult(mapDnToLdapGroup);
    }

    /**
     * Fetches and post-processes the groups under one search DN, then blocks until done. join
     * rethrows any failure from fetching or validation as a CompletionException, which then fails
     * the outer future of getGroups.
     */
    private LdapIdentityGroup getGroupsByDn(final String searchDn, final LdapGroupQuery ldapGroupQuery,
                                            final LdapDirectoryConfig ldapDirectoryConfig) {

        // A fresh configuration is built per DN with the same group name and directory settings,
        // because the DN is part of it.
        GroupSyncConfiguration groupSyncConfiguration = buildGroupSyncConfiguration(ldapGroupQuery.getGroupName(), searchDn, ldapDirectoryConfig);
        log.info("Find group from Ldap by searchDn {} ", searchDn);

        // The threshold limits the fetch itself and is reused to build the limit-exceeded error.
        return groupFetchService.getGroups(groupSyncConfiguration, ldapGroupQuery.getThresholdLimit())
                .thenApply(groupsFetchResult -> this.validateGroupsFetchResult(groupsFetchResult,
                        searchDn, ldapGroupQuery.getThresholdLimit()))
                .thenApply(result -> this.checkCompliantGroups(result,
                        groupSyncConfiguration.getAbstractDirectoryConfiguration()))
                .thenApply(mappedLdapGroupData -> {
                    // The size counted here is taken after the compliance checks, which flag
                    // entries but never remove them, so duplicates are included.
                    LdapIdentityGroup identityGroup = new LdapIdentityGroup(
                            mappedLdapGroupData, false, 0, mappedLdapGroupData.size());
                    // Sorting comes last, so which copy of a duplicate stays unflagged depends on
                    // fetch order, not DN order.
                    identityGroup.getMappedGroupData().sort(LdapMappedGroupData.Comparators.DISTINGUISHED_NAME);
                    return identityGroup;
                }).join();

    }

    /**
     * Flags groups in place and returns the same list; only OpenLDAP configurations are checked,
     * and other directory types pass through untouched. For GUIDs A, B, A the third entry is
     * marked duplicate and non-compliant, while the first A is left as is.
     */
    private List<LdapMappedGroupData> checkCompliantGroups(List<LdapMappedGroupData> result,
                                                           AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        if(!(abstractDirectoryConfiguration instanceof OpenLdapDirectoryConfiguration)) {
            // directory is not OpenLDAP, return unchanged
            return result;
        }
        // An empty list has nothing to flag, so it is returned before the configuration cast
        // below.
        if (result.isEmpty()) {
            return result;
        }
        Set<String> uniqueObjects = new HashSet<>();
        for (LdapMappedGroupData ldapMappedGroupData : result) {
            // HashSet.add returns false on a repeated GUID, including a repeated null, so only the
            // second and later sightings are flagged.
            if (!uniqueObjects.add(ldapMappedGroupData.getMappedGroup().getObjectGuid())) {
                // Either branch marks the entry non-compliant; the else branch keeps whatever
                // invalid attributes an existing result already recorded.
                if(ldapMappedGroupData.getMappedGroup().getValidationResult() == null) {
                    ValidationResult results = new ValidationResult(new ArrayList<>(), true);
                    ldapMappedGroupData.getMappedGroup().setValidationResult(results);
                    ldapMappedGroupData.getMappedGroup().setCompliant(false);
                } else {
                    ldapMappedGroupData.getMappedGroup().getValidationResult().setDuplicate(true);
                    ldapMappedGroupData.getMappedGroup().setCompliant(false);
                }
            }
        }

        // check if the group name is missing
        String searchAttribute = ((OpenLdapDirectoryConfiguration) abstractDirectoryConfiguration).getDirectorySearchGroupAttribute();
        // This pass runs after the duplicate pass, so a duplicate with a blank name ends up with
        // the search attribute as its only invalid attribute. hasText treats null, empty and
        // whitespace-only names alike.
        result.forEach(ldapMappedGroupData -> {
            if (!StringUtils.hasText(ldapMappedGroupData.getMappedGroup().getGroupName())) {
                ldapMappedGroupData.getMappedGroup().setCompliant(false);
                if (ldapMappedGroupData.getMappedGroup().getValidationResult() == null) {
                    // not a duplicate, only the invalid attribute
                    ValidationResult results = new ValidationResult(Collections.singletonList(searchAttribute), false);
                    ldapMappedGroupData.getMappedGroup().setValidationResult(results);
                } else {
                    // validation result already present, only need set invalid attributes
                    ldapMappedGroupData.getMappedGroup().getValidationResult().setInvalidAttributes(Collections.singletonList(searchAttribute));
                }
            }
        });

        return result;
    }

    /**
     * The order of the checks decides which error a caller sees: an oversized threshold is
     * reported even when the search DNs are also missing.
     */
    private void validateRequestData(LdapGroupQuery ldapGroupQuery) {
        // requested threshold must not exceed the maximum allowed group query limit
        if (Integer.parseInt(THRESHOLD_GROUP_QUERY_LIMIT) < ldapGroupQuery.getThresholdLimit()) {
            throw LdapGroupThresholdLimitException.withThresholdLimit(THRESHOLD_GROUP_QUERY_LIMIT);
        }

        // CollectionUtils.isEmpty is true for both a null and an empty list.
        if (CollectionUtils.isEmpty(ldapGroupQuery.getSearchDns())) {
            throw LdapGroupRequiredRequestParamException.getMessageWhenSearchDnMissing();
        }
    }

    /**
     * Turns a fetch status into either an exception or mapped group data. Only LIMIT_EXCEEDED and
     * INVALID are rejected; every other status goes on to the transformer.
     */
    private List<LdapMappedGroupData> validateGroupsFetchResult(final GroupsFetchResult groupsFetchResult, final String searchDn,
                                                                Integer thresholdLimit) {
        GroupsSyncConfigFetchStatus status = groupsFetchResult.getStatus();
        if (GroupsSyncConfigFetchStatus.LIMIT_EXCEEDED.equals(status)) {
            log.warn("The number of found groups is {} which exceeds the provided threshold {}. searchDn {}, status {}",
                    groupsFetchResult.getMessageKey(), thresholdLimit, searchDn, status);
            // The message key is passed as the found-groups value, matching how the warning above
            // reports it.
            throw LdapGroupThresholdLimitException.withThresholdLimitAndFoundGroups(groupsFetchResult.getMessageKey(), String.valueOf(thresholdLimit));
        } else if (GroupsSyncConfigFetchStatus.INVALID.equals(status)) {
            log.error("LDAP query to fetch groups failed. searchDn {}, status {}", searchDn, status);
            throw LdapGroupSearchException.withKeyMessage(groupsFetchResult.getMessageKey());
        }
        return ldapGroupTransformer.buildMappedLdapGroupData(groupsFetchResult, searchDn);
    }

    /**
     * Builds the per-DN fetch configuration; the converter picks the directory configuration
     * subtype, which decides whether checkCompliantGroups applies its OpenLDAP checks.
     */
    private GroupSyncConfiguration buildGroupSyncConfiguration(final String groupName, final String searchDn, final LdapDirectoryConfig ldapDirectoryConfig) {
        GroupSyncConfiguration groupSyncConfiguration = new GroupSyncConfiguration()
                .withGroupName(groupName)
                .withGroupDn(searchDn);

        DirectoryConfiguration directoryConfiguration = LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType(ldapDirectoryConfig);
        groupSyncConfiguration.withAbstractDirectoryConfiguration(directoryConfiguration.getDirectoryConfiguration());
        return groupSyncConfiguration;
    }
}
