/*
 * Runs each ReportingState read and write on the database executor and returns its future. Lookups
 * use the read-only repository and cast every entity to the model type. save, update and delete
 * use the writable repository. save fills a missing id and created time, and update always
 * overwrites the updated time. Every failure goes through the inherited convertAndThrow.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.ReportingStateDb;
import com.vmware.vidm.usergroup.datastore.migration.reporting.ReportingStateDataService;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;
import com.vmware.vidm.usergroup.readonly.datastore.ReportingStateReadOnlyRepository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the state of migration report runs. Every method casts between ReportingState and
 * ReportingStateDb, so passing any other implementation fails with ClassCastException.
 */
@Service
public class ReportingStateRdsDataService extends AbstractRdsDataService implements ReportingStateDataService {

    private final ReportingStateRepository repository;
    private final ReportingStateReadOnlyRepository readOnlyRepository;
    private final ContextPassingExecutor executor;

    /**
     * Spring injects the executor by its dbOperationsExecutor qualifier and resolves the two
     * repositories by type.
     */
    @Autowired
    public ReportingStateRdsDataService(ReportingStateRepository repository,
                                        ReportingStateReadOnlyRepository readOnlyRepository,
                                        @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.readOnlyRepository = readOnlyRepository;
        this.executor = executor;
    }

    /**
     * Newest first, by created time.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<ReportingState>> getAllByReportingStatusesOrderedByLatestCreatedTime(
            String tenantId, Integer directoryId, Set<ReportingStatus> reportingStatuses) {
        // The statuses are matched as a set. Mapping the stream keeps the repository's order, so
        // the list stays newest first.
        return CompletableFuture.supplyAsync(() -> readOnlyRepository
                        .getAllByTenantIdAndConfigIdAndReportingStatusInOrderByCreatedTimeDesc(tenantId, directoryId,
                                reportingStatuses), executor)
                .<List<ReportingState>>thenApply(reportingStates -> reportingStates.stream()
                        .map(ReportingState.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow);
    }

    /**
     * A state without an id gets a random one, and one without a created time gets the current
     * UTC time.
     */
    @Override
    public CompletableFuture<ReportingState> save(ReportingState reportingState) {
        // The cast runs on the caller's thread, so a ReportingState that is not a ReportingStateDb
        // throws at once rather than failing the future.
        final ReportingStateDb reportingStateDb = (ReportingStateDb) reportingState;
        if (reportingStateDb.getId() == null) {
            // This changes the caller's object, so the caller sees the generated id even if the
            // write later fails.
            reportingStateDb.setId(UUID.randomUUID());
        }
        // A created time that is already set is kept, so saving the same state again does not move
        // it.
        if (reportingStateDb.getCreatedTime() == null) {
            reportingStateDb.setCreatedTime(RepositoryUtil.getCurrentDateTime());
        }
        // exceptionally comes before thenApply here. The identity function only widens the
        // future's type from ReportingStateDb to ReportingState.
        return CompletableFuture.supplyAsync(() -> repository.save(reportingStateDb), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    /**
     * Stamps the current UTC time as the updated time.
     */
    @Override
    public CompletableFuture<ReportingState> update(ReportingState reportingState) {
        final ReportingStateDb reportingStateDb = (ReportingStateDb) reportingState;
        // Only the updated time is stamped; id and created time are written exactly as they are on
        // the object.
        final LocalDateTime now = RepositoryUtil.getCurrentDateTime();
        reportingStateDb.setUpdatedTime(now);
        // This is the same repository save that save uses, so every field of the object is
        // written, not just the updated time.
        return CompletableFuture.supplyAsync(() -> repository.save(reportingStateDb), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Page<ReportingState>> getAllByTenantId(final String tenantId, final Pageable pageable) {
        // Page.map keeps the page's paging and total count and changes only the element type.
        return CompletableFuture.supplyAsync(() -> readOnlyRepository.getAllByTenantId(tenantId, pageable), executor)
                .<Page<ReportingState>>thenApply(page -> page.map(ReportingState.class::cast))
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> delete(final List<ReportingState> reportingStates) {
        // The elements are cast on the caller's thread, so a wrong type throws before any row is
        // deleted.
        final List<ReportingStateDb> reportingStateDbs = reportingStates.stream()
                .map(ReportingStateDb.class::cast)
                .collect(Collectors.toList());
        // runAsync completes with null once deleteAll returns; an empty list still makes the
        // repository call.
        return CompletableFuture.runAsync(() -> repository.deleteAll(reportingStateDbs), executor)
                .exceptionally(this::convertAndThrow);
    }
}
