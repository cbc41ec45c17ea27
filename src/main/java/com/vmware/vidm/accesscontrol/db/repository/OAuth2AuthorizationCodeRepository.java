package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2AuthorizationCodeDb;

import java.time.LocalDateTime;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface OAuth2AuthorizationCodeRepository extends JpaRepository<OAuth2AuthorizationCodeDb, Integer> {

    /**
     * Finds an OAuth2AuthorizationCode by tenantId and uuid.
     *
     * @param tenantId  The tenant id
     * @param uuid  The UUID inside the tenant
     * @return An OAuth2AuthorizationCode instance
     */
    OAuth2AuthorizationCodeDb findByTenantIdAndUuid(final String tenantId, final UUID uuid);

    /**
     * Deletes the OAuth2 authorization code with the given id.
     *
     * @param id The id of the code
     * @return The number of codes deleted: 0 when another call deleted it first
     */
    @Modifying
    @Query("delete from OAuth2AuthorizationCodeDb o where o.id = ?1")
    Integer deleteCodeById(Integer id);

    /**
     * Deletes all OAuth2 authorization codes with an expiration older than the given time.
     *
     * @param expireBefork The date and time before which the value should be deleted
     * @return The total number of codes which were deleted
     */
    @Modifying
    @Query("delete from OAuth2AuthorizationCodeDb o where o.expiration < ?1")
    Integer deleteByExpirationBefore(LocalDateTime expireBefork);

    /**
     * Deletes all OAuth2 authorization codes with a limit and expiration older than the given time.
     *
     * @param expireBefork The date and time before which the value should be deleted
     * @param limit the maximum number of rows to delete at once
     * @return number of rows deleted
     */
    @Modifying
    @Query(value = "delete from ACS_OAuth2AuthorizationCode where expiration < ?1 LIMIT ?2", nativeQuery = true)
    Integer deleteByExpirationBeforeWithLimit(LocalDateTime expireBefork, Integer limit);
}
