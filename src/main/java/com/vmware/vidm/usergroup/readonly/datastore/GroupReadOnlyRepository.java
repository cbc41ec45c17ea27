package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.model.SimplifiedEntityInfo;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.GroupType;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Lookups are scoped by tenant. Single-result finders return Optional, and list finders return an
 * empty list when nothing matches.
 */
@Repository
@ParametersAreNonnullByDefault
public interface GroupReadOnlyRepository extends ReadOnlyRepository<GroupDb, Long>, WindowProcessableRepository<GroupDb> {

    List<GroupDb> findByTenantId(String tenantId);

    Optional<GroupDb> findByTenantIdAndName(String tenantId, String name);
    
    /**
     * Each result carries the name it matched, so callers can tell which of the requested names
     * exist. Names with no group are simply absent.
     */
    @Query("SELECT new com.vmware.vidm.usergroup.readonly.datastore.AttributeValueAndGroup(G.name, G) FROM GroupDb G WHERE G.tenantId = :tenantId AND G.name IN :names")
    List<AttributeValueAndGroup> findByTenantIdAndNameIn(@Param("tenantId") String tenantId, @Param("names") Set<String> names);
    
    /**
     * Same as the name lookup but keyed by external id. The matched external id comes back with
     * each group.
     */
    @Query("SELECT new com.vmware.vidm.usergroup.readonly.datastore.AttributeValueAndGroup(G.externalId, G) FROM GroupDb G WHERE G.tenantId = :tenantId AND G.externalId IN :externalIds")
    List<AttributeValueAndGroup> findByTenantIdAndExternalIdIn(@Param("tenantId") String tenantId, @Param("externalIds") Set<String> externalIds);
    
    Optional<GroupDb> findByTenantIdAndExternalId(String tenantId, String externalId);

    Optional<GroupDb> findByTenantIdAndId(String tenantId, UUID id);

    /**
     * Counts groups of one directory in the tenant.
     */
    Long countAllByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId);
    
    List<GroupDb> findByTenantIdAndInternalIdIn(String tenantId, Set<Long> internalIds);

    /**
     * Reads only internal id, id and name instead of whole GroupDb rows.
     */
    @Query("SELECT new com.vmware.vidm.usergroup.model.SimplifiedEntityInfo(g.internalId, g.id, g.name) "
            + "FROM GroupDb g WHERE g.tenantId = ?1 AND g.internalId IN ?2")
    List<SimplifiedEntityInfo> findSimplifiedGroupInfoByIds(String tenantId, Set<Long> internalIds);

    /**
     * Find if there are any groups for specified directories.
     * @param tenantId the tenant ID
     * @param directoryInternalIds the directory ids
     * @return Boolean to indicate if there is at least one group in the specified directories
     */
    Boolean existsByTenantIdAndDirectoryInternalIdIn(String tenantId, List<Integer> directoryInternalIds);

    /**
     * Find groups for the specified directory.
     * @param tenantId the tenant ID
     * @param directoryInternalId single directory id
     * @return the list of {@link GroupDb}s
     */
    List<GroupDb> findByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId);

    /**
     * Retrieves all groups for the given tenantId, directoryInternalId and a list of external id
     * @param tenantId internal tenant id
     * @param directoryInternalId internal directory id
     * @param externalIds List of external group ids
     * @return Returns the list of groups.
     */
    List<GroupDb> findAllByTenantIdAndDirectoryInternalIdAndExternalIdIn(String tenantId, Integer directoryInternalId,
            List<String> externalIds);
            
    /** Count groups for the tenant and directory with the given provisioning status
     * @param tenantId the tenant id
     * @param directoryId the directory id
     * @param provisioningStatus the provisioning status
     * @return  number of groups
     */
    Long countAllByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId, Integer directoryId, ProvisioningStatus provisioningStatus);

    /**
     * Get groups for the specified directory and type
     *
     * @param tenantId tenant id
     * @param directoryId directory id
     * @param type group type
     * @return list of groups
     */
    List<GroupDb> findByTenantIdAndDirectoryInternalIdAndType(String tenantId, Integer directoryId, GroupType type);

    /**
     * Matches group names within one domain of the tenant.
     */
    List<GroupDb> findByTenantIdAndDomainAndNameIn(String tenantId, String domainName, List<String> userNames);
}
