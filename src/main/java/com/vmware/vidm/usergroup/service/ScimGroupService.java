/*
 * Contract for SCIM group reads scoped to a tenant and, when a client id is given, to the
 * directories that sync client may use. get yields a single group and search yields one page of
 * groups paired with the total count of matches.
 */
package com.vmware.vidm.usergroup.service;

import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.scim2.SortBy;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;

public interface ScimGroupService {
    CompletableFuture<Group> get(final String tenantId, final UUID groupId, final boolean includeMembers, Optional<String> clientIdOpt);

    /**
     * The Integer in the pair is the total number of groups matching the filter. The NotNull
     * message key is the one reported when bean validation rejects a missing sort argument.
     */
    CompletableFuture<Pair<List<Group>, Integer>> search(String tenantId, @Nullable Filter filter,
                                                         @NotNull(message = "group.search.invalid.sort.parameter") Optional<SortBy> sortBy,
                                                         final Pagination pagination, final boolean includeMembers,
                                                         final List<AttributeDefinition> specifiedEnterpriseAttributes,
                                                         Optional<String> clientIdOpt);
}
