/*
 * Declares asynchronous tenant-scoped lookups returning Long id lists for a collection of group
 * ids or user ids, plus windowed processing over memberships inherited from WindowProcessable.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.business.UserGroupMembership;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface MembershipDataService extends WindowProcessable<UserGroupMembership> {
    CompletableFuture<List<Long>> findAllIdsByGroupIdIn(String tenant, Collection<Long> groupIds);
    CompletableFuture<List<Long>> findAllByUserIdIn(String tenant, Collection<Long> userIds);
}
