/*
 * Applies a SyncActionPlan by turning its object and membership actions into SyncRequestOperation
 * batches and sending each operation to the processor registered for its entity class. push runs
 * three phases in order: object actions, then membership actions, then parent actions, which are
 * only logged. The first two phases share one operation list, which is flushed whenever it reaches
 * the configured batch size and once more at the end of each phase. A batch is sent one operation
 * at a time, or concurrently on the parallel-sync executor when more than one push thread is
 * configured. Every failure becomes an ERROR alert in a shared synchronized list, and push returns
 * that list with its size.
 */
package com.vmware.vidm.dirsynclib.sync.engine;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.connector.model.Alert;
import com.vmware.horizon.connector.model.AlertLevel;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.gateway.PushStatus;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUserGroupMembership;
import com.vmware.vidm.dirsynclib.gateway.models.SyncableEntity;
import com.vmware.vidm.dirsynclib.gateway.push.SyncableEntityProcessor;
import com.vmware.vidm.dirsynclib.gateway.push.SyncableEntityProcessorFactory;
import com.vmware.vidm.dirsynclib.model.directorysync.bulk.SyncRequestOperation;
import com.vmware.vidm.dirsynclib.model.directorysync.bulk.UserGroupMembershipSyncRequestOperation;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.MembershipSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ParentSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Takes Sync Action Plan and performs actual operations
 *
 */
@Component
public class DirectorySyncPushEngine {
    /**
     * Message key given to every alert built by getFailedSyncActionAlert.
     */
    public static final String DIRSYNC_FAILED_SYNC_ACTION_DETAIL = "dirsync.failedSyncActionDetail";
    private static final Logger logger = LoggerFactory.getLogger(DirectorySyncPushEngine.class);
    private static final String ALERT_WARN_TEMPLATE = "{}: {}"; // messageKey: keyArgs;
    private final SyncBatchConfiguration syncBatchConfiguration;
    private final SyncableEntityProcessorFactory processorFactory;
    private final ExecutorService executorService;
    /**
     * Read by sendRequest to choose the send path: 1, the default when the property is absent, or
     * any lower value sends sequentially; only values above 1 use parallelSendRequest.
     */
    @Value("${usergroup.sync.push.threads.count:1}")
    private int syncPushFixedThreadsCount;

    /**
     * The executor bean named executorServiceForParallelSync is used only by parallelSendRequest.
     */
    @Autowired
    public DirectorySyncPushEngine(final SyncBatchConfiguration syncBatchConfiguration,
                                   final SyncableEntityProcessorFactory processorFactory,
                                   @Qualifier("executorServiceForParallelSync") final ExecutorService executorService) {
        this.syncBatchConfiguration = syncBatchConfiguration;
        this.processorFactory = processorFactory;
        this.executorService = executorService;
    }

    /**
     * The phases run one after another on the calling thread, so all object batches are sent and
     * finished before the first membership batch starts.
     */
    public Pair<List<Alert>, Integer> push(@Nonnull final String tenantId,
                                           String directoryId,
                                           SyncActionPlan syncActionPlan,
                                           boolean isPhotoSync,
                                           final SyncExecution syncExecution) {
        final long startTime = System.currentTimeMillis();
        // Synchronized because parallelSendRequest adds alerts from several executor threads at
        // once; the same list gathers alerts from every phase.
        final List<Alert> alerts = Collections.synchronizedList(new ArrayList<Alert>());
        // Shared buffer for both phases; each phase flushes it before returning, so the membership
        // phase starts with an empty list.
        List<SyncRequestOperation<? extends SyncableEntity>> syncRequestOperationList = new ArrayList<>();

        pushSelfCanonicalObjects(tenantId, directoryId, syncActionPlan, isPhotoSync, alerts, syncRequestOperationList, syncExecution);

        pushMembershipObjects(tenantId, directoryId, syncActionPlan, alerts, syncRequestOperationList, syncExecution);

        pushParentObjects(tenantId, directoryId, syncActionPlan);

        final long endTime = System.currentTimeMillis();
        // Integer division truncates, so a push of 1999 ms is logged as 1 second.
        logger.info("Time taken to push the user & group details to service: {} seconds", (endTime - startTime) / 1000);

        // The count is taken after every send has finished, including parallel tasks, which are
        // joined, so no thread is still adding alerts.
        return Pair.of(alerts, alerts.size());
    }

    private void pushParentObjects(final @Nonnull String tenantId,
                                   String directoryId,
                                   SyncActionPlan syncActionPlan) {
        // Parent actions produce no requests; each one is only logged as a warning, so
        // nested-group changes in the plan are not applied.
        for (final ParentSyncAction action : syncActionPlan.getParentSyncActions()) {
            logger.warn("Parent object push. Nested groups are not supported - tenantId: {}, dirId: {}, action: {}",
                    tenantId, directoryId, action);
        }
    }

    private void pushSelfCanonicalObjects(final @Nonnull String tenantId,
                                          String directoryId,
                                          SyncActionPlan syncActionPlan,
                                          boolean isPhotoSync,
                                          List<Alert> alerts,
                                          List<SyncRequestOperation<? extends SyncableEntity>> syncRequestOperationList,
                                          final SyncExecution syncExecution) {
        for (ObjectSyncAction action : syncActionPlan.getObjectSyncActions()) {
            logger.info("Self canonical object push : {}", action);
            SyncRequestOperation<? extends SyncableEntity> syncRequestOperation = action.getSyncRequestOperation(isPhotoSync);
            // A null operation is skipped and does not count toward the batch size.
            if (syncRequestOperation != null) {
                syncRequestOperationList.add(syncRequestOperation);
            }

            // The equality check works because the list is cleared after each flush and grows by
            // at most one per pass; with a batch size of 3 and 7 operations, batches of 3 and 3 go
            // out here and the last 1 goes out in the check below.
            if (syncRequestOperationList.size() == syncBatchConfiguration.getBulkPushObjectBatchSize()) {
                pushAndClearList(tenantId, directoryId, alerts, syncRequestOperationList, syncExecution);
            }
        }

        if (!syncRequestOperationList.isEmpty()) {
            pushAndClearList(tenantId, directoryId, alerts, syncRequestOperationList, syncExecution);
        }
    }

    private void pushMembershipObjects(final @Nonnull String tenantId,
                                       String directoryId,
                                       SyncActionPlan syncActionPlan,
                                       List<Alert> alerts,
                                       List<SyncRequestOperation<? extends SyncableEntity>> syncRequestOperationList,
                                       final SyncExecution syncExecution) {
        final long startTime = System.currentTimeMillis();
        final int setSize = syncActionPlan.getMembershipSyncActions().size();
        logger.info("Begin pushing {} memberships", setSize);

        for (MembershipSyncAction action : syncActionPlan.getMembershipSyncActions()) {
            logger.debug("Membership object push : {}", action);

            addMembershipObjectToList(alerts, syncRequestOperationList, action);

            // Memberships are batched by their own size setting, independent of the object batch
            // size used in the first phase.
            if (syncRequestOperationList.size() == syncBatchConfiguration.getBulkPushMembersBatchSize()) {
                pushAndClearList(tenantId, directoryId, alerts, syncRequestOperationList, syncExecution);
            }
        }

        if (!syncRequestOperationList.isEmpty()) {
            pushAndClearList(tenantId, directoryId, alerts, syncRequestOperationList, syncExecution);
        }

        logger.info("Done pushing {} memberships, {} seconds elapsed", setSize, (System.currentTimeMillis() - startTime) / 1000);
    }

    private void addMembershipObjectToList(final List<Alert> alerts,
                                           final List<SyncRequestOperation<? extends SyncableEntity>> syncRequestOperationList,
                                           final MembershipSyncAction action) {
        // User and group are read before the switch; the three mapped cases dereference both, so a
        // null user or group there throws NullPointerException.
        final User user = action.getUser();
        final Group group = action.getGroup();
        Alert alert;

        // CREATE maps to POST and UPDATE to PUT, both carrying the direct-membership flag; DELETE
        // maps to DELETE and builds the membership without that flag.
        switch (action.getOperation()) {
            case CREATE:
                syncRequestOperationList.add(new UserGroupMembershipSyncRequestOperation(HttpMethod.POST, new SyncUserGroupMembership(user.getExternalId(),
                                                                                                                                     user.getUserName(),
                                                                                                                                     group.getExternalId(),
                                                                                                                                     group.getGroupName(),
                                                                                                                                     action.getDirect())));
                break;
            case UPDATE:
                syncRequestOperationList.add(new UserGroupMembershipSyncRequestOperation(HttpMethod.PUT, new SyncUserGroupMembership(user.getExternalId(),
                                                                                                                                    user.getUserName(),
                                                                                                                                    group.getExternalId(),
                                                                                                                                    group.getGroupName(),
                                                                                                                                    action.getDirect())));
                break;
            case DELETE:
                syncRequestOperationList.add(new UserGroupMembershipSyncRequestOperation(HttpMethod.DELETE, new SyncUserGroupMembership(user.getExternalId(),
                                                                                                                                        user.getUserName(),
                                                                                                                                        group.getExternalId(),
                                                                                                                                        group.getGroupName())));
                break;
            // Any other operation sends nothing for this action and is reported only as an ERROR
            // alert added straight to the shared list.
            default:
                logger.error("Unsupported operation: {}", action.getOperation());
                alert = getFailedSyncActionAlert("Unsupported operation: " + action.getOperation());
                logger.warn(ALERT_WARN_TEMPLATE, alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
                alerts.add(alert);
                break;
        }
    }

    @VisibleForTesting
    Alert getFailedSyncActionAlert(String message) {
        // Builds an ERROR failedSyncAction alert whose single key argument is the message, so the
        // warnings logged with ALERT_WARN_TEMPLATE read as the key, a colon, then the message.
        return new Alert(AlertLevel.ERROR, Alert.Type.failedSyncAction, DIRSYNC_FAILED_SYNC_ACTION_DETAIL, new String[]{message});
    }

    private void pushAndClearList(
        String tenantId, final String directoryId,
        final List<Alert> alerts,
        final List<SyncRequestOperation<? extends SyncableEntity>> syncRequestOperationList,
        final SyncExecution syncExecution) {
        // Clearing must come after the send returns; both send paths finish every operation first,
        // the parallel one by joining all tasks, so no task still reads the list when it is
        // emptied.
        sendRequest(tenantId, directoryId, syncRequestOperationList, alerts, syncExecution);
        syncRequestOperationList.clear();
    }

    /**
     * Pushes the given operations and adds an alert to {@code alerts} for each failed one.
     *
     * @param syncRequestOperationList operations to push
     */
    @VisibleForTesting
    void sendRequest(final @Nonnull String tenantId,
                     final @Nonnull String directoryId,
                     final @Nonnull List<SyncRequestOperation<? extends SyncableEntity>> syncRequestOperationList,
                     final @Nonnull List<Alert> alerts,
                     final SyncExecution syncExecution) {

        // Only values above 1 take the parallel path; otherwise operations go out one by one in
        // list order on the calling thread.
        if (syncPushFixedThreadsCount > 1) {
            parallelSendRequest(tenantId, directoryId, syncRequestOperationList, alerts, syncExecution);
        } else {
            final LinkedList<Pair<SyncRequestOperation<? extends SyncableEntity>, PushStatus>> statusList = new LinkedList<>();
            for (SyncRequestOperation<? extends SyncableEntity> requestOperation : syncRequestOperationList) {
                Class<? extends SyncableEntity> entityType = requestOperation.getSyncableEntity().getClass();
                // The processor is looked up by the entity's runtime class, so each entity subtype
                // needs its own registration in the factory.
                SyncableEntityProcessor<?> processor = this.processorFactory.getSyncableEntityProcessor(entityType);

                // A missing processor records an ERROR status instead of throwing, so the rest of
                // the batch still goes out.
                if (null == processor) {
                    statusList.add(Pair.of(requestOperation, new PushStatus(PushStatus.Status.ERROR, "Unsupported syncable entity type")));
                    continue;
                }

                try {
                    // get() blocks until this operation's future completes, so each operation
                    // waits for the previous one to finish.
                    statusList.add(Pair.of(requestOperation, processRequest(processor, tenantId, directoryId, requestOperation, syncExecution).get()));
                } catch (InterruptedException e) {
                    // A failed or interrupted operation gets an alert at once and no status entry,
                    // so its alert comes before the status-based alerts raised after the loop.
                    logSyncError(alerts, e);
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logSyncError(alerts, e);
                }
            }

            // Status alerts are raised only after every operation has been attempted; successes
            // produce just a debug log.
            for (final Pair<SyncRequestOperation<? extends SyncableEntity>, PushStatus> status : statusList) {
                final SyncRequestOperation<? extends SyncableEntity> requestOperation = status.getLeft();
                collectAlerts(status, requestOperation, alerts);
            }
        }
    }

    void parallelSendRequest(final @Nonnull String tenantId,
                             final @Nonnull String directoryId,
                             final @Nonnull List<SyncRequestOperation<? extends SyncableEntity>> syncRequestOperationList,
                             final @Nonnull List<Alert> alerts,
                             final SyncExecution syncExecution) {
        // One task per operation is submitted to the parallel-sync executor, and join waits for
        // all of them, so the method returns only once the whole batch is done; alerts arrive in
        // completion order, not list order.
        CompletableFuture.allOf(syncRequestOperationList.stream()
                .map(requestOperation -> CompletableFuture.runAsync(() -> {
                    final Class<? extends SyncableEntity> entityType = requestOperation.getSyncableEntity().getClass();
                    final SyncableEntityProcessor<?> processor = this.processorFactory.getSyncableEntityProcessor(entityType);

                    if (null == processor) {
                        final Pair<SyncRequestOperation<? extends SyncableEntity>, PushStatus> errorStatus =
                                Pair.of(requestOperation, new PushStatus(PushStatus.Status.ERROR, "Unsupported syncable entity type"));
                        // Unlike the sequential path, each task raises its own alert at once,
                        // which is why the alert list must be synchronized.
                        collectAlerts(errorStatus, requestOperation, alerts);
                        return;
                    }

                    // Only InterruptedException and ExecutionException are caught here; an
                    // IllegalArgumentException from processRequest completes this task
                    // exceptionally, and join then throws a CompletionException once all tasks
                    // have ended.
                    try {
                        final Pair<SyncRequestOperation<? extends SyncableEntity>, PushStatus> status = Pair.of(requestOperation,
                                processRequest(processor, tenantId, directoryId, requestOperation, syncExecution).get());
                        collectAlerts(status, requestOperation, alerts);
                    } catch (InterruptedException e) {
                        logSyncError(alerts, e);
                        // Restore interrupted state...
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        logSyncError(alerts, e);
                    }
                }, executorService))
                .toArray(CompletableFuture[]::new)).join();
    }

    /**
     * status.getLeft() and requestOperation are the same operation at every call site; the alert
     * text is built from requestOperation.
     */
    private void collectAlerts(final Pair<SyncRequestOperation<? extends SyncableEntity>, PushStatus> status,
                               final SyncRequestOperation<? extends SyncableEntity> requestOperation,
                               final List<Alert> alerts) {
        final PushStatus pushStatus = status.getRight();
        logger.debug("Entity synced {} {}", status.getLeft().getSyncableEntity().getId(), pushStatus);

        // Any status other than SUCCESS raises an alert; for entity id u1 sent with PUT and error
        // message conflict, the argument reads "u1 PUT - conflict".
        if (pushStatus.getStatus() != PushStatus.Status.SUCCESS) {
            final Alert alert = getFailedSyncActionAlert(requestOperation.getSyncableEntity().getId() + " " +
                                                                 requestOperation.getHttpMethod() + " - " +
                                                                 pushStatus.getErrorMessage());
            logger.warn(ALERT_WARN_TEMPLATE, alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
            alerts.add(alert);
        }
    }

    private void logSyncError(final @Nonnull List<Alert> alerts, final Exception e) {
        logger.error("Error pushing bulk sync data", e);
        // The alert argument is the exception message; a null message shows as the text null in
        // the warning line, because String.join writes null elements that way.
        final Alert alert = getFailedSyncActionAlert(e.getMessage());
        logger.warn(ALERT_WARN_TEMPLATE, alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
        alerts.add(alert);
    }

    private CompletableFuture<PushStatus> processRequest(final @Nonnull SyncableEntityProcessor processor,
                                                         final @Nonnull String tenantId,
                                                         final @Nonnull String directoryId,
                                                         @Nonnull
                                                         SyncRequestOperation<? extends SyncableEntity> requestOperation,
                                                         final SyncExecution syncExecution) {
        // Raw types let the wildcard-typed entity reach the processor without a cast; matching the
        // entity to a suitable processor relies on the class lookup the callers do.
        CompletableFuture future;

        switch (requestOperation.getHttpMethod()) {
            case POST:
                future = processor.processPost(tenantId, directoryId, requestOperation.getSyncableEntity(), syncExecution);
                break;
            case PUT:
                future = processor.processPut(tenantId, directoryId, requestOperation.getSyncableEntity(), syncExecution);
                break;
            case DELETE:
                // Deletes take no SyncExecution, unlike posts and puts.
                future = processor.processDelete(tenantId, directoryId, requestOperation.getSyncableEntity());
                break;
            default:
                // Reached only for methods other than POST, PUT and DELETE; the sequential path
                // catches only the checked get() failures, so this exception propagates out of
                // sendRequest and push.
                throw new IllegalArgumentException("Unexpected HTTP method: " + requestOperation.getHttpMethod());
        }
        return future;
    }
}
