package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.readonly.datastore.GroupMembershipReadOnlyRepository;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Membership queries run on the dbOperationsExecutor, so every method returns a future and the
 * caller's thread never blocks on the database. Row reads use the read-only repository and id
 * lookups use the writable one.
 */
@Service
@TraceSubsegment
public class MembershipRdsDataService extends AbstractRdsDataService
        implements MembershipDataService {

    private final GroupMembershipRepository membershipRepository;
    private final GroupMembershipReadOnlyRepository membershipReadOnlyRepository;
    private final ContextPassingExecutor executor;

    public MembershipRdsDataService(GroupMembershipReadOnlyRepository membershipReadOnlyRepository,
                                    GroupMembershipRepository membershipRepository,
                                    @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.membershipReadOnlyRepository = membershipReadOnlyRepository;
        this.membershipRepository = membershipRepository;
        this.executor = executor;
    }

    /**
     * Returns UserGroupMemberships which were modified between two datetimes
     * @param tenantId    id of the tenant to pick membership that belongs to it
     * @param beginDateTime start Datetime to search for modified membership
     * @param endDateTime   end DateTime to end of search for modified membership
     * @param rowBegin     row id to begin from, 0 if absent
     * @param limit        number of results per query
     * @return List of all the memberships modified between these two datetimes.
     */
    @Override
    public CompletableFuture<List<UserGroupMembership>> findEntitiesLastModifiedBetween(String tenantId, LocalDateTime beginDateTime,
            LocalDateTime endDateTime, Optional<Long> rowBegin, int limit) {
        // Paging moves forward through rowBegin, not through the page index. The index is always
        // 0, and limit caps the row count. An absent rowBegin starts from row id 0. A limit below
        // 1 makes PageRequest.of throw inside the task, so the future fails.
        return CompletableFuture.supplyAsync(() -> membershipReadOnlyRepository
                .findLastModifiedBetweenBeginningWithRowId(tenantId, beginDateTime, endDateTime, rowBegin.orElse(0L), PageRequest.of(0, limit)), executor)
                .thenApply(membershipDbs -> membershipDbs.stream().map(UserGroupMembership.class::cast).collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<List<UserGroupMembership>> findEntitiesToProcessByInternalIds(String tenantId, Set<Long> internalIds) {
        return CompletableFuture.supplyAsync(() -> membershipReadOnlyRepository
                .findByTenantIdAndInternalIdExcludingAllUsersGroup(tenantId, internalIds), executor)
                .thenApply(membershipDbs -> membershipDbs.stream().map(UserGroupMembership.class::cast).collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<List<Long>> findAllIdsByGroupIdIn(String tenantId, Collection<Long> groupInternalIds) {
        // Uses the writable repository, unlike the row reads above. Only internal ids come back,
        // not entities.
        return CompletableFuture.supplyAsync(() -> membershipRepository.findAllIdsByGroupIdIn(tenantId, groupInternalIds), executor);
    }

    @Override
    public CompletableFuture<List<Long>> findAllByUserIdIn(String tenantId, Collection<Long> userInternalIds) {
        return CompletableFuture.supplyAsync(() -> membershipRepository.findAllByUserIdIn(tenantId, userInternalIds), executor);
    }

}
