/*
 * Spring Data JPA repository for user rows. It offers paged reads per tenant and directory, bulk
 * JPQL updates of domain, directory and provisioning status, and a native PostgreSQL bulk update
 * that attaches external ids by username. It also has lookups joined with user attributes,
 * directories and the sync cross-reference. Most queries are scoped by tenantId, usually together
 * with the directory's integer internal id. Bulk updates go straight to the database, so entities
 * already loaded in the same persistence context keep their old values until they are reloaded.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.DirectoryType;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA interface to be used to interact with the RDS for all kinds of user(entry) operations (CRUD).
 */

@Repository
public interface UserRepository extends JpaRepository<UserDb, Long>, JpaSpecificationExecutor<UserDb> {

	/**
	 * Same filter and order as findByTenantIdAndDirectoryInternalId below, but it loads through
	 * the named entity graph UserDb.withoutRoles. Ordering by internalId keeps page boundaries
	 * stable, so walking pages 0, 1, 2 with a fixed size visits each user once, provided no rows
	 * are added or removed in between.
	 */
	@EntityGraph("UserDb.withoutRoles")
	@Query("SELECT u FROM UserDb u WHERE u.tenantId = :tenantId AND u.directoryInternalId = :directoryInternalId ORDER BY u.internalId ASC")
	Page<UserDb> findByTenantIdAndDirectoryInternalIdWithoutRoles(
			@Param("tenantId") String tenantId,
			@Param("directoryInternalId") Integer directoryInternalId,
			Pageable pageable);

	/**
	 * With no entity graph, the entity's own fetch mapping decides what is loaded with each user;
	 * results are paged in internalId order.
	 */
	@Query("SELECT u FROM UserDb u " +
			"WHERE u.tenantId = :tenantId AND u.directoryInternalId = :directoryInternalId " +
			"ORDER BY u.internalId ASC")
	Page<UserDb> findByTenantIdAndDirectoryInternalId(@Param("tenantId") String tenantId,
													  @Param("directoryInternalId") Integer directoryInternalId,
													  Pageable pageable);

	/**
	 * Bulk update that renames a domain on every user of the tenant, across all of its
	 * directories. Nothing is returned, so callers cannot tell whether any user matched.
	 */
	@Modifying
	@Query("UPDATE UserDb u SET u.domain = :newDomain WHERE u.tenantId = :tenantId AND u.domain = :domain")
	void updateDomain(@Param("tenantId") String tenantId, @Param("domain") String domain, @Param("newDomain") String newDomain);

	/**
	 * Fetch {@link UserDb} by tenantId, internalId.
	 */
	Optional<UserDb> findByTenantIdAndInternalId(String tenantId, Long internalId);
	
	/**
	 * Fetch the {@link UserDb} entries of the directory that have no entry in the user sync cross-reference
	 * and, if a provisioning status is given, a different provisioning status.
	 */
	@Query("SELECT u FROM UserDb u "
			+ "LEFT JOIN DirectoryUsersSyncXrefDb dusx "
			+ "ON u.externalId = dusx.userExternalId "
			+ "AND dusx.directoryId = :directoryId "
			+ "WHERE "
			+ "u.tenantId = :tenantId "
			+ "AND u.directoryInternalId = :directoryInternalId "
			+ "AND dusx.userExternalId IS NULL "
			+ "AND (cast(:provisioningStatus as string) IS NULL OR u.provisioningStatus <> :provisioningStatus)")
	List<UserDb> findByDirectoryIdAndTenantIdAndNotInUserSyncXref(
			@Param("directoryInternalId") Integer directoryInternalId, @Param("tenantId") String tenantId,
			@Param("directoryId") UUID directoryId,
			@Param("provisioningStatus") ProvisioningStatus provisioningStatus, Pageable pageable);

	/**
	 * Gets the unique lower-cased domains of the directory's users
	 * @return Domain list
	 */
	@Query("SELECT DISTINCT LOWER(u.domain) FROM UserDb u WHERE u.tenantId = :tenantId AND u.directoryInternalId = :directoryInternalId")
	List<String> getDomainsByTenantIdAndDirectoryId(@Param("directoryInternalId") Integer directoryInternalId, @Param("tenantId") String tenantId);

	/**
	 * Sets one provisioning status on every user of the directory in this tenant, whatever status
	 * each user had before.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE UserDb u SET u.provisioningStatus = :provisioningStatus WHERE "
			+ "u.tenantId = :tenantId AND u.directoryInternalId = :directoryInternalId")
	void updateProvisioningStatuses(@Param("tenantId") String tenantId,
									@Param("directoryInternalId") Integer directoryInternalId,
									@Param("provisioningStatus") ProvisioningStatus provisioningStatus);

	/**
	 * Moves all of the tenant's users of a domain into the given directory and sets their status
	 * in one statement. The match is on tenant and domain only, so users of that domain in any
	 * directory of the tenant are moved.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE UserDb u SET u.directoryInternalId = :directoryInternalId, u.provisioningStatus = :provisioningStatus "
			+ "WHERE u.tenantId = :tenantId AND u.domain = :domain")
	void updateDirectoryInternalIdAndProvisioningStatuses(@Param("tenantId") String tenantId,
														  @Param("domain") String domain,
														  @Param("directoryInternalId") Integer directoryInternalId,
														  @Param("provisioningStatus") ProvisioningStatus provisioningStatus);

	/**
	 * Despite the LEFT JOIN, the condition on ua.uadId in the WHERE clause drops users with no
	 * attribute row for that definition, so only users carrying that attribute are returned. The
	 * second parameter is the directory's internal id, and the timestamp is compared with
	 * lastLoginTime.
	 */
	@Query("SELECT u FROM UserDb u LEFT JOIN UserAttributeDb ua " +
			"ON ua.userId = u.internalId " +
			"WHERE u.tenantId = :tenantId AND u.directoryInternalId = :directoryInternalId AND (u.lastLoginTime = null OR u.lastLoginTime < :timestamp) " +
			"AND ua.uadId = :activeAttributeDefinitionId AND (ua.value = 'true' OR ua.value = null) " +
			"ORDER BY u.internalId ASC")
	Page<UserDb> findByTenantIdAndInternalIdAndLastLoginTimeBefore(
			@Param("tenantId") String tenantId,
			@Param("directoryInternalId") Integer directoryInternalId,
			@Param("timestamp") Timestamp timestamp,
			@Param("activeAttributeDefinitionId") Integer activeAttributeDefinitionId,
			Pageable pageable);

	/**
	 * Native PostgreSQL update that pairs the two arrays by position: WITH ORDINALITY numbers each
	 * element, and the join on pos pairs userNames[i] with externalIds[i], so any elements beyond
	 * the shorter array are dropped. Example: userNames {alice} and externalIds {x1} match a user
	 * whose username is alice, or alice@ plus that row's own domain, who is in the listed domains,
	 * tenant and directory and still has initialProvisioningStatus. That user gets externalId x1
	 * and the new status. NOT EXISTS skips a pair when a user of that directory already holds the
	 * external id.
	 */
	@Modifying
	@Transactional
	@Query(
			value = "UPDATE \"UGS_User\" u\n" +
					"SET \"externalId\" = mapping.externalId, \"provisioningStatus\" = :newProvisioningStatus\n" +
					"FROM (SELECT u.userNames, e.externalId FROM unnest(cast(:userNames as text[])) WITH ORDINALITY u(userNames, pos) JOIN unnest(cast(:externalIds as text[])) WITH ORDINALITY e(externalId, pos) ON u.pos = e.pos) as mapping\n" +
					"WHERE " +
					"(u.\"username\" = mapping.userNames OR u.\"username\" = mapping.userNames || '@' || u.\"domain\") " +
				  	"AND u.\"tenantId\" = :tenantId " +
					"AND u.\"directoryId\" =:directoryInternalId " +
					"AND u.\"provisioningStatus\" = :initialProvisioningStatus " +
					"AND u.\"domain\" IN (:domains) " +
					"AND NOT EXISTS (SELECT 1 FROM \"UGS_User\" existing WHERE existing.\"externalId\" = mapping.externalId AND existing.\"tenantId\" = :tenantId AND existing.\"directoryId\" = :directoryInternalId) ",
			nativeQuery = true
	)
	void bulkUpdateUsersWithExternalIdAndProvisioningStatus(
			@Param("tenantId") String tenantId,
			@Param("domains") List<String> domains,
			@Param("userNames") String[] userNames,
			@Param("externalIds") String[] externalIds,
			@Param("newProvisioningStatus") String newProvisioningStatus,
			@Param("initialProvisioningStatus") String initialProvisioningStatus,
			@Param("directoryInternalId") Integer directoryInternalId
	);

	/**
	 * Update user provisioning status by external id and tenant
	 */
	@Modifying
	@Transactional
	@Query("UPDATE UserDb u " +
			"SET u.provisioningStatus = :newProvisioningStatus " +
			"WHERE u.tenantId = :tenantId " +
			"AND u.directoryInternalId = :directoryInternalId " +
			"AND u.provisioningStatus = :initialProvisioningStatus " +
			"AND u.externalId IN (:externalIds) "
	)
	void updateUsersWithProvisioningStatus(@Param("tenantId") String tenantId, @Param("directoryInternalId") Integer directoryInternalId, @Param("newProvisioningStatus") ProvisioningStatus newProvisioningStatus, @Param("externalIds") List<String> externalIds, @Param("initialProvisioningStatus") ProvisioningStatus initialProvisioningStatus);

	/**
	 * Find users with given tenantId, provisioning status and directory
	 *
	 * @param tenantId of interest
	 * @param provisioningStatus of interest
	 * @return a list of users that fit the criteria or an empty list
	 */
	List<UserDb> findAllByTenantIdAndProvisioningStatusAndDirectoryInternalId(
			@Param("tenantId") String tenantId,
			@Param("provisioningStatus") ProvisioningStatus provisioningStatus,
			@Param("directoryInternalId") Integer internalDirectoryId,
			Pageable pageable
	);

	/**
	 * User names of the tenant's users in directories of the given type whose attribute with the
	 * given SCIM name holds the given value.
	 */
	@Query("SELECT u.username FROM UserDb u, DirectoryDb d, UserAttributeDb ua, AttributeDefinitionDb ad "
			+ "WHERE u.tenantId = :tenantId AND d.tenantId = :tenantId AND d.internalId = u.directoryInternalId "
			+ "AND d.type = :directoryType AND ua.userId = u.internalId AND ad.internalId = ua.uadId "
			+ "AND ad.scimAttributeName = :scimAttributeName AND ua.value = :value ORDER BY u.username ASC")
	List<String> findUsernamesByDirectoryTypeAndAttributeValue(@Param("tenantId") String tenantId,
															  @Param("directoryType") DirectoryType directoryType,
															  @Param("scimAttributeName") String scimAttributeName,
															  @Param("value") String value);

	/**
	 * Count the users whose account is null
	 */
	long countAllByAcctIsNull();

	/**
	 * Get all user with user account is null
	 */
	Page<UserDb> findByAcctIsNull(Pageable pageable);
}
