/*
 * Serves SCIM user reads on top of UserService, using the base class to apply sync client
 * directory restrictions. get always loads the user with memberships, then loads the directory
 * when it is requested or the client is restricted, and rejects users outside the client's
 * directories. search narrows the filter to allowed directories first, then fetches the page and
 * counts all matches with that same filter.
 */
package com.vmware.vidm.usergroup.service;

import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.scim2.SortBy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScimUserServiceImpl extends ScimBaseService implements ScimUserService {

    private static final Logger log = LoggerFactory.getLogger(ScimUserServiceImpl.class);

    private static final boolean INCLUDE_MEMBERSHIPS = true;

    private final UserService userService;

    public ScimUserServiceImpl(final UserService userService,
                               final DirectoryService directoryService,
                               final SyncClientConfigurationService syncClientConfigurationService,
                               final @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        super(directoryService, syncClientConfigurationService, executor);
        this.userService = userService;
    }

    @Override
    public CompletableFuture<Pair<User, Optional<Directory>>> get(String tenantId, UUID userId, boolean includeDirectoryUuid, Optional<String> clientIdOpt) {
        // The guard skips building the log arguments, including the fallback client text, when
        // debug is off.
        if (log.isDebugEnabled()) {
            log.debug("Client with ID: {} is fetching user by ID: {}. Will return directoryId when includeDirectoryUuid is True. includeDirectoryUuid is: {}", clientIdOpt.orElse("No client ID"), userId, includeDirectoryUuid);
        }
        // userService.get yields the user directly, with no Optional unwrapping here. The pair
        // from fetchAndValidateEntityDirectory is returned unchanged.
        return userService.get(tenantId, userId, INCLUDE_MEMBERSHIPS)
                .thenComposeAsync(user -> fetchAndValidateEntityDirectory(tenantId, clientIdOpt, user, user.getId(), includeDirectoryUuid), executor);
    }

    @Override
    public CompletableFuture<Pair<List<User>, Integer>> search(String tenantId, Filter filter,
                                                               Optional<SortBy> sortBy, Pagination pagination, final List<AttributeDefinition> uadList,
                                                               Optional<String> clientIdOpt) {
        // A restricted client with no directories fails here before any user query runs. The count
        // ignores pagination, so the Integer is the total across all pages.
        return getFilterAndRestrictDirectories(tenantId, clientIdOpt, filter).thenComposeAsync(filterIncludingRestrictedDirectories ->
                userService.search(tenantId, filterIncludingRestrictedDirectories, sortBy, pagination, uadList)
                        .thenComposeAsync(users -> userService.countUsersMatchingFilter(tenantId, filterIncludingRestrictedDirectories, uadList)
                                .thenApplyAsync(totalUsers -> Pair.of(users, totalUsers), executor), executor), executor);
    }
}
