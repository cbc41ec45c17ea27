/*
 * Spring Data JPA repository over ProvisioningStateDb rows, where every query is scoped by
 * tenantId and each row holds a desired hash, a current hash and the resource's id in the target.
 * Membership rows point at a user row and a group row through userProvStateInternalId and
 * groupProvStateInternalId, and two projection queries join back through those links to build
 * UGMembershipProvisioningHolder objects. The update methods are JPQL bulk statements, so they
 * skip the persistence context and entities already loaded in it are not refreshed. Only
 * updatePublisherProcessedTime and resetResourceIdInTarget declare @Transactional; the other
 * modifying methods rely on a transaction the caller has already opened.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateDb;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProvisioningStateRepository extends JpaRepository<ProvisioningStateDb, Long> {

   /**
    * Writes the push result for one row in a single statement: current hash, processed time,
    * create and update times, and the target id. The row is matched by its own internalId, not by
    * resourceInternalId, and a void return means a missing row goes unnoticed.
    */
   @Modifying
   @Query(
           value =
                   "update ProvisioningStateDb p set p.currentHash = :currentHash, " +
                           "p.publisherProcessedTime = :processedTime , p.resourceCreateTime = :resourceCreateTime, p.resourceUpdateTime = :resourceUpdateTime, " +
                           "p.resourceIdInTarget = :resourceIdInTarget " +
                           "where p.tenantId = :tenantId and p.internalId = :internalId"
   )
   void updateCurrentHash(@Param("tenantId") String tenantId, @Param("internalId") Long internalId, @Param("currentHash") String currentHash,
                          @Param("resourceCreateTime") LocalDateTime resourceCreateTime, @Param("resourceUpdateTime") LocalDateTime resourceUpdateTime,
                          @Param("processedTime") LocalDateTime processedTime, @Param("resourceIdInTarget") String resourceIdInTarget);

   /**
    * Changes only the desired side of the row (hash, display name and its timestamp), leaving
    * currentHash and resourceIdInTarget as they are.
    */
   @Modifying
   @Query(
           value =
                   "update ProvisioningStateDb p set p.desiredHash = :desiredHash, " +
                           "p.displayName = :displayName, " +
                           "p.desiredHashUpdateTime = :desiredHashUpdatedTime " +
                           "where p.tenantId = :tenantId and p.internalId = :internalId"
   )
   void updateDesiredHash(@Param("tenantId") String tenantId, @Param("internalId") Long internalId,
                          @Param("desiredHash") String desiredHash,
                          @Param("displayName") String displayName,
                          @Param("desiredHashUpdatedTime") LocalDateTime desiredHashUpdatedTime);

   /**
    * Derived delete. Spring Data first selects the matching entities and then removes them one by
    * one, so it needs an active transaction from the caller.
    */
   void deleteAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(String tenantId,
                                                                             List<Long> resourceInternalIds,
                                                                             Integer configId,
                                                                             ProvisioningResourceType resourceType);


   @Modifying
   @Transactional
   @Query(
           value =
                   "update ProvisioningStateDb p set p.publisherProcessedTime = :processedTime " +
                           "where p.tenantId = :tenantId and p.internalId in (:provStateIds)"
   )
   void updatePublisherProcessedTime(@Param("tenantId") String tenantId, @Param("provStateIds") Set<Long> provStateIds, @Param("processedTime") LocalDateTime processedTime);

   /**
    * Same four filters as the derived delete above, so it returns exactly the rows that call would
    * remove.
    */
   List<ProvisioningStateDb> findAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(String tenantId,
                                                                                                List<Long> resourceInternalIds,
                                                                                                Integer configId,
                                                                                                ProvisioningResourceType resourceType);

   /**
    * Starts from membership rows p and inner-joins the user row u and the group row g that p links
    * to. The not-null filters drop any membership whose user or group has no target id yet. Each
    * holder carries p's resourceInternalId, the user and group target ids, and the user and group
    * resourceInternalIds.
    */
   @Query(
         value =
         "SELECT"
         + " new com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder(p.resourceInternalId, u.resourceIdInTarget, g.resourceIdInTarget, u.resourceInternalId, g.resourceInternalId)"
         + " FROM ProvisioningStateDb p "
         + "INNER JOIN ProvisioningStateDb u on u.internalId = p.userProvStateInternalId "
         + "INNER JOIN ProvisioningStateDb g on g.internalId = p.groupProvStateInternalId "
         + "where p.tenantId = :tenantId and p.resourceType = :resourceType and p.internalId in :internalIdList "
         + "and u.resourceIdInTarget is not null and g.resourceIdInTarget is not null")
   List<UGMembershipProvisioningHolder> findAllRelatedUserGroupResourceTargetIds(@Param("tenantId") String tenantId,
                                                                                 @Param("resourceType") ProvisioningResourceType resourceType,
                                                                                 @Param("internalIdList")
                                                                                         Set<Long> internalIdList);

   /**
    * Sets the target id only when none is stored or the same one is stored, so an existing
    * different id is never overwritten. For example, with "abc" stored, a call with "xyz" matches
    * no row and returns 0. The int result lets the caller detect that case.
    */
   @Modifying
   @Query(
         value =
         "update ProvisioningStateDb p set p.resourceIdInTarget = :resourceIdInTarget " +
         "where p.tenantId = :tenantId and p.configId = :configId " +
         "and p.resourceType = :resourceType and p.resourceInternalId = :resourceInternalId " +
         "and (p.resourceIdInTarget is null or p.resourceIdInTarget = :resourceIdInTarget)"
   )
   int updateResourceIdInTargetBasedOn(@Param("tenantId") String tenantId,
                                       @Param("configId") Integer configId,
                                       @Param("resourceType") ProvisioningResourceType resourceType,
                                       @Param("resourceInternalId") Long resourceInternalId,
                                       @Param("resourceIdInTarget") String resourceIdInTarget);

   /**
    * Clears the target id on the listed rows, matched by internalId within the tenant, and returns
    * how many rows the statement updated.
    */
   @Modifying
   @Transactional
   @Query(
         value =
         "update ProvisioningStateDb p set p.resourceIdInTarget = null where p.tenantId = :tenantId "
         + "and p.internalId in (:provStateIds)")
   Integer resetResourceIdInTarget(@Param("tenantId") String tenantId,
                               @Param("provStateIds") List<Long> provStateIds);

   /**
    * Ordering by internalId keeps the page boundaries stable across successive calls. Because the
    * return type is Page, Spring Data also runs a count query for the total.
    */
   @Query(
           value =
                   "SELECT internalId FROM ProvisioningStateDb WHERE tenantId = :tenantId AND configId = :configId ORDER BY internalId ASC"
   )
   Page<Long> getInternalIdsByTenantIdAndConfigId(
           @Param("tenantId") String tenantId,
           @Param("configId") Integer configId,
           Pageable pageable
   );

   /**
    * Starts from source user ids: it joins membership rows m to UserGroupMembershipDb on
    * m.resourceInternalId, then to the group row, and both joins also require the same tenant.
    * Only memberships whose group already has a target id are returned, carrying the group target
    * id and the source userId and groupId.
    */
   @Query(value =
           "SELECT"
           + " new com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder(m.resourceInternalId, g.resourceIdInTarget, ugm.userId, ugm.groupId) "
           + "FROM ProvisioningStateDb m "
           + " INNER JOIN UserGroupMembershipDb ugm on ugm.internalId = m.resourceInternalId AND ugm.tenantId = m.tenantId "
           + "INNER JOIN ProvisioningStateDb g on g.internalId = m.groupProvStateInternalId AND g.tenantId = m.tenantId "
           + "where m.tenantId = :tenantId AND m.configId = :configId AND g.resourceIdInTarget IS NOT NULL AND m.resourceType = :resourceType AND ugm.userId IN :userInternalIdsInSource"
   )
   List<UGMembershipProvisioningHolder> findMembershipsByUserResourceIdList(
           @Param("tenantId") String tenantId,
           @Param("configId") Integer configId,
           @Param("resourceType") ProvisioningResourceType resourceType,
           @Param("userInternalIdsInSource") Set<Long> userInternalIdsInSource

   );
}
