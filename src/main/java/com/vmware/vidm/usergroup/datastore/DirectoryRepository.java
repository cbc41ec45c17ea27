/*
 * Spring Data JPA repository for DirectoryDb, keyed by an Integer internal id. Derived finders
 * look directories up by tenant and name, by UUID, or by internal ids. Two JPQL queries cover
 * multi-tenant listing and UUID-to-internal-id translation.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.DirectoryDb;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DirectoryRepository extends JpaRepository<DirectoryDb, Integer> {

	Optional<DirectoryDb> findByTenantIdAndName(String tenantId, String name);

	Optional<DirectoryDb> findById(UUID directoryId);

	/**
	 * Only stored tenant ids are upper-cased, so callers must pass upper-case ids for a match.
	 */
	@Query("SELECT d FROM DirectoryDb d WHERE UPPER(d.tenantId) IN :tenantids")
	List<DirectoryDb> findAllByTenantIds(@Param("tenantids") List<String> tenantIds);

	/**
	 * Projects only the internal ids, filtering by tenant so other tenants' directories are
	 * excluded.
	 */
	@Query(value = "SELECT d.internalId FROM DirectoryDb d WHERE d.tenantId = :tenantId AND d.id IN (:directoryIds)")
	List<Integer> findByTenantIdAndIdIn(@Param("tenantId") String tenantId, @Param("directoryIds") List<UUID> directoryIds);

	List<DirectoryDb> findByTenantIdAndInternalIdIn(String tenantId, Set<Integer> internalIds);
}
