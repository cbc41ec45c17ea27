package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.UserGroupMembershipDb;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.GroupMembership;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The overridden window query skips memberships whose group has directory internal id 0. It also
 * uses the (lastModifiedDate, internalId) keyset: rows stamped at start are taken only above
 * beginRowId, and later rows up to end are all taken. Sorting by both keys lets callers resume
 * from the last row's date and id.
 */
@Repository
@TraceSubsegment
@ParametersAreNonnullByDefault
public interface GroupMembershipReadOnlyRepository extends ReadOnlyRepository<UserGroupMembershipDb, Long>, WindowProcessableRepository<UserGroupMembershipDb> {

    /**
     * Bulk variant without paging. All members of all listed groups are loaded in one query.
     */
    @Query("select new com.vmware.vidm.usergroup.model.GroupMember(m.groupId, u.id, u.internalId, " +
            "u.username, u.displayName)" +
            " from UserGroupMembershipDb m inner join UserDb u on m.userId = u.internalId " +
            "where m.tenantId = ?1 and m.groupId in ?2")
    List<GroupMember> findMembersByTenantIdAndGroupIds(String tenantId, Set<Long> groupIds);

    /**
     * Groups a user belongs to, joined for name and ids. Users without memberships do not appear.
     */
    @Query("select new com.vmware.vidm.usergroup.model.GroupMembership(m.userId, g.name, g.id, g.internalId) "
            + "from UserGroupMembershipDb m inner join "
            + "GroupDb g on m.groupId = g.internalId "
            + "where m.tenantId = ?1 and m.userId in ?2")
    List<GroupMembership> findMembersByTenantIdAndUserIds(String tenantId, Set<Long> userIds);

    /**
     * Joins on both internal id and tenant, and excludes groups with directory internal id 0, so
     * those memberships are never returned even when their ids are listed.
     */
    @Query("select t from UserGroupMembershipDb t inner join GroupDb g on g.internalId = t.groupId and g.tenantId = t.tenantId " +
            "where t.tenantId = ?1 and g.directoryInternalId <> 0"
            + "and t.internalId in ?2")
    List<UserGroupMembershipDb> findByTenantIdAndInternalIdExcludingAllUsersGroup(String tenantId, Set<Long> internalIds);

    /**
     * Find all records (including tombstones) for current alias scope (tenant id) matching {@code lastModifiedDate} criteria
     * while taking into account that {@link UserGroupMembershipDb#getLastModifiedDate() last modified date} does not provide
     * enough precision to avoid reading records already seen, sorting primarily by {@link UserGroupMembershipDb#getLastModifiedDate() last modified date} and secondarily by
     * {@link UserGroupMembershipDb#getInternalId() internal id}.
     * <ul>
     * <li>rows with value in last_modified column between {@code start} and {@code end} and already read:
     * order them by {@link UserGroupMembershipDb#getInternalId() internal id} and only take the ones with {@link UserGroupMembershipDb#getInternalId() internal id} after
     * {@code beginRowId};</li>
     *
     * <li>rows with value in last_modified column after {@code start}: just add them, they are not duplicated</li>
     * </ul>
     *
     * Do not read memberships for all users group
     *
     * @param tenantId the tenant identifier
     * @param start operation start time start window marker (first marker returned by this query)
     * @param end operation start time end window marker (last marker can be a session marker)
     * @param beginRowId only {@link UserGroupMembershipDb memberships} with
     * {@link com.vmware.vidm.usergroup.datastore.entity.UserDb user}/{@link com.vmware.vidm.usergroup.datastore.entity.GroupDb group} following this {@code row_id} and between {@code start/end}
     * should be part of the result set.
     * @param pageable pagination data
     * @return list of {@link UserGroupMembershipDb memberships}
     */
    @Override
    @Query("select t from UserGroupMembershipDb t inner join GroupDb g on g.internalId = t.groupId and g.tenantId = t.tenantId " +
            "where t.tenantId = :tenantId and g.directoryInternalId <> 0" +
            "and (t.lastModifiedDate between :start and :end) " +
            "and (t.lastModifiedDate > :start or t.internalId > :beginRowId) " +
            "order by t.lastModifiedDate ASC, t.internalId ASC")
    List<UserGroupMembershipDb> findLastModifiedBetweenBeginningWithRowId(@Param("tenantId") String tenantId,
                                                                     @Param("start") LocalDateTime start,
                                                                     @Param("end") LocalDateTime end,
                                                                     @Param("beginRowId") Long beginRowId,
                                                                     Pageable pageable);

    /**
     * Interface projection. The getter names must match the select aliases groupExternalId and
     * userExternalId, or the values are not mapped.
     */
    interface MembershipExternalIds {
        String getGroupExternalId();
        String getUserExternalId();
    }

    /**
     * Get the external ids of the members of the groups with the given external ids.
     * Groups with directory internal id 0 are skipped.
     *
     * @param tenantId the tenant identifier
     * @param groupExternalIds list of external group ids
     * @return pairs of group external id and user external id
     */
    @Query("select g.externalId as groupExternalId, u.externalId as userExternalId from"
                    + " UserGroupMembershipDb t inner join GroupDb g on "
                    + "t.groupId = g.internalId and g.tenantId = t.tenantId inner join UserDb u on "
                    + "t.userId = u.internalId and u.tenantId = t.tenantId where t.tenantId = ?1 "
                    + "and g.directoryInternalId <> 0 and g.externalId IN (?2)")
    List<MembershipExternalIds> getMembersExternalIdByExternalId(String tenantId, List<String> groupExternalIds);


    /**
     * Get the external ids of the members of the groups with the given external ids, limited to the
     * users with the given external ids. Groups with directory internal id 0 are skipped.
     *
     * @param tenantId the tenant identifier
     * @param groupExternalIds list of external group ids
     * @param userExternalIds list of external user ids
     * @return pairs of group external id and user external id
     */
    @Query("select g.externalId as groupExternalId, u.externalId as userExternalId from "
                    + "UserGroupMembershipDb t inner join GroupDb g on "
                    + "t.groupId = g.internalId and g.tenantId = t.tenantId inner join UserDb u on "
                    + "t.userId = u.internalId and u.tenantId = t.tenantId where t.tenantId = ?1 and "
                    + "g.directoryInternalId <> 0 and g.externalId IN (?2) and u.externalId IN (?3)")
    List<MembershipExternalIds> getMembersExternalIdByExternalIdFiltered(String tenantId,
                                    List<String> groupExternalIds, List<String> userExternalIds);

}
