/*
 * Spring Data JPA repository for LdapDirectoryConfigDb rows keyed by an Integer id, with configs
 * also addressed by uuid and tenantId. Derived finder names drive most lookups, while the
 * migration queries filter on a non-null migrationStatus and compare retentionPeriod as stored
 * text.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapDirectoryConfigDb;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LdapDirectoryConfigRepository extends JpaRepository<LdapDirectoryConfigDb, Integer> {

    /**
     * Retrieve a single ldap directory configuration for a given tenant. The
     * composite key {id, tenant id} must match or the result will be empty.
     * @return An Optional that may contain the single LdapDirectoryConfigDb
     */
    Optional<LdapDirectoryConfigDb> findByUuidAndTenantId(
            UUID id, String tenantId);

    /**
     * Finds all ldap directory configurations for the given tenant ID.
     * @return A List of all LdapDirectoryConfigDbs matching the tenant ID.
     */
    List<LdapDirectoryConfigDb> findByTenantId(String tenantId);

    /**
     * With an Optional result, a query that matches more than one row fails with
     * IncorrectResultSizeDataAccessException instead of picking one.
     */
    Optional<LdapDirectoryConfigDb> findByBrokerDirectoryInternalIdAndTenantId(Integer brokerDirectoryInternalId,
                                                                               String tenantId);

    /**
     * Returns empty both when no config exists and when the config has no migrationStatus.
     */
    Optional<LdapDirectoryConfigDb> findByTenantIdAndUuidAndMigrationStatusIsNotNull(String tenantId, UUID id);

    /**
     * Selects only the uuid column, so no entities are loaded; configs without a migrationStatus
     * are excluded.
     */
    @Query(value = "SELECT ldc.uuid FROM LdapDirectoryConfigDb ldc WHERE ldc.tenantId=:tenantId AND ldc" +
            ".migrationStatus IS NOT NULL AND ldc.brokerDirectoryInternalId IN (:brokerDirectoryInternalId)")
    List<UUID> findDirConfigIdsWhenProvisioningChanged(@Param("tenantId") String tenantId,
                                                       @Param("brokerDirectoryInternalId")
                                                       List<Integer> brokerDirectoryInternalIds);

    /**
     * Returns the number of updated rows. Listed uuids outside the tenant or without a
     * migrationStatus are not touched, and as a bulk statement it leaves already loaded entities
     * unchanged.
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE LdapDirectoryConfigDb ldc " +
            "SET ldc.retentionPeriod = :retentionPeriod " +
            "WHERE ldc.tenantId = :tenantId " +
            "AND ldc.uuid IN (:dirConfigIds) " +
            "AND ldc.migrationStatus IS NOT NULL")
    int updateRetentionPeriodForDirConfigIds(@Param("tenantId") String tenantId,
                                             @Param("dirConfigIds") List<UUID> dirConfigIds,
                                             @Param("retentionPeriod") String retentionPeriod);

    /**
     * In this derived query, retentionPeriod must equal the stored text exactly, such as "P30D".
     */
    List<LdapDirectoryConfigDb> findByTenantIdAndUuidInAndRetentionPeriod(@Param("tenantId") String tenantId,
                                                                          @Param("dirConfigIds") List<UUID> dirConfigIds,
                                                                          @Param("retentionPeriod") String retentionPeriod);

    /**
     * The Pageable limits results without a count query, and no tenant filter applies.
     */
    List<LdapDirectoryConfigDb> findAllByMigrationStatusNotNull(Pageable pageable);

    /**
     * Targets the config by uuid only, across all tenants.
     */
    @Transactional
    @Modifying
    @Query("UPDATE LdapDirectoryConfigDb ldc SET ldc.migrationStatus = :migrationStatus WHERE ldc.uuid = :dirConfigId")
    void updateMigrationStatus(@Param("dirConfigId") UUID dirConfigId,
                               @Param("migrationStatus") DirectoryConfigMigrationStatus migrationStatus);

    /**
     * Loads every config of the tenant whose uuid is listed, with no migration or retention
     * condition.
     */
    List<LdapDirectoryConfigDb> findByTenantIdAndUuidIn(@Param("tenantId") String tenantId,
                                                        @Param("dirConfigIds") List<UUID> dirConfigIds);
}
