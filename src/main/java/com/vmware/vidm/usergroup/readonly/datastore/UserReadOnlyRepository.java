/*
 * Spring Data read-only JPA repository for UserDb rows with Long keys, where every query is
 * limited to one tenant id. Most methods are derived queries that Spring builds from the method
 * names. The @Query methods return lightweight projections instead of whole entities. Time-window
 * paging comes from WindowProcessableRepository, whose entity placeholder resolves to UserDb here.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.model.SimplifiedEntityInfo;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public interface UserReadOnlyRepository
      extends ReadOnlyRepository<UserDb, Long>, WindowProcessableRepository<UserDb> {

   List<UserDb> findAllByTenantIdAndInternalIdIn(String tenantId, Set<Long> internalIds);
   List<UserDb> findAllByTenantIdAndIdIn(String tenantId, Set<UUID> ids);
   List<UserDb> findAllByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId);
   List<UserDb> findByTenantId(String tenantId);
   Optional<UserDb> findByTenantIdAndId(String tenantId, UUID id);
   Optional<UserDb> findByTenantIdAndExternalId(String tenantId, String externalId);
   Optional<UserDb> findByTenantIdAndUsernameAndDomain(String tenantId, String username, String domain);
   int countAllByTenantId(String tenantId);

   /**
    * Builds one SimplifiedEntityInfo per matching row from internalId, id and username, so callers
    * get a row's UUID and username without loading the full entity. ?1 binds tenantId and ?2 binds
    * the internal id set.
    */
   @Query("SELECT new com.vmware.vidm.usergroup.model.SimplifiedEntityInfo"
          + "(u.internalId, u.id, u.username) "
          + "FROM UserDb u "
          + "WHERE u.tenantId = ?1 AND u.internalId IN ?2")
   List<SimplifiedEntityInfo> findSimplifiedUserInfoByIds(String tenantId, Set<Long> internalIds);

    /**
     * Pairs each matched user with the externalId it matched on, so callers can map requested
     * external ids back to users. Requested ids with no matching user are simply missing from the
     * result.
     */
    @Query("SELECT new com.vmware.vidm.usergroup.readonly.datastore.AttributeValueAndUser"
            + "(U.externalId, U) "
            + "FROM UserDb U "
            + "WHERE U.tenantId = :tenantId AND U.externalId IN :externalIds")
    List<AttributeValueAndUser> findByTenantIdAndExternalIdIn(@Param("tenantId") String tenantId,
                                                                    @Param("externalIds") Set<String> externalIds);

   Long countAllByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId);

    /**
     * Works the same way as the external id lookup but matches on username. The query does not
     * filter on domain, so users in one tenant who share a username each yield their own entry.
     */
    @Query("SELECT new com.vmware.vidm.usergroup.readonly.datastore.AttributeValueAndUser"
            + "(U.username, U) "
            + "FROM UserDb U "
            + "WHERE U.tenantId = :tenantId AND U.username IN :usernames")
    List<AttributeValueAndUser> findByTenantIdAndUsernameIn(@Param("tenantId") String tenantId,
            @Param("usernames") Set<String> usernames);

   /**
    * The tenant filter is applied to the directory's tenantId, not the user's, and the join links
    * users to directories by internal id. Only users' external ids are returned.
    */
   @Query("SELECT u.externalId FROM UserDb u "
          + "INNER JOIN DirectoryDb d "
          + "ON u.directoryInternalId = d.internalId "
          + "WHERE d.tenantId = ?1 AND d.name = ?2")
   List<String> getUsersByDirectoryName(String tenantId, String directoryName);

   /**
    * True when at least one user of the tenant belongs to any of the listed directories.
    */
   Boolean existsByTenantIdAndDirectoryInternalIdIn(final String tenantId,
                                                    final List<Integer> directoryInternalIds);

   List<UserDb> findAllByTenantIdAndDirectoryInternalIdAndExternalIdIn(String tenantId,
                                                                        Integer directoryInternalId,
                                                                        List<String> externalIds);

   /**
    * Counts one directory's users that have the given provisioning status, for example to measure
    * provisioning progress.
    */
   Long countAllByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId,
                                                                      Integer directoryInternalId,
                                                                      ProvisioningStatus provisioningStatus);
}
