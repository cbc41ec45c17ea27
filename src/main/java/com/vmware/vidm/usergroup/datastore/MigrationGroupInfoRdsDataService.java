/*
 * Runs each migration group operation asynchronously: the repository call goes into a lambda on
 * the injected database executor, and the future is returned at once. The save and the delete use
 * the writable repository, and the lookup uses the read-only one. Returned entities are cast to
 * MigrationGroupInfo one by one. Failures go through the inherited convertAndThrow, except that
 * saveAll first maps a data integrity violation to its own exception.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationGroupInfoDb;
import com.vmware.vidm.usergroup.datastore.exception.MigrationGroupInfoDataIntegrityException;
import com.vmware.vidm.usergroup.datastore.repository.MigrationGroupInfoRepository;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.readonly.datastore.MigrationGroupInfoReadOnlyRepository;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores what a migration report learned about groups in a target system. Every element must be a
 * MigrationGroupInfoDb, or the cast fails.
 */
@Service
public class MigrationGroupInfoRdsDataService extends AbstractRdsDataService implements MigrationGroupInfoDataService {

    /**
     * Writable repository, used by saveAll and deleteAll.
     */
    private final MigrationGroupInfoRepository repository;
    /**
     * Read-only repository, used only by the lookup by target list.
     */
    private final MigrationGroupInfoReadOnlyRepository readOnlyRepository;
    /**
     * Executor qualified as dbOperationsExecutor; every repository call of this class runs on it,
     * not on the caller's thread.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public MigrationGroupInfoRdsDataService(MigrationGroupInfoRepository repository,
                                            MigrationGroupInfoReadOnlyRepository readOnlyRepository,
                                            @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.readOnlyRepository = readOnlyRepository;
        this.executor = executor;
    }

    /**
     * A row that breaks a uniqueness rule (the same group of a target system saved twice) fails
     * the future with MigrationGroupInfoDataIntegrityException.
     */
    @Override
    public CompletableFuture<List<MigrationGroupInfo>> saveAll(List<MigrationGroupInfo> migrationGroupInfoList) {
        // The stream is collected before supplyAsync, so a non-entity element throws
        // ClassCastException on the caller's thread instead of failing the future.
        final List<MigrationGroupInfoDb> migrationGroupInfoDbs = migrationGroupInfoList.stream()
                .map(MigrationGroupInfoDb.class::cast)
                .collect(Collectors.toList());
        // The type witness makes thenApply produce a List of MigrationGroupInfo from the saved
        // entities.
        return CompletableFuture.supplyAsync(() -> repository.saveAll(migrationGroupInfoDbs), executor)
                .<List<MigrationGroupInfo>>thenApply(saved -> saved.stream()
                        .map(MigrationGroupInfo.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(throwable -> {
                    // In this stage the throwable can arrive wrapped in a CompletionException, so
                    // the instanceof test is made on what cleanseTop returns, not on the raw
                    // throwable.
                    if (ExceptionUtils.cleanseTop(throwable) instanceof DataIntegrityViolationException) {
                        // Throwing inside exceptionally completes the returned future
                        // exceptionally with this exception.
                        throw new MigrationGroupInfoDataIntegrityException(ExceptionUtils.cleanseTop(throwable));
                    }
                    // Any other failure goes to the inherited convertAndThrow, whose generic
                    // return type lets it stand as the lambda's result.
                    return convertAndThrow(throwable);
                });
    }

    /**
     * Returns the tenant's rows for provisioning configuration targetListId whose resource id in
     * the target is in groupIds, cast to the model type.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<MigrationGroupInfo>> getAllByResourceIdInTargetList(String tenant, Integer targetListId,
                                                                                      Set<String> groupIds) {
        return CompletableFuture.supplyAsync(() -> readOnlyRepository
                        .getAllByTenantIdAndProvisioningConfigIdAndResourceIdInTargetIn(tenant, targetListId, groupIds), executor)
                .<List<MigrationGroupInfo>>thenApply(found -> found.stream()
                        .map(MigrationGroupInfo.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Deletes the groups of one provisioning configuration; returns how many rows went.
     */
    @Override
    public CompletableFuture<Integer> deleteAll(String tenant, Integer targetListId) {
        // The repository already returns the deleted count, so the future needs no mapping step.
        return CompletableFuture.supplyAsync(() -> repository.deleteAllMigrationGroupInfoObjects(tenant, targetListId), executor)
                .exceptionally(this::convertAndThrow);
    }
}
