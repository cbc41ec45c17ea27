/*
 * Spring Data JPA repository for crypto key entities with String ids. Its query methods are marked
 * @Async with the datastore executor and return CompletableFuture, so when Spring's async support
 * is enabled they run off the caller's thread; inherited methods such as save and deleteById stay
 * synchronous.
 */
package com.vmware.vidm.crypto.datastore;

import com.vmware.vidm.crypto.datastore.entity.CryptoKeysDb;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Repository;

/**
 * Accessor code for {@link com.vmware.vidm.crypto.datastore.model.CryptoKeys} entity
 */
@Repository
@ParametersAreNonnullByDefault
public interface CryptoKeysRepository extends JpaRepository<CryptoKeysDb, String> {

    @Async("dbOperationsExecutor")
    CompletableFuture<List<CryptoKeysDb>> findByKeyContainer(final String keyContainer);

    /**
     * Positional parameters: ?1 is the container and ?2 the status string; rows come newest
     * timestamp first.
     */
    @Async("dbOperationsExecutor")
    @Query("SELECT c FROM CryptoKeysDb c WHERE c.keyContainer = ?1 AND c.keyStatus = ?2 ORDER by c.timestamp DESC")
    CompletableFuture<List<CryptoKeysDb>> findByKeyContainerAndStatusOrderDesc(final String keyContainer,
                                                                               final String status);

    /**
     * Same filter as the descending query, oldest timestamp first.
     */
    @Async("dbOperationsExecutor")
    @Query("SELECT c FROM CryptoKeysDb c WHERE c.keyContainer = ?1 AND c.keyStatus = ?2 ORDER by c.timestamp ASC")
    CompletableFuture<List<CryptoKeysDb>> findByKeyContainerAndStatusOrderAsc(final String keyContainer,
                                                                              final String status);

    /**
     * Matches on both container and id, so an id stored under another container is not returned.
     */
    @Async("dbOperationsExecutor")
    @Query("SELECT c FROM CryptoKeysDb c WHERE c.keyContainer = ?1 AND c.id = ?2")
    CompletableFuture<List<CryptoKeysDb>> findByKeyContainerAndId(final String keyContainer, final String id);

    /**
     * The parentheses keep the container and status filters applied to both expiry branches; the
     * status test excludes the given status.
     */
    @Query("SELECT c FROM CryptoKeysDb c WHERE c.keyContainer = ?1 AND c.keyStatus <> ?2 "
            + "AND ( c.expiredAt IS NULL OR c.expiredAt >= ?3)")
    @Async("dbOperationsExecutor")
    CompletableFuture<List<CryptoKeysDb>> findByKeyContainerAndKeyStatusNotAndExpiredAtIsNullOrExpiredAtGreaterThanEqual(
            String keyContainer, String keyStatus, LocalDateTime now);

    /**
     * Derived single-result query: no match completes with null, and more than one match fails
     * with an incorrect-result-size error.
     */
    @Async("dbOperationsExecutor")
    CompletableFuture<CryptoKeysDb> findCryptoKeysDbByKeyContainerAndKid(String keyContainer, String kid);
}
