/*
 * Read-only queries over provisioning state records. They cover time-windowed slices ordered by
 * desired-hash update time and internal id for resumable scans, lookups by internal or resource
 * id, and paged lists of states not yet created in the target. They also count states per resource
 * type. Derived methods take their queries from their names; the @Query methods use explicit JPQL.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateDb;
import com.vmware.vidm.usergroup.model.ProvisioningStateCountByResourceType;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
@Transactional
public interface ProvisioningStateReadOnlyRepository extends ReadOnlyRepository<ProvisioningStateDb, Long> {
    /**
     * Keyset paging inside an inclusive time window: rows exactly at the start time count only if
     * their internal id exceeds the last one already read. The caller passes the time and id of
     * the previous slice's final row. For example, if the previous slice ended at time T with id
     * 42, then with from=T and last=42 a row at T with id 40 is skipped, id 43 at T is returned,
     * and every row later than T up to the end time is returned.
     */
    @Query("select u from ProvisioningStateDb u where u.tenantId = :tenantId and u.configId = :configId and (u.desiredHashUpdateTime between :fromDesiredHashUpdateTime and :toDesiredHashUpdateTime) and (u.desiredHashUpdateTime > :fromDesiredHashUpdateTime or u.internalId > :lastProvStateInternalId) order by u.desiredHashUpdateTime, u.internalId ASC")
    Slice<ProvisioningStateDb> findAll(@Param("tenantId") String tenantId, @Param("configId") Integer configId,
            @Param("fromDesiredHashUpdateTime") LocalDateTime fromDesiredHashUpdateTime,
            @Param("toDesiredHashUpdateTime") LocalDateTime toDesiredHashUpdateTime,
            @Param("lastProvStateInternalId") Long lastProvStateInternalId, Pageable pageable);

    /**
     * Returns everything up to and including the given time, in the same order as the windowed
     * query.
     */
    @Query("select u from ProvisioningStateDb u where u.tenantId = :tenantId and u.configId = :configId and (u.desiredHashUpdateTime <= :toDesiredHashUpdateTime) order by u.desiredHashUpdateTime, u.internalId ASC")
    Slice<ProvisioningStateDb> findAllBeforeDesiredHashUpdateTime(@Param("tenantId") String tenantId, @Param("configId") Integer configId,
                                                                  @Param("toDesiredHashUpdateTime") LocalDateTime toDesiredHashUpdateTime,
                                                                  Pageable pageable);

    List<ProvisioningStateDb> findAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(String tenantId, List<Long> resourceInternalIds, Integer configId, ProvisioningResourceType resourceType);

    List<ProvisioningStateDb> findAllByTenantIdAndInternalIdIn(String tenantId, Set<Long> internalIds);

    Page<ProvisioningStateDb> getProvisioningStatesPageByTenantId(String tenantId, Pageable pageable);

    /**
     * Returns only the resource internal ids of states of the given type that have no target id
     * yet. As a Page, it also needs a count of all matches.
     */
    @Query("SELECT resourceInternalId FROM ProvisioningStateDb WHERE tenantId = :tenantId AND configId = :configId AND resourceType = :resourceType AND resourceIdInTarget IS NULL ORDER BY internalId ASC")
    Page<Long> findByTenantIdAndConfigIdAndResourceTypeAndResourceIdInTargetEmptyOrderByInternalIdAsc(@Param("tenantId")String tenantId,
                                                                                                          @Param("configId")Integer configId,
                                                                                                          @Param("resourceType")ProvisioningResourceType resourceType,  Pageable page);

    /**
     * Finds memberships not yet in the target whose user is also not yet in the target but whose
     * group already is, with each join held to the same tenant. The four selected values feed the
     * holder's constructor in the listed order.
     */
    @Query("SELECT new com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder(m.resourceInternalId, g.resourceIdInTarget, u.resourceInternalId, g.resourceInternalId) " +
            "FROM ProvisioningStateDb m " +
            " INNER JOIN ProvisioningStateDb u on u.internalId = m.userProvStateInternalId AND u.tenantId = m.tenantId" +
            " INNER JOIN ProvisioningStateDb g on g.internalId = m.groupProvStateInternalId AND g.tenantId = m.tenantId" +
            " WHERE m.tenantId = :tenantId AND m.configId = :configId " +
            "AND m.resourceIdInTarget IS NULL " +
            "AND u.resourceIdInTarget IS NULL " +
            "AND g.resourceIdInTarget is NOT NULL " +
            "AND m.resourceType = :resourceType " +
            "ORDER BY m.internalId ASC")
    Page<UGMembershipProvisioningHolder> getNewMembershipsPageByTenantIdAndConfigId(@Param("tenantId") String tenantId,
                                                                                    @Param("configId") Integer configId,
                                                                            @Param("resourceType") ProvisioningResourceType resourceType,
                                                                            Pageable pageable);

    /**
     * The aliases resourceType and count must match the property names of the projection type for
     * it to be filled; types with no rows produce no entry.
     */
    @Query("SELECT resourceType as resourceType, count(*) as count " +
            "FROM ProvisioningStateDb " +
            "WHERE tenantId = :tenantId AND configId = :configId " +
            "GROUP BY resourceType")
    List<ProvisioningStateCountByResourceType> countProvisioningStateDbByResourceType(@Param("tenantId") String tenantId,
                                                                                            @Param("configId") Integer configId);

}
