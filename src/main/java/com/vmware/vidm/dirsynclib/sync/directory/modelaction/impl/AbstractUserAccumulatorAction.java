package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.UserAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * OOB: {@link com.vmware.vidm.dirsynclib.sync.directory.modelaction.UserAccumulatorAction}
 */
public abstract class AbstractUserAccumulatorAction extends AbstractModelAction implements UserAccumulatorAction {

    private final static Logger logger = LoggerFactory.getLogger(AbstractUserAccumulatorAction.class);

    /**
     * Users are accumulated only after transformation, so anything the transformer drops never
     * reaches the accumulator.
     */
    @Override
    public void doAction(
            DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration,
            SyncDataAccumulator resultAccumulator) {

        // This blocks until every user container has been searched. It returns an empty list when
        // no containers are configured.
        List<LdapUser> allUsersFromDirectory = fetchUsersWithAlertsFromDirectoryAsync(
                directorySyncQueryConfig, directoryConfiguration, resultAccumulator);
        // filterAndTransform can drop users, so the second count in the log below may be smaller
        // than the first.
        List<User> allUsersToSync = getCanonicalUserTransformer()
                .filterAndTransform(allUsersFromDirectory,
                        directorySyncQueryConfig, directoryConfiguration);

        logger.info("Retrieved {} users from AD. {} users to be synced after transformation",
                allUsersFromDirectory.size(), allUsersToSync.size());


        resultAccumulator.accumulateUsers(allUsersToSync);
    }

    /**
     * This method queries user data using multiple threads.
     * It adds each user-container search as a task to the corresponding domain-executor.
     * Called to concurrently process user-container search and fetch operations.
     * Used {@link CompletableFuture} to handle querying users across sub-domains.
     *
     * @param directorySyncQueryConfig  The query configuration.
     * @param directoryConfiguration    The LDAP directory configuration.
     * @param resultAccumulator         Receives an alert for each user container that returned no users.
     * @return                          User details from different domains as a merged list, fetched in parallel.
     */
    private List<LdapUser> fetchUsersWithAlertsFromDirectoryAsync(DirectorySyncQueryConfig directorySyncQueryConfig,
                                                                  DirectoryConfiguration directoryConfiguration,
                                                                  SyncDataAccumulator resultAccumulator){
        List<LdapUser> allUserData = new ArrayList<>();
        // Execute async data fetches for each user container dn
        List<CompletableFuture<Pair<String, List<LdapUser>>>> resultFutures =
                directorySyncQueryConfig.getUserQueryConfig().getUserContainerIdentifiers().stream()
                        .map(userContainerDn -> getDataAsync(userContainerDn, directoryConfiguration))
                        .collect(Collectors.toList());
        // With no containers, allOf gets an empty array and completes at once.
        CompletableFuture<Void> allResultFutures = CompletableFuture.allOf(
                resultFutures.toArray(new CompletableFuture[0]));
        // Waiting for all futures to complete
        try {
            // A fetch that failed surfaces here as a CompletionException. It wraps the
            // DirectorySyncFailureException thrown by getUserListFromDirectory.
            allResultFutures.join();
        } catch (CompletionException e) {
            handleExceptions(e);
        }

        // join above has returned, so the future is already complete. These stages therefore run
        // on this thread before the return below fills nothing late. If allResultFutures completed
        // exceptionally and handleExceptions returns, both stages are skipped and allUserData
        // stays empty.
        allResultFutures.thenApply(future ->
                resultFutures.stream()
                        .map(resultFuture -> {
                            Pair<String, List<LdapUser>> result = resultFuture.join();
                            // isEmpty is true for both null and empty lists. A container that
                            // yields no users raises an alert but does not stop the sync.
                            if (CollectionUtils.isEmpty(result.getRight())) {
                                // The alert argument is the container DN as configured, including
                                // any embedded filter.
                                final Alert alert = new Alert(Alert.Type.userQueryFailed,
                                        "dirsync.directoryObjectNotFound",
                                        result.getLeft());
                                logger.warn("{}: {}", alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
                                resultAccumulator.accumulateAlert(alert);
                            }
                            return result.getRight();
                        })
                        .flatMap(Collection::stream).collect(Collectors.toList()))
                .thenAccept(allUserData::addAll);

        return allUserData;
    }

    /**
     * Fetches the users under the given user-container DN through {@code getUsers},
     * applying the filter embedded in the DN, if any.
     *
     * @param userContainerDN user-container DN to be searched
     * @param directoryConfiguration directory configuration
     * @return Pair of searched DN and list of users retrieved from the DN
     */
    private Pair<String, List<LdapUser>> getUserListFromDirectory(String userContainerDN,
                                                        DirectoryConfiguration directoryConfiguration) {
        try {
            Pair<String, String> searchDnWithFilter = LdapUtils.extractFilterFromDn(userContainerDN);
            // The full DN is split again here because getDataAsync only used the split form to
            // pick an executor. The last argument to getUsers is passed as null.
            return Pair.of(userContainerDN, getUserService().getUsers(searchDnWithFilter.getLeft(),
                    searchDnWithFilter.getRight(), directoryConfiguration, null));
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            logger.error("Error occurred querying directory for users.", e);
            // Checked directory exceptions are rethrown unchecked because a supplyAsync supplier
            // cannot throw checked exceptions. They reach the caller wrapped at join.
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }
    }

    /**
     * Complete task of fetching the user data assynchronously as completableFutures.
     * Determines domain from user-container dn.
     * Retrieves corresponding executor for the domain to add the task.
     *
     * @param userContainerDn user-container DN to be searched
     * @param directoryConfiguration directory configuration
     * @return Future object of the task
     */
    private CompletableFuture<Pair<String, List<LdapUser>>> getDataAsync(String userContainerDn,
                                                                         DirectoryConfiguration directoryConfiguration) {
        Pair<String, String> userDnWithFilter = LdapUtils.extractFilterFromDn(userContainerDn);
        String searchDn = userDnWithFilter.getLeft();
        // The domain comes from the DN with the filter removed. Containers in the same domain
        // share one executor.
        String domain = LdapUtils.getDomainFromDn(searchDn);
        logger.info("Fetch User domain {}, User dn {}, filter {}", domain, searchDn, userDnWithFilter.getRight());
        return CompletableFuture.supplyAsync(
                () -> getUserListFromDirectory(userContainerDn, directoryConfiguration),
                getSyncExecutor(domain)
        );
    }

    /**
     * Subclasses choose the LDAP service used for every container search.
     */
    protected abstract LdapUserService getUserService();

    /**
     * Subclasses choose the transformer that filters and converts LdapUser into User.
     */
    protected abstract CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer();
}
