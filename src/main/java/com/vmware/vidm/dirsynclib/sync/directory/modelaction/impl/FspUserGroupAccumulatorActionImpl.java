/*
 * Adds users and groups reached through foreign security principals to the sync result, only for
 * Kerberos-based configurations that already collected FSP sids. The sid of each selected domain
 * is looked up in parallel, one task per domain on that domain's executor, and each FSP sid is
 * bucketed under the DN of the domain whose sid prefixes it. Those buckets drive a batched fetch
 * by sid whose results are transformed and accumulated. When nested members are enabled, a graph
 * processor keeps yielding member DNs that are fetched in batches until it reports none, and all
 * it collected is accumulated too.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapDomain;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDomainService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.FspUserGroupAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.GraphDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers.BatchedUserGroupDataFetcherForDistinguishedNames;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers.BatchedUserGroupDataFetcherForObjectSids;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalUserTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FspUserGroupAccumulatorActionImpl extends AbstractModelAction implements FspUserGroupAccumulatorAction {

    private final static Logger logger = LoggerFactory.getLogger(FspUserGroupAccumulatorActionImpl.class);

    /**
     * Supplies each selected domain's object, whose sid is used to place FSP sids by domain.
     */
    @Autowired
    private LdapDomainService ldapDomainService;
    @Autowired
    private CanonicalGroupTransformer canonicalGroupTransformer;
    @Autowired
    private CanonicalUserTransformer canonicalUserTransformer;
    /**
     * The DN fetcher serves the nested-member loop; the sid fetcher serves the first FSP lookup.
     */
    @Autowired
    private BatchedUserGroupDataFetcherForDistinguishedNames batchedUsersAndGroupServiceForDistinguishedNames;
    @Autowired
    private BatchedUserGroupDataFetcherForObjectSids batchedUsersAndGroupServiceForObjectSids;

    @Override
    public void doAction(DirectorySyncQueryConfig directorySyncQueryConfig, DirectoryConfiguration directoryConfiguration,
                         SyncDataAccumulator resultAccumulator) {
        // Returns before any lookup for every configuration other than
        // SimpleKerberosConfiguration, and when earlier actions collected no FSP sids, leaving the
        // accumulator unchanged.
        if (!(directoryConfiguration instanceof SimpleKerberosConfiguration) ||
                resultAccumulator.getAllFspSidsToParentGroupDns().isEmpty()) {
            return;
        }
        logger.info("Started fetching FSPs for the configured group DNs");
        // Only the sids are used here; the parent group DNs held as map values are not read by
        // this method.
        Map<String, List<String>> fspSidsGroupedByDomain = getDomainToFspSidsMapping(
                resultAccumulator.getAllFspSidsToParentGroupDns().keySet(), directoryConfiguration,
                directorySyncQueryConfig);

        // Left holds users and right holds groups, matching how each side is transformed below.
        Pair<List<LdapUser>, List<LdapGroup>> allUsersAndGroupsForSids =
                batchedUsersAndGroupServiceForObjectSids.getUsersAndGroups(fspSidsGroupedByDomain,
                        directoryConfiguration);
        // Groups go through plain transform, while users go through filterAndTransform, which also
        // takes the query configuration.
        List<Group> initialGroupsForSids = canonicalGroupTransformer.transform(allUsersAndGroupsForSids.getRight(),
                directoryConfiguration);
        List<User> initialUsersForSids = canonicalUserTransformer.filterAndTransform(allUsersAndGroupsForSids.getLeft(),
                directorySyncQueryConfig, directoryConfiguration);

        // The first FSP results are accumulated before the nested walk, so they are already in the
        // accumulator when the walk starts.
        resultAccumulator.accumulateGroups(initialGroupsForSids);
        resultAccumulator.accumulateUsers(initialUsersForSids);

        if (directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers()) {
            // Seeded with the first groups and users; its searchable members decide what each pass
            // of the loop fetches.
            GraphDataProcessor graphDataProcessor = new GraphDataProcessor(initialGroupsForSids, initialUsersForSids);
            // The loop ends only when the processor reports no searchable members, so termination
            // depends on it not offering already fetched members again.
            while (!graphDataProcessor.getSearchableMembers().isEmpty()) {
                // Member DNs are grouped by domain DN, using the selected domain names, before the
                // batched fetch.
                Map<String, List<String>> domainDnToUserGroupDns =
                        getFilteredDomainDnToGroupDnsForSelectedDomains(graphDataProcessor.getSearchableMembers(),
                                directoryConfiguration, directorySyncQueryConfig.getSelectedDomainNames());
                Pair<List<LdapUser>, List<LdapGroup>> fetchedUsersAndGroups =
                        batchedUsersAndGroupServiceForDistinguishedNames
                                .getUsersAndGroups(domainDnToUserGroupDns, directoryConfiguration);
                // Argument order is groups (right) first, then users (left).
                graphDataProcessor.accumulateFetchedEntitiesAndUpdateSerchableMembers(
                        fetchedUsersAndGroups.getRight(), fetchedUsersAndGroups.getLeft());
            }
            // Whatever the processor collected is transformed like the first results and added
            // once the loop has ended.
            resultAccumulator.accumulateGroups(canonicalGroupTransformer.transform(
                    graphDataProcessor.getCollectedGroups(), directoryConfiguration));
            resultAccumulator.accumulateUsers(canonicalUserTransformer.filterAndTransform(
                    graphDataProcessor.getCollectedUsers(), directorySyncQueryConfig, directoryConfiguration));
        }
        // The count covers every user in the accumulator, not only those found through FSPs.
        logger.info("Finished fetching FSPs for the configured group DNs. Total number of users after FSP fetch {} ",
                resultAccumulator.getUsers().size());
    }

    /**
     * Builds a map of {domain sid}:{domain name} for the selected domains.
     * Calls for {@link LdapDomainService#getDomainObject(String, DirectoryConfiguration)}
     * to get the domain object, and so the sid, of each domain.
     *
     * @param selectedDomains         List of domain names
     * @param directoryConfiguration  Directory configuration
     * @return sidToDomainMappings    Mapping of {domain sid}:{domain name}
     */
    private Map<String, String> getSidToDomainMapping(List<String> selectedDomains,
                                                     DirectoryConfiguration directoryConfiguration){
        Map<String, String> sidToDomainMappings = new HashMap<>();

        List<CompletableFuture<Pair<String, String>>> sidDomains = getSidOfDomain(selectedDomains,
                directoryConfiguration);

        CompletableFuture<Void> allFuturesToBlock =
                CompletableFuture.allOf(sidDomains.toArray(new CompletableFuture[0]));
        // Waiting for all futures to complete
        try {
            // join blocks this thread until every lookup ends; a failed lookup surfaces as a
            // CompletionException that is passed to handleExceptions.
            allFuturesToBlock.join();
        } catch (CompletionException e) {
            handleExceptions(e);
        }

        // After a successful join the combined future is already complete, so thenAccept runs its
        // action at once on this thread and the map is filled before the return below.
        allFuturesToBlock.thenAccept(future -> sidDomains.forEach(futurePair -> {
                Pair<String, String> domainSidPair = futurePair.join();
                // Keyed by domain sid so that each FSP sid can later be matched by prefix.
                sidToDomainMappings.put(domainSidPair.getRight(), domainSidPair.getLeft());
            }));

        return sidToDomainMappings;
    }


    /**
     * Gets domain objects, reterives corresponding executor for the domain
     * @param selectedDomains         List of domains
     * @param directoryConfiguration  Directory configuration

     * @return               List of futures for each domain object
     */
    private List<CompletableFuture<Pair<String, String>>> getSidOfDomain(List<String> selectedDomains,
                                                                        DirectoryConfiguration directoryConfiguration) {
        // One async task per selected domain, each on the executor for that domain name, so
        // lookups for different domains can run at once. Checked directory errors are wrapped in
        // the unchecked DirectorySyncFailureException because a supplier lambda cannot throw
        // checked exceptions; the caller then sees it as a CompletionException on join.
        return selectedDomains.stream()
                .map(selectedDomain ->
                    CompletableFuture.supplyAsync(() ->  {
                        try {
                            LdapDomain domainObject = ldapDomainService.getDomainObject(selectedDomain,
                                directoryConfiguration);
                            return Pair.of(selectedDomain, domainObject.getSid());
                        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
                            logger.error("Error fetching sid for domains. Consuming error ", e);
                            throw new DirectorySyncFailureException(e.getMessage(), e);
                        }
                    },
                    getSyncExecutor(selectedDomain))) //uses executor corresponding to the domain
                .collect(Collectors.toList());

    }

    /**
     * Map of {domain dn} : {fsp sids}
     *
     * <p> Calls {@link FspUserGroupAccumulatorActionImpl#getSidToDomainMapping} to convert
     * selected domains to {domain sid} : {domain name}
     * Matches each fsp sid against the domain sids to get corresponding domain name
     */
    private Map<String, List<String>> getDomainToFspSidsMapping(Set<String> fspSids,
                                                                DirectoryConfiguration directoryConfiguration,
                                                                DirectorySyncQueryConfig syncQueryConfig) {
        // Blocks until the sid of every selected domain is known.
        Map<String, String> domainsBySid =
                getSidToDomainMapping(syncQueryConfig.getSelectedDomainNames(), directoryConfiguration);

        Map<String, List<String>> domainToFspDns = new HashMap<>();

        // Each FSP sid is tested against every domain sid; one that matches none is left out of
        // the returned map and is never fetched.
        for (String fspSid : fspSids) {
            for (Map.Entry<String, String> sidDomain : domainsBySid.entrySet()) {
                String sidOfDomain = sidDomain.getKey();
                String domainName = sidDomain.getValue();
                // An FSP sid is its domain sid plus a trailing RID, so a prefix test on the domain
                // sid followed by "-" finds the domain. For example, S-1-5-21-1-2-3-1105 starts
                // with S-1-5-21-1-2-3-. Only the domain sid that ends right before the RID matches.
                if (fspSid.startsWith(sidOfDomain + "-")) {
                    // Buckets are keyed by the domain's DN from LdapUtils, the form the sid
                    // fetcher receives as keys.
                    String domainDn = LdapUtils.getDnFromDomain(domainName);
                    // getOrDefault followed by put appends to an existing bucket or starts a new
                    // one for the first sid of that domain.
                    List<String> fspDnsForDomain = domainToFspDns.getOrDefault(domainDn, new ArrayList<>());
                    fspDnsForDomain.add(fspSid);
                    domainToFspDns.put(domainDn, fspDnsForDomain);
                    // Stops at the first matching domain, so each FSP sid lands in exactly one
                    // bucket.
                    break;
                }
            }
        }
        return domainToFspDns;
    }
}
