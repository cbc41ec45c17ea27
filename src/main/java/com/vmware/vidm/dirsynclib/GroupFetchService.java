/*
 * Lists the groups under a group base DN in an LDAP directory, optionally filtered by group name,
 * and reports the outcome as a GroupsFetchResult with status VALID, INVALID or LIMIT_EXCEEDED.
 * getGroups converts the request's directory configuration, runs the query on the admin executor
 * and maps each LdapGroup to a Group. Any failure goes to failureResult, which calls the inherited
 * handleServiceExceptions together with this class's handleQueryException to turn the cause into a
 * typed exception. It then catches that exception to choose a status and message key.
 * Communication failures are rethrown, so the returned future completes exceptionally instead of
 * producing a result.
 */
package com.vmware.vidm.dirsynclib;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapGroupServiceFactory;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapGroupService;
import com.vmware.vidm.dirsynclib.exception.DirectoryCommunicationFailureException;
import com.vmware.vidm.dirsynclib.exception.groupsearch.DirectoryGroupSearchException;
import com.vmware.vidm.dirsynclib.exception.groupsearch.DirectoryGroupSearchLimitException;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.syncprofile.Group;
import com.vmware.vidm.dirsynclib.model.syncprofile.GroupSyncConfiguration;
import com.vmware.vidm.dirsynclib.model.syncprofile.GroupsFetchResult;
import com.vmware.vidm.dirsynclib.model.syncprofile.GroupsSyncConfigFetchStatus;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;
import com.vmware.vidm.dirsynclib.utils.DirectoryExceptionLoggingUtils;
import com.vmware.vidm.dirsynclib.utils.Utils;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
public class GroupFetchService implements AbstractDirectoryServiceExceptionHandler {
    private static final Logger logger = LoggerFactory.getLogger(GroupFetchService.class);
    /**
     * Result cap passed to the LDAP service when the caller gives no threshold.
     */
    private static final int THRESHOLD_LIMIT = 1000;

    @Autowired
    @Qualifier(AutoConfigurationService.EDS_ADMIN_OPERATIONS_EXECUTOR)
    private ContextPassingExecutor executor;

    @Autowired
    private DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;

    @Autowired
    private LdapGroupServiceFactory ldapGroupServiceFactory;

    /**
     * It fetches the list of groups available based on the group DN of the given configuration.
     * 
     * @param groupSyncConfiguration
     * @return CompletableFuture of GroupsFetchResult to represent the current configuration status i.e., VALID,
     *         INVALID or LIMIT_EXCEEDED
     */
    public CompletableFuture<GroupsFetchResult> getGroups(@Valid GroupSyncConfiguration groupSyncConfiguration) {
        return getGroups(groupSyncConfiguration, THRESHOLD_LIMIT);
    }

    public CompletableFuture<GroupsFetchResult> getGroups(@Valid GroupSyncConfiguration groupSyncConfiguration,
            Integer threshold) {

        // The conversion runs on the caller's thread before the task is submitted, so a failure
        // here is thrown from getGroups itself rather than through the future.
        DirectoryConfiguration directoryConfiguration = directoryConfigurationTransformerUtil
                .getDirectoryConfig(groupSyncConfiguration.getAbstractDirectoryConfiguration());
        // A throwable raised in any stage arrives at exceptionally wrapped in CompletionException.
        // That is why failureResult runs it through ExceptionUtils.cleanseTop before classifying
        // it.
        return CompletableFuture.supplyAsync(
                () -> getGroupsFromDirectory(groupSyncConfiguration, directoryConfiguration, threshold), executor)
                .thenApply(this::transformLdapGroupsToGroupList)
                .thenApply(groupList -> successResult(groupSyncConfiguration, groupList))
                .exceptionally(throwable -> failureResult(groupSyncConfiguration, throwable));
    }


    private List<Group> transformLdapGroupsToGroupList(List<LdapGroup> ldapGroupList) {
        // Each group's DN, external id and unique id become the Group's DN, object UUID and name.
        // toList keeps the encounter order of the ordered source list even though the stream is
        // parallel.
        return ldapGroupList.parallelStream()
                .map(ldapGroup -> new Group().withGroupDN(ldapGroup.getDistinguishedName())
                        .withGroupObjectUuid(ldapGroup.getExternalId()).withGroupName(ldapGroup.getUniqueId()))
                .collect(Collectors.toList());


    }

    private List<LdapGroup> getGroupsFromDirectory(@Valid GroupSyncConfiguration groupSyncConfiguration,
            DirectoryConfiguration directoryConfiguration,
            Integer threshold) {
        List<LdapGroup> ldapGroupList;
        try {

            logger.info("Querying groups for the Group DN {}", groupSyncConfiguration.getGroupDn());
            ldapGroupList = null;
            LdapGroupService ldapGroupService = ldapGroupServiceFactory.getLdapGroupService(directoryConfiguration);

            // A null or blank name lists every group under the DN; otherwise the search is
            // narrowed by name within that DN. Both queries receive the same threshold.
            if (StringUtils.isBlank(groupSyncConfiguration.getGroupName())) {
                ldapGroupList = ldapGroupService.getGroups(
                        groupSyncConfiguration.getGroupDn(),
                        threshold,
                        directoryConfiguration);
            } else {
                logger.info("group name to search for {}", groupSyncConfiguration.getGroupName());
                ldapGroupList = ldapGroupService.getGroupsByName(
                        groupSyncConfiguration.getGroupDn(),
                        groupSyncConfiguration.getGroupName(),
                        threshold,
                        directoryConfiguration);
            }



        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {

            logger.warn("Exception occurred when fetching groups.SizeExceedsException is harmless and can be ignored {}",
                    e.getMessage());

            // Wrapping keeps the directory exception as the cause, so the future completes
            // exceptionally with it and the exceptionally stage can recover.
            throw new CompletionException(e);
        }

        return ldapGroupList;
    }

    /**
     * Echoes the request's directory config id, base DN and name so the caller can match the
     * result to its request.
     */
    private GroupsFetchResult successResult(GroupSyncConfiguration groupSyncConfiguration,
            List<Group> groups) {

        GroupsFetchResult groupsFetchResult = new GroupsFetchResult();
        groupsFetchResult.setDirectoryConfigId(
                groupSyncConfiguration.getAbstractDirectoryConfiguration().getDirectoryConfigId());
        groupsFetchResult.setGroupBaseDn(groupSyncConfiguration.getGroupDn());
        groupsFetchResult.setGroupName(groupSyncConfiguration.getGroupName());
        groupsFetchResult.setChildGroups(groups);
        groupsFetchResult.setStatus(GroupsSyncConfigFetchStatus.VALID);
        return groupsFetchResult;
    }

    @VisibleForTesting
    GroupsFetchResult failureResult(GroupSyncConfiguration groupSyncConfiguration,
            Throwable failure) {

        // Classification below works on the cleansed exception rather than on the outer wrapper.
        Throwable cleansedException = ExceptionUtils.cleanseTop(failure);

        // Logging happens before classification, so every failure is logged, including
        // communication failures that are rethrown.
        DirectoryExceptionLoggingUtils.logDirectoryException(
                cleansedException,
                "Group fetch failed due to exception.",
                String.format("Exception occurred when fetching groups due to size limit restriction: %s",
                        cleansedException.getMessage()));

        String exceptionMessageKey = null;
        // The inherited handler never returns normally here, because each of its branches, and
        // handleQueryException, throws. Control therefore always ends in one of the catch blocks
        // below, with the more specific types listed first.
        try {
            handleServiceExceptions(
                    ExceptionUtils.cleanseTop(failure),
                    groupSyncConfiguration.getAbstractDirectoryConfiguration());
        } catch (DirectoryCommunicationFailureException e) {
            // Communication failures are propagated to the caller
            throw e;
        } catch (DirectoryGroupSearchLimitException e) {
            // The exceeded count comes from the exceededResult parameter set in
            // handleQueryException and is carried in the message key slot.
            return createGroupsFetchResultForThresholdLimitExceeded(groupSyncConfiguration,
                    e.getParameterAsString("exceededResult"));
        } catch (MultiFormattableRuntimeException mfe) {
            // Configuration errors, such as a locked, disabled or wrongly credentialed bind user,
            // report their first formattable's key.
            exceptionMessageKey = mfe.getFormattables().get(0).getKey();
        } catch (Exception e) {
            // Fallback key for exceptions that carry no formattables.
            exceptionMessageKey = "dirsynclib.groups.query.invalid";
        }

        // Failures return an empty child list rather than null, with the same identifying fields
        // as a success.
        return new GroupsFetchResult()
                .withChildGroups(Collections.emptyList())
                .withDirectoryConfigId(groupSyncConfiguration.getAbstractDirectoryConfiguration().getDirectoryConfigId())
                .withGroupBaseDn(groupSyncConfiguration.getGroupDn())
                .withGroupName(groupSyncConfiguration.getGroupName())
                .withStatus(GroupsSyncConfigFetchStatus.INVALID)
                .withMessageKey(exceptionMessageKey);
    }

    /**
     * currentFoundUsers holds the count string, which is stored in the messageKey field rather
     * than a dedicated field.
     */
    private GroupsFetchResult createGroupsFetchResultForThresholdLimitExceeded(
            GroupSyncConfiguration groupSyncConfiguration,
            String currentFoundUsers) {

        return new GroupsFetchResult()
                .withChildGroups(Collections.emptyList())
                .withDirectoryConfigId(
                        groupSyncConfiguration.getAbstractDirectoryConfiguration().getDirectoryConfigId())
                .withGroupBaseDn(groupSyncConfiguration.getGroupDn())
                .withGroupName(groupSyncConfiguration.getGroupName())
                .withStatus(GroupsSyncConfigFetchStatus.LIMIT_EXCEEDED)
                .withMessageKey(currentFoundUsers);
    }

    @Override
    public void handleQueryException(Throwable throwable,
            AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        // The count is the first number found in the size-limit message, rendered with
        // String.valueOf.
        if (throwable instanceof SizeExceedsException) {
            throw DirectoryGroupSearchLimitException
                    .withExceededResult(String
                            .valueOf(Utils.extractFirstMatchNumberFromMessage(throwable.getMessage())));
        }

        // Every other query failure, including a null throwable (instanceof fails on null),
        // becomes a generic group-search error, which failureResult reports as INVALID.
        throw new DirectoryGroupSearchException().withGenericExceptionDuringGroupSearch();

    }


}
