/*
 * Syncs the users of an LDAP directory in batches. For each base DN in the user query config, the
 * user DNs are uppercased and split into batches of the configured maximum size. Each batch goes
 * through the same steps with a fresh accumulator: fetch from the directory, filter and transform,
 * convert attributes, gather alerts, and build a model. The stored users that match the batch's
 * external ids are then loaded, those ids are written to the sync cross-reference, and both models
 * are passed to executeActionPlan, whose result is stored. Subclasses supply the transformer, the
 * attribute conversion and the DN lookup.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public abstract class UserDataAction extends AbstractLdapDirectoryBatchSyncAction {

    private static final Logger logger = LoggerFactory.getLogger(UserDataAction.class);
    /**
     * Turns a filled accumulator into the canonical directory model with its alerts; it is used
     * once per batch.
     */
    private final ModelBuilderActionImpl modelBuilderAction;

    /**
     * Protected so subclasses can read the batch limits too; here only the user/group maximum
     * batch size is used.
     */
    protected final SyncBatchConfiguration syncBatchConfiguration;

    @Autowired
    protected UserDataAction(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                          final DirectorySyncPushEngine directorySyncPushEngine,
                          final DirectorySyncDiffer directorySyncDiffer,
                          final ModelBuilderActionImpl modelBuilderAction,
                          final SyncBatchConfiguration syncBatchConfiguration,
                          final SyncExecutionStoringService syncExecutionStoringService,
                          final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
            syncExecutionStoringService, directorySwitchProvisioningHandler);
        this.modelBuilderAction = modelBuilderAction;
        this.syncBatchConfiguration = syncBatchConfiguration;
    }

    @Override
    protected void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                   final DirectoryConfiguration directoryConfiguration,
                                   final SyncExecution syncExecution) {
        logger.info("Start sync users with directoryId {} and tenantId {}",
            syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId());

        // Keys are base DNs and values hold the users listed under each base DN, so every base DN
        // is synced separately. An empty map syncs nothing.
        final Map<String, IdentityUserInfo> identityUserInfo =
            directorySyncQueryConfig.getUserQueryConfig().getIdentityUserInfo();

        for (Map.Entry<String, IdentityUserInfo> identityUserEntry : identityUserInfo.entrySet()) {
            final String baseDn = identityUserEntry.getKey();
            final IdentityUserInfo userData = identityUserEntry.getValue();

            // DNs are uppercased here, so getUsersForDnIdentifiers always receives uppercase
            // identifiers.
            final List<String> userIdentifiers =
                userData.getUsers().stream().map(ldapUserData -> ldapUserData.getUserDn().toUpperCase())
                    .collect(Collectors.toList());

            // Guava partition yields consecutive sublists of at most the max size. For example,
            // 250 DNs with a max of 100 give batches of 100, 100 and 50. An empty list gives no
            // batches, and a max of zero or less makes partition throw IllegalArgumentException.
            final List<List<String>> userIdentifiersInBatches =
                Lists.partition(userIdentifiers, syncBatchConfiguration.getUserGroupSyncMaxBatchSize());

            syncUsersInBatches(directorySyncQueryConfig, directoryConfiguration,
                userIdentifiersInBatches, baseDn, syncExecution);
        }
    }

    /*Process the sync in batches*/
    private void syncUsersInBatches(final DirectorySyncQueryConfig directorySyncQueryConfig,
                               final DirectoryConfiguration directoryConfiguration,
                               final List<List<String>> userIdentifiersInBatches,
                               final String baseDn,
                               final SyncExecution syncExecution) {
        final String directoryIdStr = syncExecution.getLdapDirectoryConfigurationId().toString();
        // Every batch is synced, stored and finished before the next one starts, so a failure in
        // one batch leaves the earlier batches already stored.
        for (List<String> userIdentifiersInBatch : userIdentifiersInBatches) {

            // A new accumulator per batch keeps one batch's users and alerts out of the next
            // batch's model.
            final SyncDataAccumulator resultAccumulator = new SyncDataAccumulator();
            final WithAlerts<CanonicalDirectory> modelFromDirectoryWithAlerts =
                getModelFromDirectoryWithAlerts(directorySyncQueryConfig, directoryConfiguration,
                    userIdentifiersInBatch, baseDn, syncExecution, resultAccumulator);

            // Runs after the model is built, so the accumulator it receives already holds this
            // batch's filtered and converted users.
            updateUsersIfProvisioningChangeCompleted(syncExecution, resultAccumulator, directorySyncQueryConfig);

            // External ids come from the directory model, so only users found in the directory in
            // this batch are looked up in the service and written to the cross-reference.
            final List<String> externalIds = modelFromDirectoryWithAlerts.getPayload().getDirectoryObjects().stream()
                .map(CanonicalObject::getExternalId).collect(Collectors.toList());

            final CanonicalDirectory modelFromService =
                fetchUsersFromDb(syncExecution.getTenantId(), directoryIdStr, externalIds);
            // Records these ids against this execution; UserGroupDeleteActionImpl later removes
            // stored users that are not in the user cross-reference, so a user missing from this
            // call becomes a deletion candidate.
            saveDirectoryUsersSyncXref(syncExecution.getLdapDirectoryConfigurationId(),
                externalIds, syncExecution.getId());

            final WithAlerts<SyncActionPlan> executedSyncActionPlanWithAlerts =
                executeActionPlan(syncExecution.getTenantId(), directoryIdStr, modelFromService,
                    modelFromDirectoryWithAlerts, syncExecution);
            // Each batch's executed plan is stored as soon as it runs, not gathered up until the
            // end.
            storeExecutedSyncActionPlanWithAlerts(syncExecution, executedSyncActionPlanWithAlerts);
        }
    }

    /*Fetch a batch of users from AD and build the model*/
    private WithAlerts<CanonicalDirectory> getModelFromDirectoryWithAlerts(
        DirectorySyncQueryConfig directorySyncQueryConfig, DirectoryConfiguration directoryConfiguration,
        List<String> userIdentifiersInBatch, final String baseDn,
        final SyncExecution syncExecution, final SyncDataAccumulator resultAccumulator) {
        /*Fetch the users from AD*/
        final List<LdapUser> allUsersFromDirectory =
            fetchUsersWithAlertsFromDirectoryAsync(directoryConfiguration, resultAccumulator,
                userIdentifiersInBatch, baseDn, syncExecution);

        /*filter and transform eligible users to sync*/
        final List<User> allUsersToSync =
            getCanonicalUserTransformer().filterAndTransform(allUsersFromDirectory,
                directorySyncQueryConfig, directoryConfiguration);

        logger.info("Retrieved {} users from AD. {} users to be synced after transformation",
            allUsersFromDirectory.size(), allUsersToSync.size());
        // Only users that passed the filter are accumulated, and this must happen before
        // convertUserAttributes and accumulateAttributeAlert, which both work from the
        // accumulator.
        resultAccumulator.accumulateUsers(allUsersToSync);

        /*convert user attributes*/
        convertUserAttributes(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);

        /*Accumulate attribute based alerts*/
        accumulateAttributeAlert(directorySyncQueryConfig, resultAccumulator);

        /*build the user model*/
        return modelBuilderAction.buildModel(resultAccumulator);
    }

    /*Fetch the users from AD*/
    private List<LdapUser> fetchUsersWithAlertsFromDirectoryAsync(DirectoryConfiguration directoryConfiguration,
                                                                  SyncDataAccumulator resultAccumulator,
                                                                  List<String> userIdentifiersInBatch,
                                                                  String baseDn,
                                                                  final SyncExecution syncExecution) {
        logger.info("SyncInBatches: Started pulling data from AD");
        final long startTime = System.currentTimeMillis();
        final List<LdapUser> allUserData;
        try {
            allUserData =
                getUsersForDnIdentifiers(syncExecution, directoryConfiguration, userIdentifiersInBatch, baseDn);
            // Assumes directoryConfiguration is an AbstractLdapConfiguration, otherwise the cast
            // throws ClassCastException. The clone is used only to read the base DN for the alert.
            final AbstractLdapConfiguration clonedAbstractLdapConfiguration =
                (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
            /*For batch sync, raise an alert if the response from AD is empty*/
            if (CollectionUtils.isEmpty(allUserData)
                && SyncExecutionMethod.BATCH.equals(syncExecution.getSyncMethod())) {
                resultAccumulator.accumulateAlert(new Alert(Alert.Type.userQueryFailed,
                    "dirsync.directoryObjectNotFound", clonedAbstractLdapConfiguration.getBaseDN()));
            }
            // Runs on every fetched result, including an empty one, and after the alert has been
            // accumulated.
            validateAndThrowIfExternalIdIsEmptyForLdapUsers(allUserData);
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            logger.error("Error occurred querying directory for users.", e);
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }
        final long endTime = System.currentTimeMillis();
        // Whole seconds by integer division, so a 1999 ms fetch logs as 1 second.
        logger.info("SyncInBatches: Time taken to fetch data from AD: {} seconds", (endTime - startTime) / 1000);
        return allUserData;
    }

    /*Fetch the users from service*/
    private CanonicalDirectory fetchUsersFromDb(String tenantId, String directoryId, List<String> externalIds) {
        logger.info("SyncInBatches: Started pulling data from service for directoryId {} ", directoryId);
        final long startTime = System.currentTimeMillis();
        // The service model holds only users whose external ids appeared in this batch's directory
        // model, not every stored user of the directory.
        final CanonicalDirectory model = new CanonicalDirectory();
        addUsersToDirectoryModel(tenantId, directoryId, model, externalIds);
        final long endTime = System.currentTimeMillis();
        logger.info("SyncInBatches: Time taken to fetch data from service: {} seconds", (endTime - startTime) / 1000);
        return model;
    }

    private void addUsersToDirectoryModel(final String tenantId, final String directoryId,
                                          final CanonicalDirectory model, final List<String> externalIds) {
        final List<User> users =
            getUsersByTenantIdAndDirectoryIdAndExternalIds(tenantId, directoryId, false, externalIds);
        model.addUsers(users);
    }

    /**
     * Used to filter and map the raw LDAP users of each batch into the users that are accumulated.
     */
    protected abstract CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer();

    /**
     * Called once per batch after the filtered users are accumulated and before attribute alerts
     * are gathered.
     */
    protected abstract void convertUserAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                                  final SyncDataAccumulator resultAccumulator,
                                                  final DirectoryConfiguration directoryConfiguration);

    /**
     * Receives one batch of uppercase DNs and its base DN. Any of the three declared exceptions
     * ends the sync as a DirectorySyncFailureException.
     */
    protected abstract List<LdapUser> getUsersForDnIdentifiers(final SyncExecution syncExecution,
                                                               final DirectoryConfiguration directoryConfiguration,
                                                               final List<String> userIdentifiersInBatch,
                                                               final String baseDn)
        throws DirectoryConnectionException, QueryException, AuthenticationException;
}
