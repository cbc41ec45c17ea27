/*
 * Fetches the configured groups from the directory and adds their canonical form to the sync
 * accumulator. The group DNs are grouped by domain, each domain's list is cut into batches of
 * batchSize, and each batch is queried on a CompletableFuture running on that domain's executor.
 * The caller blocks until every batch finishes, merges the results and passes them through the
 * subclass's transformer. Subclasses choose the group service and the transformer.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.GroupAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractGroupAccumulatorAction extends AbstractModelAction implements GroupAccumulatorAction {

    /**
     * Injected from the property, or 500 when it is unset. Example: 1200 DNs for one domain become
     * batches of 500, 500 and 200, each sent as a separate query.
     */
    @Value("${dirsynclib.directory.pull.object.batch.size:500}")
    public int batchSize;

    /**
     * Only the identifiers meant for fetching groups alone are used here, limited to the selected
     * domains.
     */
    @Override
    public void doAction(
            DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration,
            SyncDataAccumulator resultAccumulator) {
        logger.info("Started fetching groups for configured group DNs");
        Map<String, List<String>> domainDnToGroupDns = getFilteredDomainDnToGroupDnsForSelectedDomains(
                directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchGroupsOnly(),
                directoryConfiguration, directorySyncQueryConfig.getSelectedDomainNames());
        List<LdapGroup> allGroupsFromDirectory = fetchGroupsFromDirectoryAsync(domainDnToGroupDns,
                directoryConfiguration);
        // The transformer may return fewer groups than were fetched, which is why both counts are
        // logged.
        List<Group> allGroupsToSync = getCanonicalGroupTransformer()
                .transform(allGroupsFromDirectory, directoryConfiguration);

        logger.info("Retrieved {} groups from AD. {} groups to be synced after transformation",
                allGroupsFromDirectory.size(), allGroupsToSync.size());

        // The accumulated total can exceed this action's own count if the accumulator already held
        // groups.
        resultAccumulator.accumulateGroups(allGroupsToSync);
        logger.info("Finished fetching groups for configured group DNs. Total number of groups " +
                "fetched {} ", resultAccumulator.getGroups().size());
    }

    /**
     * Blocks the calling thread until every batch query has finished.
     */
    protected List<LdapGroup> fetchGroupsFromDirectoryAsync(
            Map<String, List<String>> domainDnToGroupDns,
            DirectoryConfiguration directoryConfiguration) {
        List<LdapGroup> allGroupsFromDirectory = Lists.newArrayList();

        // The partition views are copied into an ArrayList per domain; each inner list is a batch
        // of at most batchSize DNs.
        Map<String, List<List<String>>> partitionedGroupDnsByDomain =
                domainDnToGroupDns.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, keyVal ->
                                new ArrayList<>(Lists.partition(keyVal.getValue(), batchSize))));

        // Each domain yields a list of futures, one per batch; flattening them gives a single list
        // across all domains, and every query has already started by the time it is built.
        List<CompletableFuture<List<LdapGroup>>> allGroupsFutureData =
                partitionedGroupDnsByDomain.entrySet().stream()
                        .map(keyVal ->
                                getBatchedGroupDataFromDirectoryAsync(keyVal.getKey(), keyVal.getValue(),
                                        directoryConfiguration))
                        .collect(Collectors.toList()).stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());

        CompletableFuture<Void> allFuturesToBlock = CompletableFuture.allOf(
                allGroupsFutureData.toArray(new CompletableFuture[0]));

        try {
            // join throws CompletionException if any batch failed, for example with the
            // DirectorySyncFailureException raised in getGroupListFromDirectory; handleExceptions
            // receives it.
            allFuturesToBlock.join();
        } catch (CompletionException e) {
            handleExceptions(e);
        }

        (allFuturesToBlock)
                .thenApply(future -> allGroupsFutureData
                        .stream()
                        .map(CompletableFuture::join)
                        .flatMap(Collection::stream).collect(Collectors.toList()))
                .thenAccept(allGroupsFromDirectory::addAll);

        // allFuturesToBlock is already complete after the join, so the chained stages run on this
        // thread before this return and the list is filled. If a batch failed and handleExceptions
        // returned, those stages are skipped and the list comes back empty.
        return allGroupsFromDirectory;
    }

    /**
     * Turns the three checked directory exceptions into the unchecked
     * DirectorySyncFailureException, which the supplyAsync lambda is allowed to throw. The failure
     * then shows up through join.
     */
    protected List<LdapGroup> getGroupListFromDirectory(String domainDn,
            List<String> groupIdentifiers, DirectoryConfiguration directoryConfiguration) {
        try {
            return getGroupService().getGroupsForIdentifiers(domainDn, directoryConfiguration, groupIdentifiers);
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            logger.error("Error occurred querying directory for groups.", e);
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }
    }

    /**
     * Each future starts at once on the executor that getSyncExecutor returns for the domain.
     */
    protected List<CompletableFuture<List<LdapGroup>>> getBatchedGroupDataFromDirectoryAsync(
            String domainDn, List<List<String>> groupIdentifiers,
            DirectoryConfiguration directoryConfiguration) {
        return groupIdentifiers
                .stream()
                .map(groupIdentifierBatch ->
                        CompletableFuture
                                .supplyAsync(() ->
                                                getGroupListFromDirectory(domainDn, groupIdentifierBatch,
                                                        directoryConfiguration),
                                        getSyncExecutor(domainDn)))
                .collect(Collectors.toList());
    }

    private static final Logger logger =
            LoggerFactory.getLogger(AbstractGroupAccumulatorAction.class);

    /**
     * Supplies the service that runs each batch query.
     */
    protected abstract LdapDynamicGroupService getGroupService();

    /**
     * Converts the fetched LDAP groups into the canonical groups that get accumulated.
     */
    protected abstract CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer();
}
