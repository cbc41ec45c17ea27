package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientIdAndTenantId;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JpaSpecificationExecutor adds Criteria-based queries for filters built at runtime.
 */
@Repository
public interface OAuth2ClientRepository extends JpaRepository<OAuth2ClientDb, Integer>,
                                               JpaSpecificationExecutor<OAuth2ClientDb> {

   /**
    * Redeclares the inherited paging findAll with no change in behaviour.
    */
   @Override
    Page<OAuth2ClientDb> findAll(Pageable pageable);

    /**
     * Includes clients created from an app template, unlike the IsNull variants.
     */
    Page<OAuth2ClientDb> findByTenantId(String tenantId, Pageable pageable);
    
   

    /**
     * Finds clients by tenant id and client type.
     *
     * @param clientType  Type of client e.g. public, confidential, saml2
     * @param tenantId  The tenant id
     * @return Page instance
     */
    Page<OAuth2ClientDb> findByClientTypeAndTenantId(
            final String clientType, final String tenantId, Pageable pageable);

    /**
     * Finds non-template clients by tenant id and internal flag whose display name or client Id contains the search term.
     * If the search term is empty, it returns all such clients.
     *
     * @param tenantId    The tenant id
     * @param isInternal  Whether the clients are internal
     * @param searchTerm  The search term value
     * @return Page instance
     */
    @Query("SELECT c FROM OAuth2ClientDb c WHERE " +
            "c.tenantId = :tenantId " +
            "AND c.isInternal = :isInternal " +
            "AND c.oauth2AppTemplateId IS NULL " +
            "AND (COALESCE(:searchTerm, '') = '' " +
            "OR LOWER(c.displayName) LIKE LOWER(CONCAT('%', :searchTerm, '%')) " +
            "OR LOWER(c.clientId) LIKE LOWER(CONCAT('%', :searchTerm, '%')))")
    Page<OAuth2ClientDb> findByTenantIdAndIsInternalAndOauth2AppTemplateIdIsNullAndDisplayNameOrClientIdLikeIgnoreCase(
            final String tenantId,
            final boolean isInternal,
            final String searchTerm,
            Pageable pageable);

    /**
     * Excludes every client linked to an app template.
     */
    Page<OAuth2ClientDb> findByTenantIdAndOauth2AppTemplateIdIsNull(
           final String tenantId,
           final Pageable pageable
    );

    /**
     * Single result, or null when the tenant has no client with this UUID.
     */
    OAuth2ClientDb findByTenantIdAndUuid(final String tenantId, final UUID uuid);


    /**
     * Not scoped by tenant. It throws if the UUID matches more than one row.
     */
    OAuth2ClientDb findByUuid(final UUID uuid);

    /**
     * Single result, or null when absent. It throws if the client ID is not unique within the
     * tenant.
     */
    OAuth2ClientDb findByTenantIdAndClientId(final String tenantId,
                                             final String clientId);

    Page<OAuth2ClientDb> findByTenantIdAndUserDeviceId(final String tenantId, final String userDeviceId, Pageable pageable);

    Page<OAuth2ClientDb> findByTenantIdAndFingerprintNetworkRange(final String tenantId, final UUID fingerprintNetworkRange, Pageable pageable);

    OAuth2ClientDb findByTenantIdAndMigratedActivationTokenId(final String tenantId,
                                                              final Integer migratedActivationTokenId);

    /**
     * Zero means no client in the tenant still references the template.
     */
    Long countByTenantIdAndOauth2AppTemplateId(final String tenantId,
                                               final Integer oauth2AppTemplateId);

    /**
     * UUIDs with no matching client are skipped, so the result can be shorter than the input and
     * its order is not tied to it.
     */
    @Query("select c.clientId from OAuth2ClientDb c where tenantId = ?1 and uuid in ?2")
    List<String> findClientIdsByTenantIdAndUuids(final String tenantId,
                                                 final List<UUID> uuidList);

    /**
     * A bulk update that bypasses the persistence context: loaded OAuth2ClientDb entities keep the
     * old template ID until they are reloaded. It returns the number of rows changed.
     */
    @Modifying
    @Transactional
    @Query("update OAuth2ClientDb set oauth2AppTemplateId = null where tenantId = ?1 and oauth2AppTemplateId = ?2")
    Integer clearOauth2AppTemplateAssociationFromClients(final String tenantId,
                                                         final Integer oauth2AppTemplateId);

    /**
     * Finds all the client rows with primarySecretAutoRetiresAt (represents the date at which the secret is revoked)
     * less than the given timestamp
     *
     * @param primarySecretAutoRetiresAt
     * @return List<OAuth2ClientIdAndTenantId>
     */
    List<OAuth2ClientIdAndTenantId> findByPrimarySecretAutoRetiresAtLessThan(LocalDateTime primarySecretAutoRetiresAt);


    /**
     * Finds the full clients by tenant and the list of user device ids.
     *
     * @param tenantId the tenant identifier
     * @param userDeviceIds the list of user device identifiers for the clients
     * @return List of OAuth2Client
     */
    List<OAuth2Client> findByTenantIdAndUserDeviceIdIn(String tenantId, List<String> userDeviceIds);

    /**
     * Finds the full clients by tenant and the list of clientIds.
     *
     * @param tenantId the tenant identifier
     * @param clientIds the list of client identifiers for the clients
     * @return List of OAuth2Client
     */
    List<OAuth2Client> findByTenantIdAndClientIdIn(String tenantId, List<String> clientIds);


    /**
     * Finds the full clients by tenant and the list of clients UUID.
     *
     * @param tenantId the tenant identifier
     * @param uuids the list of client identifiers for the clients
     * @return List of OAuth2Client
     */
    List<OAuth2Client> findByTenantIdAndUuidIn(final String tenantId, final List<UUID> uuids);

    /**
     * Find all the distinct tenantId from clients.
     *
     * @return all the distinct tenantId from clients
     */
    @Query(value = "select distinct c.tenantId from OAuth2ClientDb c")
    List<String> findAllTenantIds();

    /**
     * Find the tenantIds starting with the search string, based on their tenant admin client.
     */
    @Query(value = "select c.tenantId from OAuth2ClientDb c where UPPER(c.tenantId) LIKE  UPPER(CONCAT(:tenantSearchString, '%')) and c.clientId = 'tenant_admin_client'")
    Page<String> findAllTenantIdsContainingSearchString(@Param("tenantSearchString") String tenantSearchString,
                                                                                                       Pageable pageable);

    /**
     * Client IDs with no matching client are skipped, so the result can be shorter than the input
     * and its order is not tied to it.
     */
    @Query("select c.uuid from OAuth2ClientDb c where c.tenantId = ?1 and c.clientId in ?2")
    List<UUID> findUuidsByTenantIdAndClientIds(final String tenantId,
                                                 final List<String> clientIdList);
}
