/*
 * Asynchronous data service for crypto key records. Reads go through repository query methods that
 * already return futures, while saves and deletes are submitted to the injected datastore
 * executor; batched writes go through the custom repository so they share one transaction. Each
 * returned future is chained through convertAndThrow, which maps failures to the project's
 * persistence exceptions. Model objects are cast to the JPA entity before writing, so callers must
 * pass CryptoKeysDb instances such as those from newCryptoKeys or from these reads.
 */
package com.vmware.vidm.crypto.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.datastore.WriteOperation;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.crypto.datastore.entity.CryptoKeysDb;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;
import com.vmware.vidm.crypto.datastore.model.CryptoKeysDataService;
import com.vmware.vidm.crypto.datastore.model.KeyStatus;

import jakarta.persistence.OptimisticLockException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Store Service.
 */
@Service
@ParametersAreNonnullByDefault
public class CryptoKeysDataServiceImpl implements CryptoKeysDataService {

    private static final Logger log = LoggerFactory.getLogger(CryptoKeysDataServiceImpl.class);
    /**
     * Runs writes and deletes; it is the bean named by DATASTORE_EXECUTOR_NAME, the same executor
     * the repository's async queries name.
     */
    private final ContextPassingExecutor executor;
    private final CryptoKeysRepository repository;
    private final CryptoKeysCustomRepository customRepository;

    @Autowired
    public CryptoKeysDataServiceImpl(CryptoKeysCustomRepository customRepository,
                                     CryptoKeysRepository repository,
                                     @Qualifier(DataStoreConstants.DATASTORE_EXECUTOR_NAME)ContextPassingExecutor executor) {
        this.customRepository = customRepository;
        this.executor = executor;
        this.repository = repository;
    }

    @Override
    public CryptoKeys newCryptoKeys() {
        // Returns the JPA entity type, which is the only CryptoKeys implementation the write
        // methods accept.
        return new CryptoKeysDb();
    }

    @Override
    public CompletableFuture<List<CryptoKeys>> getCryptoKeys(
            String keyContainer) {

        // The failure handler comes before the copy, and the copy into ArrayList widens the entity
        // list to List<CryptoKeys>.
        return repository.findByKeyContainer(keyContainer)
                .exceptionally(this::convertAndThrow)
                .thenApply(ArrayList::new);
    }

    @Override
    public CompletableFuture<Optional<CryptoKeys>> getCryptoKeysByIdAndKeyContainer(
            String keyContainer, String certificateId) {

        // Only the first match is used; no match gives an empty Optional.
        return repository.findByKeyContainerAndId(keyContainer, certificateId)
                         .thenApply(list -> {
                             CryptoKeys cryptoKeys = null;
                             if (!list.isEmpty()) {
                                 cryptoKeys = list.get(0);
                             }
                             return Optional.ofNullable(cryptoKeys);
                         })
                         .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<CryptoKeys>> getCryptoKeysByKidAndKeyContainer(final String keyContainer,
                                                                                     final String kid) {
        // The query yields null when no key has that kid, which becomes an empty Optional; the
        // type witness widens the entity to CryptoKeys.
        return repository.findCryptoKeysDbByKeyContainerAndKid(keyContainer, kid)
                         .thenApply(Optional::<CryptoKeys>ofNullable)
                         .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<CryptoKeys>> getCryptoKeysByStatus(final String keyContainer,
                                                                     final KeyStatus keyStatus,
                                                                     final boolean scanIndexForward) {

        CompletableFuture<List<CryptoKeysDb>> list;

        // True reads oldest first by timestamp, false newest first; status is matched on its
        // string form from getStatus.
        if (scanIndexForward) {
            list = repository.findByKeyContainerAndStatusOrderAsc(keyContainer, keyStatus.getStatus());
        } else {
            list = repository.findByKeyContainerAndStatusOrderDesc(keyContainer, keyStatus.getStatus());
        }

        return list
                .exceptionally(this::convertAndThrow)
                .thenApply(ArrayList::new);
    }

    @Override
    public CompletableFuture<List<CryptoKeys>> getCryptoKeysByKeyContainerAndKeyStatusAndExpiry(
                   String keyContainer, KeyStatus keyStatus, LocalDateTime expiredAt) {

        // Keeps keys of the container whose status differs from the given one and whose expiry is
        // absent or not before expiredAt; a key expiring exactly at that time is kept because the
        // query uses >=.
        CompletableFuture<List<CryptoKeysDb>> list = repository.
                findByKeyContainerAndKeyStatusNotAndExpiredAtIsNullOrExpiredAtGreaterThanEqual(
                keyContainer,
                keyStatus.getStatus(),
                expiredAt);

        return list.exceptionally(this::convertAndThrow)
                   .thenApply(ArrayList::new);
    }

    @Override
    @TraceSubsegment
    public CompletableFuture<CryptoKeys> saveCryptoKey(CryptoKeys cryptoKey) {
        // The save runs on the executor; a non-entity argument makes asCryptoKeysDb throw inside
        // the task, which convert turns into a PersistenceException, and identity widens the saved
        // entity to CryptoKeys.
        return CompletableFuture
                .supplyAsync(() -> repository.save(asCryptoKeysDb(cryptoKey)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    @TraceSubsegment
    public CompletableFuture<List<CryptoKeys>> saveCryptoKeys(
            List<CryptoKeys> cryptoKeys) {
        // Null or empty input completes at once with an empty list and no database call.
        if (CollectionUtils.isEmpty(cryptoKeys)) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        // Each key is saved in its own executor task, so the saves are not one transaction and a
        // failure in one does not undo the others.
        List<CompletableFuture<CryptoKeys>> futures = cryptoKeys.stream()
                .map(this::add)
                .collect(Collectors.toList());
        return CompletableFutures.allOf(futures);
    }

    @Override
    @TraceSubsegment
    public CompletableFuture<Void> deleteCryptoKeysByKeyStatus(final String keyContainer, final KeyStatus keyStatus) {
        // Reads the matching keys oldest first, then deletes them one by one by id on the
        // executor.
        return getCryptoKeysByStatus(keyContainer, keyStatus, true)
                .thenCompose(this::deleteCryptoKeys)
                .exceptionally(this::convertAndThrow);
    }


    @Override
    @TraceSubsegment
    public CompletableFuture<Void> deleteCryptoKey(CryptoKeys cryptoKey) {
        log.info("deleteCryptoKey {}", cryptoKey);
        // Deletes by id only, so other fields of the passed object play no part.
        return CompletableFuture.runAsync(() -> repository.deleteById(cryptoKey.getId()), executor)
                   .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<CryptoKeys> updateCryptoKey(final CryptoKeys cryptoKey) {
        // Same path as saveCryptoKey: save on the executor, failures converted, result widened to
        // CryptoKeys.
        return CompletableFuture
                .supplyAsync(() -> repository.save(asCryptoKeysDb(cryptoKey)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Void> transactionWrite(
            List<Pair<WriteOperation, CryptoKeys>> transactionWriteObjectsWithOperations) {
        // The whole list goes to one call of the custom repository, whose transactional method
        // applies it as a single transaction on an executor thread.
        return CompletableFuture
                .runAsync(() -> customRepository.transactionWriteOperations(transactionWriteObjectsWithOperations),
                        executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @TraceSubsegment
    public CompletableFuture<Void> deleteCryptoKeys(String keyContainer) {
        log.info("deleteCryptoKey by keyContainer {}", keyContainer);
        // Deletes run inside the thenAccept callback, on the thread that completes the read,
        // rather than as a task on the executor, and each deleteById is separate.
        return getCryptoKeys(keyContainer)
                .thenAccept(cryptoKeys -> cryptoKeys.forEach(keyToDelete -> repository.deleteById(keyToDelete.getId())))
                .exceptionally(this::convertAndThrow);
    }

    private CompletableFuture<Void> deleteCryptoKeys(List<CryptoKeys> cryptoKeys) {
        log.info("deleteCryptoKeys {}", cryptoKeys);
        // Overload used by deleteCryptoKeysByKeyStatus; an empty list deletes nothing and still
        // completes normally.
        return CompletableFuture.runAsync(() -> cryptoKeys.forEach(keyToDelete -> repository.deleteById(keyToDelete.getId())), executor)
                   .exceptionally(this::convertAndThrow);
    }

    /**
     * A key without a timestamp gets the current one. A key that already has one keeps it and is
     * saved as is.
     */
    private CompletableFuture<CryptoKeys> add(CryptoKeys cryptoKey) {
        // The timestamp is set on the caller's object itself before saving; the status queries
        // sort on this field.
        if(cryptoKey.getTimestamp() == null) {
            cryptoKey.withCurrentTimestamp();
        }
        return CompletableFuture
                .supplyAsync(() -> repository.save(asCryptoKeysDb(cryptoKey)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    /**
     * Never returns normally; the type parameter lets it serve as the exceptionally handler of a
     * future of any result type, and the thrown exception fails the dependent future.
     */
    protected <T> T convertAndThrow(Throwable failure) {
        throw convert(ExceptionUtils.cleanseTop(failure));
    }

    /**
     * Allows inheritors to modify the interpretation of arbitrary exceptions to specific repository exceptions.
     * @param failure exception to be interpreted.
     * @return converted runtime exception.
     */
    protected RuntimeException convert(Throwable failure) {
        Throwable cleansedException = ExceptionUtils.cleanseTop(failure);
        // Optimistic lock failures are logged as warnings and wrapped in
        // OptimisticLockingException; everything else below is logged as an error.
        if (cleansedException instanceof OptimisticLockException) {
            log.warn("Optimistic lock exception:", cleansedException);
            return new OptimisticLockingException(cleansedException);
        }

        log.error("Unexpected exception", cleansedException);
        // Project exception types pass through unchanged; anything else, such as an
        // IllegalArgumentException from asCryptoKeysDb, is wrapped in a new PersistenceException.
        if (cleansedException instanceof PersistenceException
                || cleansedException instanceof FormattableRuntimeException
                || cleansedException instanceof MultiFormattableRuntimeException) {
           return (RuntimeException) cleansedException;
        }

        return new PersistenceException(cleansedException);
    }

    private CryptoKeysDb asCryptoKeysDb(CryptoKeys cryptoKeys) {
        // Only CryptoKeysDb instances are accepted, since the repository stores that entity type;
        // other implementations fail with IllegalArgumentException naming their class.
        if (cryptoKeys instanceof CryptoKeysDb) {
            return (CryptoKeysDb)cryptoKeys;
        } else {
            throw new IllegalArgumentException("Unsupported entity type: " + cryptoKeys.getClass());
        }
    }
}
