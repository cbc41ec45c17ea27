/*
 * Spring Data JPA repository for revocation tombstones keyed by UUID, used to check whether
 * something was revoked after a given time and to purge old tombstones. Tombstones with an
 * oauthClientId are kept out of the bulk deletes and are instead listed for per-client processing.
 */
package com.vmware.vidm.token.datastore.repository;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.token.datastore.model.RevocationTombstone;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface RevocationTombstoneRepository extends JpaRepository<RevocationTombstone, UUID> {

    /**
     * Counts tombstones in the tenant newer than revocationTime that match any one of the four
     * identifiers. A null argument never equals anything in SQL, so its branch simply drops out.
     * Example: a tombstone for user U at 10:05, queried with time 10:00 and userId U, gives 1.
     */
    @Query("select count(id) from RevocationTombstone where tenantId = ?1 and revocationTime > ?2 and " +
            " ((tokenId is not null and tokenId = ?3) or " +
            "(referenceTokenId is not null and referenceTokenId = ?4) or " +
            " (oauthClientId is not null and oauthClientId = ?5) or " +
            "(userId is not null and userId = ?6))")
    @TraceSubsegment
    Integer getRevocationCount(String tenantId,
                               LocalDateTime revocationTime,
                               String tokenId,
                               String referenceTokenId,
                               UUID oauthClientId,
                               UUID userId);


    /**
     * Bulk JPQL delete that skips client tombstones, which TombstoneOAuth2ClientTokenRevoker
     * removes one by one after revoking their tokens; returns the number of rows removed.
     */
    @Modifying
    @Query("delete from RevocationTombstone where " +
            "revocationTime < ?1 and oauthClientId is null")
    @TraceSubsegment
    Integer deleteOldRevocationTombstones(LocalDateTime revocationTime);


    /**
     * Native SQL on the table name, so LIMIT ?2 caps how many rows one call removes.
     */
    @Modifying
    @Query(value = "delete from TOKEN_Revocation_Tombstone where revocationTime < ?1 and oauthClientId is null LIMIT ?2", nativeQuery = true)
    @TraceSubsegment
    Integer deleteOldRevocationTombstonesWithLimit(LocalDateTime revocationTime,Integer limit);


    /**
     * Lists client tombstones strictly older than the cutoff; the revoker passes now minus sixty
     * minutes.
     */
    @TraceSubsegment
    List<RevocationTombstone> findByRevocationTimeLessThanAndOauthClientIdIsNotNull(LocalDateTime revocationTime);
}
