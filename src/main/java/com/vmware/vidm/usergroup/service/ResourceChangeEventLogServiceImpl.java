/*
 * Keeps a log of resource change events for user and group memberships and purges old entries on a
 * schedule. Callers pass user or group internal ids, which are turned into membership ids through
 * MembershipDataService; each id becomes one log entry saved in bulk, and the
 * EntityOperationListener is told once per call if anything was written. The purge job runs on
 * every instance, but the work goes through a distributed lock keeper named after this job and
 * this host. The lock keeper and the purge age are the only state shared between scheduled runs.
 */
package com.vmware.vidm.usergroup.service;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.usergroup.datastore.MembershipDataService;
import com.vmware.vidm.usergroup.datastore.ResourceChangeEventLogDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ResourceChangeEventLogFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;
import com.vmware.vidm.usergroup.utils.MetricsPublisherService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class ResourceChangeEventLogServiceImpl implements ResourceChangeEventLogService {

    private final DistributedLockKeeper lockKeeper;
    private final ResourceChangeEventLogDataService resourceChangeEventLogDataService;
    private final MetricsPublisherService metricsPublisherService;
    private final MembershipDataService membershipDataService;
    private final ContextPassingExecutor executor;
    private final ResourceChangeEventLogFactory resourceChangeEventLogFactory;
    private final EntityOperationListener entityOperationListener;

    // Defaults to 2 days
    @Value("${usergroup.resourcechangeevent.delete.durationInMinutes.before:2880}")
    private long resourceChangeEventLogPurgeDurationInMinutesBefore = 2880L;

    // 90 minutes by default
    @Value("${usergroup.resourcechangeevent.delete.lockExtensionDurationInMinutes:90}")
    private long lockExtensionDurationInMinutes = 90L;

    private static final String LOCK_NAME = "deleteResourceChangeEventLogsJob";
    public static final String DELETE_RESOURCE_CHANGE_EVENT_LOG_ENTRIES = "deleteResourceChangeEventLogEntries";

    /**
     * Passed as-is to the lock keeper; its meaning is defined by DistributedLockKeeper.
     */
    public static final int FAULT_TOLERANCE_FACTOR = 2;

    private static final Logger log = LoggerFactory.getLogger(ResourceChangeEventLogServiceImpl.class);

    @Autowired
    public ResourceChangeEventLogServiceImpl(
            final DistributedLockService distributedLockService,
            final ResourceChangeEventLogDataService resourceChangeEventLogDataService,
            final MetricsPublisherService metricsPublisherService,
            final MembershipDataService membershipDataService,
            final ResourceChangeEventLogFactory resourceChangeEventLogFactory,
            final EntityOperationListener entityOperationListener,
            final @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) throws UnknownHostException {
        // The supplier reads the field when called, not when built, so the value set by field
        // injection after the constructor runs is the one used, not the 90-minute initializer.
        final Supplier<Duration> extensionIntervalSupplier = () -> Duration.ofMinutes(lockExtensionDurationInMinutes);
        // The host name is the lock owner's identity, so instances on different hosts compete for
        // the same named lock.
        this.lockKeeper = distributedLockService.getLockKeeper(LOCK_NAME, getInstanceName(), extensionIntervalSupplier)
                .withFaultToleranceFactor(FAULT_TOLERANCE_FACTOR);
        this.metricsPublisherService = metricsPublisherService;
        this.membershipDataService = membershipDataService;
        this.resourceChangeEventLogDataService = resourceChangeEventLogDataService;
        this.resourceChangeEventLogFactory = resourceChangeEventLogFactory;
        this.entityOperationListener = entityOperationListener;
        this.executor = executor;
    }

    /**
     * An UnknownHostException here escapes the constructor, so the bean is not created.
     */
    private String getInstanceName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    @VisibleForTesting
    protected void setResourceChangeEventLogPurgeDurationInMinutesBefore(long resourceChangeEventLogPurgeDurationInMinutesBefore) {
        this.resourceChangeEventLogPurgeDurationInMinutesBefore = resourceChangeEventLogPurgeDurationInMinutesBefore;
    }

    /**
     * Returns a future that completes after the entries are written and the listener is notified;
     * it yields no count to the caller.
     */
    @Override
    public CompletableFuture<Void> createMembershipResourceChangeEventEntriesForGivenResourceType(String tenantId, ProvisioningResourceType provisioningResourceType, Set<Long> resourceInternalIdList) {
        // Anything other than USER or GROUP gives a failed future rather than a thrown exception,
        // so callers see the error only through the future. A null type would throw a
        // NullPointerException here.
        if (!provisioningResourceType.equals(ProvisioningResourceType.USER) && !provisioningResourceType.equals(ProvisioningResourceType.GROUP))
            return CompletableFutures.failed(new IllegalArgumentException("Invalid resourceType passed"));
        return getMembershipProvisioningStateIdList(tenantId, provisioningResourceType, resourceInternalIdList)
                .thenComposeAsync(provisioningStateInternalIdSet -> {
                    // With no membership ids nothing is written, and the next stage sees an empty
                    // list.
                    if (!provisioningStateInternalIdSet.isEmpty()) {
                        // One entry per membership id, each built by the factory with both flags
                        // false; for ids [7, 9] two entries are created in one createAll call.
                        return resourceChangeEventLogDataService.createAll(
                                provisioningStateInternalIdSet
                                        .stream()
                                        .map(internalId -> resourceChangeEventLogFactory.createForMembershipResource(tenantId, internalId, false, false))
                                        .collect(Collectors.toList())
                        );
                    } else {
                        return CompletableFuture.completedFuture(Collections.emptyList());
                    }
                }, executor).thenAcceptAsync(resourceChangeEventLogCreatedCount -> {
                    // The listener is called once per tenant, not once per entry, and only when
                    // createAll returned at least one entry.
                    if (!resourceChangeEventLogCreatedCount.isEmpty()) {
                        entityOperationListener.postCreateResourceChangeEventLogEntry(tenantId);
                    }
                }, executor);
    }

    /**
     * USER ids are looked up by user id and GROUP ids by group id; either way the result is a list
     * of membership internal ids.
     */
    private CompletableFuture<List<Long>> getMembershipProvisioningStateIdList(String tenantId, ProvisioningResourceType provisioningResourceType, Set<Long> resourceInternalIdList) {
        if (provisioningResourceType == ProvisioningResourceType.USER) {
            return membershipDataService.findAllByUserIdIn(tenantId, resourceInternalIdList);
        } else if (provisioningResourceType == ProvisioningResourceType.GROUP) {
            return membershipDataService.findAllIdsByGroupIdIn(tenantId, resourceInternalIdList);
        }
        // Reached only for types other than USER and GROUP, which the public caller already
        // rejects.
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    /**
     * Spring's random property gives each instance a start delay of 10 to 60 minutes, which
     * spreads out the instances' first tries. The fixed delay (one hour by default) counts from
     * when this method returns. The method returns once the async chain is set up, not when the
     * delete finishes.
     */
    @Scheduled(initialDelayString = "${random.int[600000,3600000]}",
            fixedDelayString = "${usergroup.resourceChangeEvent.delete.fixed.delayInMillis:3600000}")
    @VisibleForTesting
    protected void deleteResourceChangeEventLogEntries() {
        log.info("Trying to start " + DELETE_RESOURCE_CHANGE_EVENT_LOG_ENTRIES + " job");
        // An empty Optional from the lock keeper becomes 0. Any failure, from the lock or the
        // delete, is cleansed and published as a background job exception metric, then swallowed
        // so the schedule keeps running.
        lockKeeper.executeInSync(this::onLockAcquire)
                .thenApply(optionalInteger -> optionalInteger.orElse(0))
                .exceptionally(e -> {
                    final Throwable throwable = ExceptionUtils.cleanse(e);
                    metricsPublisherService.publishBackgroundJobExceptionMetric(DELETE_RESOURCE_CHANGE_EVENT_LOG_ENTRIES, throwable);
                    return null;
                });
    }

    /**
     * Called by the lock keeper once it holds the lock; calling it directly skips the lock.
     */
    @VisibleForTesting
    protected CompletableFuture<Integer> onLockAcquire() {
        log.info("Starting " + DELETE_RESOURCE_CHANGE_EVENT_LOG_ENTRIES + " task");
        // With the default 2880 minutes, a run at 10:00 UTC deletes entries older than 10:00 UTC
        // two days earlier. LocalDateTime carries no zone, so the cutoff is only right if stored
        // timestamps are also UTC.
        return resourceChangeEventLogDataService.deleteAll(
                LocalDateTime.now(Clock.systemUTC()).minusMinutes(resourceChangeEventLogPurgeDurationInMinutesBefore));
    }
}
