/*
 * Turns finished user, group, directory, attribute-alias and tenant changes into data-change
 * notifications for calculators, keyed by tenant. Most post hooks funnel through notifyCalculators
 * or notifyEvaluationCalculator into notifyCalculator, which calls the notifier on the caller's
 * thread with the current UTC time and the PROVISIONING_EVAL type. Tenant deletion and the
 * DIRECTORY_DELETE step of directory deletion instead hand the call to the shared executor and
 * return an already completed future, so that future says nothing about whether the notification
 * ran. The pre hooks are left to subclasses.
 */
package com.vmware.vidm.usergroup.service.listener;

import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotificationKey;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.CalculatorTypes;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntityOperationListener implements EntityOperationListener {
    /**
     * Shared with subclasses; every notification sent by this class goes through it.
     */
    protected final CalculationJobDataChangeNotifier calculationJobDataChangeNotifier;
    /**
     * In this class it runs only the tenant-delete and directory-delete notifications; all other
     * notifications run on the calling thread.
     */
    protected final ContextPassingExecutor executor;
    private static final Logger log = LoggerFactory.getLogger(AbstractEntityOperationListener.class);

    public AbstractEntityOperationListener(CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
                                           ContextPassingExecutor executor) {
        this.calculationJobDataChangeNotifier = calculationJobDataChangeNotifier;
        this.executor = executor;
    }

    /**
     * The three user post hooks behave the same: each notifies the tenant's evaluation calculator
     * and returns the same User unchanged.
     */
    @Override
    public User postUserCreate(User user) {
        return notifyCalculators(user);
    }

    @Override
    public User postUserUpdate(User user) {
        return notifyCalculators(user);
    }

    @Override
    public User postUserDelete(User user) {
        return notifyCalculators(user);
    }

    // group operation

    @Override
    public Group postGroupCreate(Group group) {
        log.debug("notifying prov-eval calculator after group creation with ID {}", group.getId());
        return notifyCalculators(group);
    }

    @Override
    public Group postGroupUpdate(Group group) {
        log.debug("notifying prov-eval calculator after group update with ID {}", group.getId());
        return notifyCalculators(group);
    }

    @Override
    public Group postGroupDelete(Group group) {
        log.debug("notifying prov-eval calculator for group deletion with ID {}", group.getId());
        return notifyCalculators(group);
    }

    @Override
    public void postGroupMembershipUpdate(String tenantId, Long groupInternalId) {
        log.debug("notifying prov-eval calculator for membership changed on group with internalId {}",
                groupInternalId);
        // The group's internal id is only logged; the notification key carries just the tenant id.
        notifyEvaluationCalculator(tenantId);
    }

    @Override
    public CompletableFuture<List<UUID>> postBulkUsersDelete(String tenantId, List<UUID> ids) {
        // Builds the id text eagerly even when debug logging is off; two ids give "[id1, id2]" and
        // an empty list gives "[]".
        final String idsList = Arrays.toString(ids.stream().toArray());
        log.debug("sending notification for bulk user deletion with Ids {}", idsList);
        // One notification per bulk call, not one per id; the list is handed back as-is in an
        // already completed future.
        notifyEvaluationCalculator(tenantId);
        return CompletableFuture.completedFuture(ids);
    }

    @Override
    public CompletableFuture<List<UUID>> postBulkGroupsDelete(String tenantId, List<UUID> ids) {
        final String idsList = Arrays.toString(ids.stream().toArray());
        log.debug("sending notification for bulk group deletion with Ids {}", idsList);
        notifyEvaluationCalculator(tenantId);
        return CompletableFuture.completedFuture(ids);
    }

    // directory operation

    @Override
    public Directory postDirectoryCreate(Directory directory) {
        log.debug("notifying prov-eval calculator after directory creation with ID {}", directory.getId());
        return notifyCalculators(directory);
    }

    @Override
    public Directory postDirectoryUpdate(Directory directory) {
        log.debug("notifying prov-eval calculator after directory update with ID {}", directory.getId());
        return notifyCalculators(directory);
    }

    @Override
    public void postAttributeAliasPersistChanges(String tenantId) {
        log.debug("notifying prov-eval calculator after attributeAlias changes");
        notifyEvaluationCalculator(tenantId);
    }

    @Override
    public CompletableFuture<Void> postDirectoryDelete(Directory directory) {
        log.debug("notifying prov-eval calculator for directory deletion with ID {}", directory.getId());
        // Two steps: first the synchronous evaluation notification, then the DIRECTORY_DELETE
        // notification queued on the executor; the returned future is already complete and does
        // not wait for the queued task.
        notifyCalculators(directory);
        return notifyDeleteCalculators(directory);
    }

    @Override
    public CompletableFuture<Void> postTenantDeletion(String tenantId) {
        return notifyTenantDeleteCalculator(tenantId);
    }

    private CompletableFuture<Void> notifyTenantDeleteCalculator(final String tenantId) {
        // Queued so the caller does not wait on the notifier; a failure inside the task does not
        // reach the returned future, which is created already completed with null.
        executor.execute(() -> calculationJobDataChangeNotifier
                .notify(new CalculationJobDataChangeNotificationKey(tenantId),
                                LocalDateTime.now(Clock.systemUTC()), CalculatorTypes.TENANT_DELETE));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void postCreateResourceChangeEventLogEntry(String tenantId) {
        log.debug("notifying prov-eval calculator after ResourceChangeEventLog entry creation");
        notifyEvaluationCalculator(tenantId);
    }

    /**
     * Method must be synchronous.
     *
     * @param tenantId Id of tenant.
     */
    @Override
    public void postProvisioningStateErrorReset(String tenantId) {
        log.info("notifying prov-publish calculator after resetting provisioning state errors");
        notifyCalculator(tenantId, CalculatorTypes.PROVISIONING_PUBLISH);
    }

    /**
     * The entity is returned so the post hooks can pass it straight back to their callers; only
     * its tenant id drives the notification, while its id and modified date are just logged.
     */
    protected User notifyCalculators(User user) {
        log.debug("sending notification for user with Id {} at {}", user.getId(), user.getLastModifiedDate());
        notifyEvaluationCalculator(user.getTenantId());
        return user;
    }

    protected Group notifyCalculators(Group group) {
        log.debug("sending notification for group with Id {} and lastModifiedDate {}",
                group.getId(), group.getLastModifiedDate());
        notifyEvaluationCalculator(group.getTenantId());
        return group;
    }

    protected Directory notifyCalculators(Directory directory) {
        log.debug("sending notification for directory with Id {} at {}",
                directory.getId(), directory.getLastModifiedDate());
        notifyEvaluationCalculator(directory.getTenantId());
        return directory;
    }

    private void notifyEvaluationCalculator(String tenantId) {
        notifyCalculator(tenantId, CalculatorTypes.PROVISIONING_EVAL);
    }

    /**
     * Stamps each notification with the current UTC time as a zone-less LocalDateTime; for
     * example, a change made at 14:00 in UTC+2 is sent as 12:00.
     */
    private void notifyCalculator(String tenantId, CalculatorType calculatorType) {
        calculationJobDataChangeNotifier.notify(new CalculationJobDataChangeNotificationKey(tenantId),
            LocalDateTime.now(Clock.systemUTC()),
            calculatorType);
    }

    protected CompletableFuture<Void> notifyDeleteCalculators(Directory directory) {
        // Unlike notifyCalculator, the key also holds the directory id as a string, and the
        // timestamp is the directory's last modified date rather than the current time; getId()
        // must be non-null or the queued task fails.
        executor.execute(() -> calculationJobDataChangeNotifier.notify(new CalculationJobDataChangeNotificationKey(
                        directory.getTenantId(), directory.getId().toString()), directory.getLastModifiedDate(),
                CalculatorTypes.DIRECTORY_DELETE));
        return CompletableFuture.completedFuture(null);
    }
}
