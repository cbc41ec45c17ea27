/*
 * Keeps the system's read-only status and its reason as a single stored row, written and read
 * through the shared database executor. Writing saves and flushes the given entity at once.
 * Reading loads every row and expects at most one.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.ReadOnlyInfoDataService;
import com.vmware.vidm.accesscontrol.db.entity.ReadOnlyInfoDb;
import com.vmware.vidm.accesscontrol.db.repository.ReadOnlyInfoRepository;
import com.vmware.vidm.accesscontrol.model.ReadOnlyInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ReadOnlyInfoDataServiceImpl extends AbstractDataServiceImpl implements ReadOnlyInfoDataService {

    private final ReadOnlyInfoRepository readOnlyInfoRepository;

    private final ContextPassingExecutor executor;

    /**
     * Both dependencies arrive through the constructor, with the executor picked by its bean
     * qualifier, so the fields can stay final.
     */
    public ReadOnlyInfoDataServiceImpl(final ReadOnlyInfoRepository readOnlyInfoRepository,
                                       @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.readOnlyInfoRepository = readOnlyInfoRepository;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<ReadOnlyInfo> createOrUpdateReadOnlyInfo(final ReadOnlyInfo readOnlyInfo) {
        log.info("Creating readonly info with status: {} and comment: {}", readOnlyInfo.getStatus(), readOnlyInfo.getReason());

        return supplyAsync(() -> {
            final ReadOnlyInfoDb readOnlyInfoDb = asReadOnlyInfoDb(readOnlyInfo);
            // saveAndFlush writes to the database at once rather than at transaction end, so a
            // read that follows sees the new status.
            return readOnlyInfoRepository.saveAndFlush(readOnlyInfoDb);
        }, executor).exceptionally(this::convertAndThrow)
                .thenApply(createdReadOnlyInfo -> {
                    log.info("Successfully created readonly info with status: {} and comment: {}",
                            createdReadOnlyInfo.getStatus(), createdReadOnlyInfo.getReason());
                    return createdReadOnlyInfo;
                });
    }

    @Override
    public CompletableFuture<Optional<ReadOnlyInfo>> getReadOnlyInfo() {
        // All rows are loaded and counted: none gives an empty Optional and one gives that row.
        return supplyAsync(readOnlyInfoRepository::findAll, executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(readOnlyInfoDbs -> {
                    if (readOnlyInfoDbs.size() == 1) {
                        return Optional.of(readOnlyInfoDbs.get(0));
                    } else if (readOnlyInfoDbs.size() > 1) {
                        // This throws in a stage after the exceptionally handler, so it skips
                        // convertAndThrow and reaches callers as a CompletionException wrapping
                        // the IllegalStateException.
                        throw new IllegalStateException("More than one readonly info found");
                    } else {
                        return Optional.empty();
                    }
                });
    }

    /**
     * Rejects model objects that are not the entity class with an IllegalArgumentException naming
     * the class. The create method calls it inside its async task.
     */
    private ReadOnlyInfoDb asReadOnlyInfoDb(final Object obj) {
        if (!(obj instanceof ReadOnlyInfoDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }

        return (ReadOnlyInfoDb) obj;
    }
}
