/*
 * Looks up users and groups by id, the groups a user belongs to, and which users in given groups
 * hold an admin role, for one tenant at a time. The id lookups and the admin search first ask
 * UserGroupSourceProvider whether the tenant uses the User Group service. If it does, they go
 * through ScimOperations; if not, they send paged SCIM search requests over HTTP to the configured
 * server. Each HTTP request is built by aHttpRequest, which adds the tenant header, and sent by
 * invokeWithServiceToken, which adds the service token first. Admin role ids are fetched once per
 * tenant and kept in adminRoleIdsByTenant for later admin searches.
 */
package com.vmware.vidm.accesscontrol.gateway;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMFilter;
import com.vmware.vidm.accesscontrol.exceptions.ScimUserNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.SubjectNotFoundException;
import com.vmware.vidm.accesscontrol.gateway.config.UserGroupGatewayConfig;
import com.vmware.vidm.accesscontrol.gateway.model.ScimGroupSearchResult;
import com.vmware.vidm.accesscontrol.gateway.model.ScimGroupTO;
import com.vmware.vidm.accesscontrol.gateway.model.ScimRoleResponse;
import com.vmware.vidm.accesscontrol.gateway.model.ScimRoleTO;
import com.vmware.vidm.accesscontrol.gateway.model.ScimSearchRequest;
import com.vmware.vidm.accesscontrol.gateway.model.ScimSearchResult;
import com.vmware.vidm.accesscontrol.gateway.model.ScimUserSearchResult;
import com.vmware.vidm.accesscontrol.gateway.model.ScimUserTO;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimOperations;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;

import io.vertx.core.json.Json;

import jakarta.annotation.Nonnull;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Gateway to fetch user details from UserGroup service.
 *
 */
@Component
@Nonnull
public class UserGroupServiceGateway {

    private static final Logger log = LoggerFactory.getLogger(UserGroupServiceGateway.class);

    //Admin role names as defined by the User Group service
    public static final String ADMINISTRATOR_ROLE_NAME = "Administrator";
    public static final String OPERATOR_ROLE_NAME = "Operator";
    public static final String ADMINAPI_ROLE_NAME = "AdminAPI";

    /**
     * Display names that createRoleNameFilter joins with OR when the admin role ids are fetched;
     * the list order sets the order of the terms in that filter.
     */
    public static final List<String> ADMIN_ROLE_NAMES = List.of(ADMINISTRATOR_ROLE_NAME,
                                                               OPERATOR_ROLE_NAME,
                                                               ADMINAPI_ROLE_NAME);

    /**
     * SCIM search indexes start at 1, so the first page asks for startIndex 1 and each later page
     * adds PAGE_SIZE, giving 1, 51, 101 and so on.
     */
    private static final int START_PAGE = 1;

    static final String QUERY_PARAM_FILTER = "filter";
    static final String SCIM_DISPLAYNAME_ATTRIBUTE = "displayName";
    static final String SCIM_EQ_OPERATOR = " eq ";
    static final String SCIM_OR_OPERATOR = " or ";
    /**
     * Relative paths that aHttpRequest resolves against the server base URL from gatewayConfig.
     */
    static final String SCIM_USERS_SEARCH_PATH = "scim/Users/.search";
    static final String SCIM_GROUPS_SEARCH_PATH = "scim/Groups/.search";
    static final String SCIM_USER_PATH = "scim/Users/";
    static final String SCIM_ROLE_PATH = "scim/Roles";

    /**
     * Sent on every request built by aHttpRequest, carrying the tenant id the call is for.
     */
    static final String TENANT_HEADER = "x-tenant-id";
    static final String SCIM_ROLES_ATTRIBUTE = "roles";
    static final String SCIM_USER_NAME_ATTRIBUTE = "userName";
    static final String SCIM_ID_ATTRIBUTE = "id";
    static final String SCIM_GROUP_ATTRIBUTE = "groups";

    static final String GROUP_ATTRIBUTES_PARAM = "?attributes=" + SCIM_GROUP_ATTRIBUTE;

    /**
     * The count asked for on each page; makeScimSearchCalls also reads a page of exactly this many
     * resources as a sign that more may follow.
     */
    static final int PAGE_SIZE = 50;

    /**
     * Role ids per tenant, filled on the first admin search for that tenant and never removed
     * here. A concurrent map is used because the filling callback runs on future threads. Two
     * first calls that overlap may both fetch roles, and the later put replaces the earlier one.
     */
    private final Map<String, List<String>> adminRoleIdsByTenant = new ConcurrentHashMap<>();

    private HttpClientProvider httpClientProvider;

    private UserGroupSourceProvider userGroupSourceProvider;

    private ScimOperations scimOperations;

    private UserGroupGatewayConfig gatewayConfig;

    /**
     * Built once by setupHttpClient during construction; every request made in aHttpRequest starts
     * from this client.
     */
    private HttpClient httpClient;

    private AuthProvider authProvider;

    private ContextPassingExecutor executor;
    /**
     * Stores the collaborators and then builds the HTTP client, so gatewayConfig has to be
     * assigned before setupHttpClient runs. The executor named businessOperationsExecutor runs
     * each HTTP call after its token has been added.
     */
    @Autowired
    public UserGroupServiceGateway(@Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
                                   final HttpClientProvider httpClientProvider,
                                   final UserGroupGatewayConfig gatewayConfig,
                                   final AuthProvider authProvider,
                                   final UserGroupSourceProvider userGroupSourceProvider,
                                   final ScimOperations scimOperations) {
        this.executor = executor;
        this.httpClientProvider = httpClientProvider;
        this.gatewayConfig = gatewayConfig;
        this.userGroupSourceProvider = userGroupSourceProvider;
        this.scimOperations = scimOperations;
        this.authProvider = authProvider;
        setupHttpClient();

        log.info("Created UserGroupServiceGateway with server url: {}",
                       gatewayConfig.getServerBaseUrl());
    }

    /**
     * Returns set of group ids where the user is a member
     * @param groupIdsWithRuleSets group ids to check the user's membership against
     */
    public CompletableFuture<Set<UUID>> getGroupsForUser(String tenantId, UUID userId, List<UUID> groupIdsWithRuleSets) {
        log.debug("Request to lookup group membership for user {} for groups {}", userId, groupIdsWithRuleSets);

        // With no groups to check, no request is made and an empty set is returned at once.
        if(groupIdsWithRuleSets.isEmpty()) {
            log.debug("No groups with rulesets for tenant {}. Skipping user group fetch", tenantId);
            return CompletableFuture.completedFuture(new HashSet<>());
        }
        // Only the groups attribute is asked for, because the membership check needs nothing else
        // about the user.
        return scimOperations.getScimUserInfo(tenantId, userId, List.of("groups"))
                             .thenApply(scimUser -> {
                                 log.debug("Number of groups returned for user {} from UG service is {}", userId, scimUser.getGroups().size());
                                 return scimUser.getGroups()
                                        .stream()
                                        .map(ug -> UUID.fromString(ug.getGroupId()))
                                        .filter(groupIdsWithRuleSets::contains)
                                        .collect(Collectors.toSet());
                                })
                             .exceptionally(e -> UserGroupServiceGateway.this.<Set<UUID>>handleNotFoundException(userId, e));
    }

    /**
     * Finds which users hold one of the admin roles and belong to at least one of the given
     * groups. The search sends every role id and every group id in one filter and follows SCIM
     * paging until all matches are gathered.
     */
    public CompletableFuture<Set<UUID>> getAdminUsersInGroups(String tenantId, List<UUID> groupIds) {
        if (groupIds.isEmpty()) {//No groups given, so no users are returned
            return CompletableFuture.completedFuture(new HashSet<>());
        }
        //1. Query roleIds for List of roles from User Group service
        //2. Use RoleIds in combination with groupIds to determine which users have admin roles and are members
        //   of specified groups
        return userGroupSourceProvider.isUserGroupServiceEnabled(tenantId).thenCompose(userGroupServiceEnabled -> {
            // When the tenant uses the User Group service, the future completes with an empty set
            // and no role or user request is made.
            if (Boolean.TRUE.equals(userGroupServiceEnabled)) {
                return CompletableFuture.completedFuture(Collections.emptySet());
            }
            List<String> cachedRoleIds = adminRoleIdsByTenant.get(tenantId);
            // Starts as a completed future holding the cached ids, which is null on a tenant's
            // first call, so both paths below can be chained the same way.
            CompletableFuture<List<String>> adminRoleIdsFuture = CompletableFuture.completedFuture(cachedRoleIds);
            // Role ids are looked up only while the tenant has none cached. Once filled, later
            // calls for that tenant reuse them without a role request.
            if (cachedRoleIds == null) {
                adminRoleIdsFuture =
                    getRoleByScimCall(tenantId).thenApply(list -> {
                        List<String> ids = list.stream().map(ScimRoleTO::getId).toList();
                        // The ids go into the cache before the search runs, so later calls for
                        // this tenant skip the role request.
                        adminRoleIdsByTenant.put(tenantId, ids);
                        return ids;
                    });
            }
            // The search request is built inside this lambda so it runs after the role ids are
            // loaded. The tenant's role ids are passed to searchRequestForUsersInGroups.
            return adminRoleIdsFuture.thenCompose(roleIds -> makeScimSearchCalls(tenantId,
                                                                                 SCIM_USERS_SEARCH_PATH,
                                                                                 searchRequestForUsersInGroups(START_PAGE, groupIds, roleIds),
                                                                                 ScimUserSearchResult.class,
                                                                                 new HashSet<>()))
                                     .thenApply(users -> {
                                         log.debug("{} Users returned for groups {}",
                                                   users, groupIds);
                                         // The HashSet collector drops duplicate users across
                                         // pages, and only their ids are returned.
                                         return users.map(Subject::getId).collect(Collectors.toSet());
                                     })
                                     .exceptionally(e -> {
                                         throw new ServiceCommunicationException(e);
                                     });
        });
    }

    /**
     * Returns id and name for each given user id, through ScimOperations or through a SaaS SCIM
     * search. A null or empty collection returns an empty list without checking the tenant source.
     */
    public CompletableFuture<List<Subject>> getUsers(String tenantId, Collection<UUID> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        return userGroupSourceProvider.isUserGroupServiceEnabled(tenantId).thenCompose(userGroupServiceEnabled -> {
            if (Boolean.TRUE.equals(userGroupServiceEnabled)) {
                // Null ids are dropped and the rest are sent as strings.
                return scimOperations.getUsersByIds(tenantId, ids.stream().filter(Objects::nonNull).map(UUID::toString).toList())
                                     .thenApply(scimUsers -> scimUsers.getUsers().stream().map(user -> new ScimUserTO()
                                             .withId(user.getId())
                                             .withName(user.getUserName())) // username and name have the same values
                                                                      .collect(Collectors.toList()));
            } else {
                // The SaaS search asks only for the id and userName attributes.
                return getSubjectsFromSaas(tenantId, SCIM_USERS_SEARCH_PATH, ScimUserSearchResult.class,
                                           new StringBuilder().append(SCIM_ID_ATTRIBUTE)
                                                              .append(',')
                                                              .append(SCIM_USER_NAME_ATTRIBUTE)
                                                              .toString(),
                                           ids);
            }
        });
    }

    /**
     * Like getUsers, but the name is built from the user's given and family names where the User
     * Group service is used.
     */
    public CompletableFuture<List<Subject>> getUsersWithDisplayName(String tenantId, Collection<UUID> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        return userGroupSourceProvider.isUserGroupServiceEnabled(tenantId).thenCompose(userGroupServiceEnabled -> {
            if (Boolean.TRUE.equals(userGroupServiceEnabled)) {
                return scimOperations.getUsersByIds(tenantId, ids.stream().filter(Objects::nonNull).map(UUID::toString).toList())
                                     .thenApply(scimUsers -> scimUsers.getUsers().stream().map(user -> {
                        // Given and family names are trimmed, and missing or blank parts are
                        // dropped before joining with one space. Given "Ann " and no family name
                        // gives "Ann"; if both are missing or blank, userName is used instead.
                        String name = Optional.ofNullable(user.getDisplayName())
                                              .map(n -> Stream.of(n.getGivenName(), n.getFamilyName())
                                                              .filter(Objects::nonNull)
                                                              .map(String::trim)
                                                              .filter(s -> !s.isEmpty())
                                                              .collect(Collectors.joining(" ")))
                                              .filter(s -> !s.isEmpty())
                                              .orElse(user.getUserName());
                        ScimUserTO userTO = new ScimUserTO().withId(user.getId()).withName(name);
                        // The userName is kept apart from the built display name, which may differ
                        // from it.
                        userTO.setUserName(user.getUserName());
                        return userTO;
                    }).collect(Collectors.toList()));
            } else {
                // The SaaS search asks for id and displayName instead of userName.
                return getSubjectsFromSaas(tenantId, SCIM_USERS_SEARCH_PATH, ScimUserSearchResult.class,
                                           new StringBuilder().append(SCIM_ID_ATTRIBUTE)
                                                   .append(',')
                                                   .append(SCIM_DISPLAYNAME_ATTRIBUTE)
                                                   .toString(),
                        ids);
            }
        });
    }

    /**
     * Returns id and name for each given group id. In the User Group service path, each group id
     * string must parse as a UUID, or the future fails.
     */
    public CompletableFuture<List<Subject>> getGroups(String tenantId, Collection<UUID> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        return userGroupSourceProvider.isUserGroupServiceEnabled(tenantId).thenCompose(userGroupServiceEnabled -> {
            if (Boolean.TRUE.equals(userGroupServiceEnabled)) {
                return scimOperations.getGroupsByIds(tenantId, ids.stream().filter(Objects::nonNull).map(UUID::toString).toList())
                                     .thenApply(scimUsers -> scimUsers.getGroups().stream()
                                                                      .map(group -> new ScimGroupTO()
                                                                              .withId(UUID.fromString(group.getGroupId())) // group
                                                                                                                        // id
                                                                              .withName(
                                                                                      group.getGroupName())) // group name
                                                                      .collect(Collectors.toList()));
            } else {
                // The SaaS path searches the group resource with the id and displayName
                // attributes.
                return getSubjectsFromSaas(tenantId, SCIM_GROUPS_SEARCH_PATH, ScimGroupSearchResult.class,
                                                      new StringBuilder().append(SCIM_ID_ATTRIBUTE)
                                                                         .append(',')
                                                                         .append(SCIM_DISPLAYNAME_ATTRIBUTE)
                                                                         .toString(),
                                                      ids);
            }
        });
    }

    /**
     * Builds one filter that ORs an id equality test for each non-null id, with values wrapped in
     * double quotes. For ids a and b the filter is id eq "a" or id eq "b". Results are gathered
     * page by page into an ArrayList, which keeps the server's order.
     */
    private <T extends Subject> CompletableFuture<List<Subject>> getSubjectsFromSaas(String tenantId, String scimAPIUrl,
                                                                              Class<? extends ScimSearchResult<T>> responseType,
                                                                              String attributes,
                                                                              Collection<UUID> ids) {
        return makeScimSearchCalls(tenantId, scimAPIUrl, new ScimSearchRequest().withStartIndex(START_PAGE)
                                                                                .withCount(PAGE_SIZE)
                                                                                .withAttributes(attributes)
                                                                                .withFilter(StringUtils.join(ids.stream().filter(Objects::nonNull).map(id -> StringUtils.wrap(id.toString(), '"'))
                                                                                                                .map(id -> SCIM_ID_ATTRIBUTE + SCIM_EQ_OPERATOR + id)
                                                                                                                .toArray(), SCIM_OR_OPERATOR)),
                                   responseType,
                                   new ArrayList<>()).thenApply(stream -> stream.collect(Collectors.toList()));
    }

    /**
     * Fetches the roles whose display names match ADMIN_ROLE_NAMES with a GET request that carries
     * the filter as a URL-encoded query parameter.
     */
    @VisibleForTesting
    CompletableFuture<List<ScimRoleTO>> getRoleByScimCall(String tenantId) {
        return invokeWithServiceToken(aHttpRequest(tenantId, SCIM_ROLE_PATH + "?" + createRoleNameFilter()).withContentType("application/json"),
                                      req -> req.get(ScimRoleResponse.class))
                .thenApply(scimRoleResp -> {
                    // An empty result is treated as an error, so an admin search never goes on
                    // with no role ids.
                    if (scimRoleResp.getTotalResults() == 0) {
                        log.error("At least one Role needs to be returned by admin role names.");
                        throw new IllegalStateException("At least one Role needs to be returned by admin role names.");
                    }
                    return scimRoleResp.getRoles();
                })
                .exceptionally(e -> {
                    log.error("SCIM call to get admin roles failed.", e);
                    throw new ServiceCommunicationException(ExceptionUtils.cleanseTop(e));
                });
    }

    /**
     * Always throws, and is generic only so it fits an exceptionally callback of any type. A
     * ServiceCommunicationException is passed on unchanged instead of being wrapped again.
     */
    private <T> T handleNotFoundException(UUID userId, Throwable failure) {
        Throwable throwable = ExceptionUtils.cleanseTop(failure);
        log.warn("UserGroup service call failed", throwable);
        if (throwable instanceof ScimUserNotFoundException) {
            throw new SubjectNotFoundException(SubjectType.user, userId);
        } else if (throwable instanceof ServiceCommunicationException) {
            throw (ServiceCommunicationException)throwable;
        } else {
            throw new ServiceCommunicationException(throwable);
        }
    }

    /**
     * Uses the client config from gatewayConfig if one is present; otherwise it uses a new default
     * config with SSL turned on.
     */
    private void setupHttpClient() {
        final ClientConfig clientConfig = gatewayConfig.getHttpClientConfig().orElse(ClientConfig.newConfig().setSsl(true));
        httpClient = httpClientProvider.provide(clientConfig);
    }

    /**
     * Each request built here gets the tenant header; the caller then adds the content type, and
     * invokeWithServiceToken adds the authorization.
     */
    private com.vmware.vidm.common.http.client.Request aHttpRequest(String tenantId, String relativePath) {
        log.debug("Invoking UserGroup API call for tenant {}, requestPath {}",
                 tenantId, relativePath);

        return httpClient.aRequest(gatewayConfig.getServerBaseUrl().resolve(relativePath))
                         .withHeader(TENANT_HEADER, tenantId);
    }

    /**
     * Posts the search and adds each returned resource to collector, then calls itself for the
     * next page while more results remain. The same collector carries results across every page.
     * For 120 total results, the first page gives 50 of 120 and moves to startIndex 51, the second
     * gives 100 of 120 and moves to 101, and the third returns 20 and stops.
     */
    private <T extends Subject, C extends Collection<T>> CompletableFuture<Stream<T>> makeScimSearchCalls(
            final String tenantId,
            final String scimResourceUrl,
            final ScimSearchRequest searchRequest,
            final Class<? extends ScimSearchResult<T>> responseType,
            final C collector  // collects the subjects (users or groups) across all pages
    ) {
        return invokeWithServiceToken(aHttpRequest(tenantId, scimResourceUrl).withContentType("application/json"),
                                      req -> req.post(responseType, Json.encode(searchRequest)))
                .thenCompose(scimSearchResult -> {
                    // A missing or empty page ends the paging and returns whatever earlier pages
                    // collected.
                    if (scimSearchResult.getResources() == null || scimSearchResult.getResources().isEmpty()) {
                        return CompletableFuture.completedFuture(collector.stream());
                    }
                    scimSearchResult.getResources().forEach(collector::add);
                    // Both tests must hold to fetch another page: a short page means the server
                    // has no more, and reaching totalResults means nothing is left. A HashSet that
                    // drops duplicates can stay below totalResults, and paging then goes on until
                    // a short or empty page comes back.
                    if (scimSearchResult.getResources().size() == PAGE_SIZE &&
                        collector.size() < scimSearchResult.getTotalResults()) {
                        return makeScimSearchCalls(tenantId, scimResourceUrl,
                                                   searchRequest.withStartIndex(searchRequest.getStartIndex() + PAGE_SIZE), responseType,
                                                   collector);
                    }
                    return CompletableFuture.completedFuture(collector.stream());
                });
    }
    /**
     * Gets the service token, sets it as the Authorization header, and only then runs
     * processRequest on the executor, so the request is never sent without the header.
     */
    private <T> CompletableFuture<T> invokeWithServiceToken(com.vmware.vidm.common.http.client.Request httpRequest,
                                                            Function<com.vmware.vidm.common.http.client.Request, CompletableFuture<T>> processRequest) {
        log.debug("Invoking the request to {} and the method is {}", httpRequest.getUri(), httpRequest.getHttpMethod());
        return authProvider.getAuthorization()
                           .thenAccept(serviceToken -> {
                               // A missing token fails the future, and handleFailure turns that
                               // into a ServiceCommunicationException.
                               String token = serviceToken.orElseThrow(() -> new RuntimeException("Service token not present."));
                               log.debug("Adding the authorization token for service token.");
                               httpRequest.withHeader("Authorization", token);
                           })
                           .thenComposeAsync(none -> {
                               log.debug("Processing the request to {}", httpRequest.getUri());
                               return processRequest.apply(httpRequest);
                           }, executor).exceptionally(this::handleFailure);
    }

    /**
     * Always throws, so any failure from invokeWithServiceToken reaches callers as a
     * ServiceCommunicationException.
     */
    private <T> T handleFailure(Throwable t) {
        Throwable throwable = ExceptionUtils.cleanse(t);
        log.error("Failed during call using service token. Throwing service communication exception", throwable);
        throw new ServiceCommunicationException(throwable);
    }
    /**
     * The filter ANDs two OR groups: (roles eq r1 or roles eq r2) and (groups eq g1 or groups eq
     * g2). Only the id attribute is asked for. Both lists must be non-empty for applyOrFilter to
     * work.
     */
    private ScimSearchRequest searchRequestForUsersInGroups(int startIndex, List<UUID> groupIds, List<String> roleIds) {
        return new ScimSearchRequest().withStartIndex(startIndex)
                                      .withCount(PAGE_SIZE) //TODO: Check if there is limit on number of groups that can be passed
                                      .withAttributes(SCIM_ID_ATTRIBUTE)
                                      .withFilter(SCIMFilter.createAndFilter(Arrays.asList(applyOrFilter(roleIds.stream()
                                                                                                                     .map(roleId -> equalsFilter(SCIM_ROLES_ATTRIBUTE, roleId))
                                                                                                                     .toList()),
                                                                                           applyOrFilter(groupIds.stream()
                                                                                                                 .map(gId -> equalsFilter(SCIM_GROUP_ATTRIBUTE, gId.toString()))
                                                                                                                 .toList())))
                                                 .toString());
    }

    /**
     * Builds the text of attribute, eq operator and double-quoted value, and parses it into a
     * SCIMFilter. A parse failure is rethrown as an unchecked RuntimeException so that stream
     * lambdas can call this method.
     */
    private SCIMFilter equalsFilter(String attributeName, String attributeValue) {
        try {
            return SCIMFilter.parse(new StringBuffer().append(attributeName)
                                                      .append(' ')
                                                      .append(SCIM_EQ_OPERATOR)
                                                      .append(' ')
                                                      .append('\"')
                                                      .append(attributeValue)
                                                      .append('\"')
                                                      .toString());
        } catch (SCIMException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A single filter is returned as it is, with no OR wrapper. An empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private SCIMFilter applyOrFilter(List<SCIMFilter> filters) {
        if (filters.size() > 1) {
            return SCIMFilter.createOrFilter(filters);
        }
        return filters.get(0);
    }

    /**
     * ORs a displayName equality test for each admin role name and URL-encodes the result as
     * UTF-8, giving filter=... ready to add after the question mark.
     */
    private String createRoleNameFilter() {
        String queryParamValue = applyOrFilter(ADMIN_ROLE_NAMES.stream()
                                                               .map(r -> equalsFilter(SCIM_DISPLAYNAME_ATTRIBUTE, r))
                                                               .toList()).toString();
        return QUERY_PARAM_FILTER + "=" + URLEncoder.encode(queryParamValue, StandardCharsets.UTF_8);
    }
}
