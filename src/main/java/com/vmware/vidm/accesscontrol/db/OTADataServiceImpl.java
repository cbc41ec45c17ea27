/*
 * Stores, looks up and deletes OTA records through the repository, running each asynchronous
 * operation on the injected database executor and returning a CompletableFuture. Failures in these
 * futures are passed to convertAndThrow from the parent class, except in lookups by hashed value,
 * where an EmptyResultDataAccessException becomes an empty Optional. Deleting a single record
 * first runs that lookup and then deletes the entity it finds. Inputs are cast to OTADb, so
 * records built with aOTA satisfy those casts.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.util.concurrent.CompletableFuture.runAsync;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.OTADataService;
import com.vmware.vidm.accesscontrol.db.entity.OTADb;
import com.vmware.vidm.accesscontrol.db.repository.OTARepository;
import com.vmware.vidm.accesscontrol.model.OTA;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * Async access to OTA records, which are looked up by their hashed value.
 */
@Slf4j
@Service
@Nonnull
public class OTADataServiceImpl extends AbstractDataServiceImpl implements OTADataService {

    private OTARepository repository;

    /**
     * Every asynchronous task and continuation in this class runs on this executor, the bean
     * qualified as dbOperationsExecutor.
     */
    private ContextPassingExecutor executor;

    @Autowired
    public OTADataServiceImpl(OTARepository repository, @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    @Override
    public OTA aOTA() {
        // Returns the database entity type, so objects built here pass the OTADb checks in saveOta
        // and deleteAll.
        return new OTADb();
    }

    @Override
    public CompletableFuture<OTA> addOta(OTA ota) {
        // saveOta runs on the executor, and any failure goes to convertAndThrow; the debug line is
        // logged only if the chain still completes normally after that.
        return supplyAsync(() -> saveOta(ota), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(createdOta -> {
                    log.debug("Successfully created Ota");
                    return createdOta;
                });
    }

    @Override
    public OTA saveOta(OTA ota) {
        // The value returned by withCreatedDate must be an OTADb; otherwise asOtaDb throws
        // IllegalArgumentException and nothing is saved.
        return repository.save(asOtaDb(ota.withCreatedDate()));
    }

    @Override
    public CompletableFuture<Void> deleteOta(OTA ota) {
        // Only the argument's hashed value is used. The stored entity is what gets deleted, and a
        // missing one is a no-op.
        return getHashedOta(ota.getHashedOta()).thenAcceptAsync
                (otaOptional -> otaOptional.ifPresent(otaFetched -> repository.delete((OTADb) otaFetched)
                ), executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<OTA>> getAllExpiredOtas() {
        // now() is read when the task runs on the executor. Records expiring at exactly that
        // instant are not returned.
        return supplyAsync(() -> repository.findAllByExpirationBefore(LocalDateTime.now(ZoneOffset.UTC)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> deleteAll(List<OTA> otaList) {
        // Every element must be an OTADb, otherwise the cast fails inside the task.
        return runAsync(() -> repository.deleteAll(asOTADbList(otaList)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<OTA>> getHashedOta(String hashedOtaToken) {
        return supplyAsync(() -> repository.findByHashedOta(hashedOtaToken), executor)
                .handleAsync((otaDb, ex) -> {
                    if (ex != null) {
                        handleException(ex);
                    }
                    return Optional.ofNullable(otaDb);
                }, executor);
    }

    @Override
    public OTA fetchOta(String hashedOta) {
        // Synchronous, and may return null.
        return repository.findByHashedOta(hashedOta);
    }

    private List<OTADb> asOTADbList(List<OTA> otaList) {
        // If any element is not an OTADb, this throws ClassCastException before
        // repository.deleteAll is called, so none of the list is deleted.
        return otaList.stream().map(OTADb.class::cast).collect(Collectors.toList());
    }

    private OTADb asOtaDb(Object obj) {
        if (!(obj instanceof OTADb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }

        return (OTADb) obj;
    }

    private void handleException(Throwable ex) {
        // The cleansed exception is used only for the log message and to detect the empty-result
        // case.
        Exception cleansedEx = (Exception) ExceptionUtils.cleanseTop(ex);
        log.warn("Exception occurred while fetching from db : {}", cleansedEx.getLocalizedMessage());
        if (cleansedEx instanceof EmptyResultDataAccessException) {
            return;
        }
        // The original throwable is passed on here, not the cleansed one.
        convertAndThrow(ex);
    }
}
