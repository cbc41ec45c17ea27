package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Pagination;

import jakarta.annotation.Nullable;
import jakarta.persistence.TypedQuery;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Repository;

@Repository
@Transactional
@TraceSubsegment
@ParametersAreNonnullByDefault
public class GroupCustomReadOnlyRepository extends AbstractReadOnlyEntityRepository {

    /**
     * Page size for the member keyset loop. A full page of this size triggers another query.
     */
    public static final int BATCH_SIZE_LOAD_MEMBER_IDS = 5000;

    /**
     * Execute the {@code query} {@link jakarta.persistence.Query} on the
     * injected {@link jakarta.persistence.EntityManager} while setting the
     * needed {@code parameters} prefixed with <code>param</code> and a one
     * based position index.
     *
     * @param query the jpql query to execute
     * @param parameters the parameters to set on the query object
     * @param pagination the pagination object
     * @return the groups of the requested page
     */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public List<GroupDb> search(String query, @Nullable List<Object> parameters, Pagination pagination) {
        // The query must select the GroupDb as its first column, because only items[0] of each row
        // is kept.
        TypedQuery<Object[]> typedQuery = entityManager.createQuery(query, Object[].class);
        // Pagination index is one-based, while setFirstResult is zero-based. Index 1 with size 20
        // reads rows 0 to 19.
        typedQuery.setFirstResult(pagination.getIndex()-1);
        typedQuery.setMaxResults(pagination.getSize());
        if (null != parameters) {
            for (int i=0; i<parameters.size(); i++) {
                // Parameters bind by name as param1, param2, and so on, so the query text must use
                // those names in list order.
                typedQuery.setParameter("param"+(i+1), parameters.get(i));
            }
        }
        return typedQuery.getResultStream().map((items)->((GroupDb)items[0])).collect(Collectors.toList());
    }

    /**
     * Execute the {@code countHqlQuery} {@link jakarta.persistence.Query} on the
     * injected {@link jakarta.persistence.EntityManager} while setting the
     * needed {@code parameters} prefixed with <code>param</code> and a one
     * based position index.
     *
     * @param countHqlQuery the jpql count query to execute
     * @param parameters the parameters to set on the query object
     * @return the count number
     */
    public int count(String countHqlQuery, @Nullable List<Object> parameters) {
        // The query must return exactly one Long. getSingleResult throws when there is none or
        // more than one.
        TypedQuery<Long> typedQuery = entityManager.createQuery(countHqlQuery, Long.class);
        if (null != parameters) {
            for (int i=0; i<parameters.size(); i++) {
                typedQuery.setParameter("param"+(i+1), parameters.get(i));
            }
        }
        // The Long count is narrowed to int here.
        return typedQuery.getSingleResult().intValue();
    }
    /**
     * Find Members for a given group. 
     * 
     * @param tenantId internal Identifier of the tenant
     * @param groupInternalId internal Identifier of the group.
     * @return List of {@link GroupMember} containing members of the specified group.
     */
    public List<GroupMember> findMembersForGroup(String tenantId, Long groupInternalId) {
        // Reads every member of the group in keyset batches ordered by user id instead of offset
        // paging. With 12,000 members the batches are 5000, 5000 and 2000. With exactly 10,000
        // members a third, empty query ends the loop.
        List<GroupMember> members = new ArrayList<>();
        // The cursor starts at 0, so only user ids above 0 are returned.
        Long lastInternalId = 0L;
        TypedQuery<GroupMember> query = entityManager.createQuery(
                        "SELECT new com.vmware.vidm.usergroup.model.GroupMember(m.groupId, u.id, u.internalId, "
                        + "u.username, u.displayName)"
                        + " FROM UserGroupMembershipDb m inner join UserDb u on m.userId = u.internalId "
                        + "where m.groupId = ?1 and m.userId > ?2 and m.tenantId = ?3 ORDER BY m.userId", GroupMember.class)
                        .setParameter(1, groupInternalId)
                        .setMaxResults(BATCH_SIZE_LOAD_MEMBER_IDS)
                        .setParameter(2, lastInternalId)
                        .setParameter(3, tenantId);
        while (true) {

            List<GroupMember> groupMembers = query
                            .setParameter(2, lastInternalId) // Read the new filter from query, since query will cache the
                                                             // same object for repeated iterations.
                            .getResultList();
            members.addAll(groupMembers);
            // A short batch means the end was reached.
            if (groupMembers.size() < BATCH_SIZE_LOAD_MEMBER_IDS) {
                break;
            }
            // The next batch starts after the last user id seen. This relies on the m.userId
            // ordering and on each user appearing once per group.
            lastInternalId = groupMembers.get(groupMembers.size() - 1).getMemberInternalId();
        }
        return members;
    }
}
