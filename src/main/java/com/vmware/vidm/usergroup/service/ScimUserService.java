/*
 * Contract for SCIM user reads scoped to a tenant and, when a client id is given, to the
 * directories that sync client may use. get returns the user together with its directory when
 * asked for it; search returns one page of users and the total match count.
 */
package com.vmware.vidm.usergroup.service;

import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.scim2.SortBy;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;

public interface ScimUserService {
    /**
     * The Optional directory is filled only when includeDirectoryUuid is true, whatever
     * restriction applies.
     */
    CompletableFuture<Pair<User, Optional<Directory>>> get(final String tenantId, UUID userId, boolean includeDirectoryUuid,
                                                           final Optional<String> clientIdOpt);

    CompletableFuture<Pair<List<User>, Integer>> search(String tenantId, @Nullable Filter filter,
                                                        @NotNull(message = "user.search.invalid.sort.parameter") Optional<SortBy> sortBy,
                                                        Pagination pagination, final List<AttributeDefinition> attributeDefinitions,
                                                        Optional<String> clientIdOpt);
}
