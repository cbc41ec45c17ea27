/*
 * Looks up users and groups through the SCIM user and group services and turns the results into
 * ScimUser, ScimUsers and ScimGroups values for the access-control layer. Most lookups follow one
 * asynchronous chain on the injected executor: validate the filter or decide on directory data,
 * fetch the tenant's attribute definitions, run the service get or search, map the business
 * objects to SCIM resources, trim them to the requested attributes, and convert them. Lookups by a
 * list of ids split the ids into chunks of pageSize, send each chunk as an OR filter on id, and
 * follow further pages until the results run out, then merge every chunk. Most public chains,
 * though not getScimGroupInfo, route failures to the inherited handleScimExceptions.
 */
package com.vmware.vidm.accesscontrol.operations.usergroup;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.ScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.messages.SortOrder;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.accesscontrol.exceptions.ScimInvalidRequest;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.mapper.mapstruct.ScimGroupMapper;
import com.vmware.vidm.usergroup.mapper.mapstruct.ScimUserMapper;
import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.resource.scim2.validator.GroupScimPathAndFilterValidator;
import com.vmware.vidm.usergroup.resource.scim2.validator.UserScimPathAndFilterValidator;
import com.vmware.vidm.usergroup.resource.util.GroupFieldTrimmer;
import com.vmware.vidm.usergroup.resource.util.ScimFilterUtil;
import com.vmware.vidm.usergroup.resource.util.UserFieldTrimmer;
import com.vmware.vidm.usergroup.scim2.AccessServiceUserExtensionSchema;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;
import com.vmware.vidm.usergroup.scim2.ListResponse;
import com.vmware.vidm.usergroup.scim2.SortBy;
import com.vmware.vidm.usergroup.scim2.UserListResponse;
import com.vmware.vidm.usergroup.scim2.WorkspaceGroupSchemaExtension;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.ScimGroupService;
import com.vmware.vidm.usergroup.service.ScimUserService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, so other beans that inject it by qualifier must use
 * "userGroupScimOperationsAcs".
 */
@Component("userGroupScimOperationsAcs")
@Nonnull
public class UserGroupScimOperations extends ScimOperations {

    /**
     * Upper bound that preparePagination applies to the count of getUsers and getGroups. It is
     * field-injected, so it is set only after the constructor has run.
     */
    @Value("${usergroup.max.page.size:1000}")
    protected int maxPageSize;

    /**
     * Count that preparePagination uses when the caller gives no count or a count below 1.
     */
    @Value("${usergroup.default.page.size:20}")
    protected int defaultPageSize;

    /**
     * Extension URN for the user's domain. getScimUserAttributes adds it to the advertised
     * attribute list, and it is the target of one USER_ATTRIBUTE_MAP entry.
     */
    public static final String SCIM_DOMAIN_ATTRIBUTE_USERGROUP = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain";
    /**
     * Extension URN for the user principal name, used as the target of the second
     * USER_ATTRIBUTE_MAP entry.
     */
    public static final String USER_PRINCIPAL_NAME_ATTRIBUTE_USERGROUP = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:userPrincipalName";

    /**
     * Added to the requested attributes when the caller asks for the workspace internal schema, so
     * the trimmer keeps the internal user id that fromUserResource copies into
     * WorkspaceInternalExtensions.
     */
    public static final String INTERNAL_USER_ID_ATTRIBUTE_USERGROUP = "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User:internalUserId"; // accs schema
    /**
     * Marker that the five-argument getScimUserInfo looks for in customSchemaExtensionTypes.
     */
    private static final String SCIM_WORKSPACE_INTERNAL_SCHEMA = "urn:scim:schemas:extension:workspace:internal:1.0";

    /**
     * Maps workspace 1.0 attribute names to the matching ws1b 2.0 URNs. It is filled once by the
     * static block when the class loads.
     */
    private static final Map<String, String> USER_ATTRIBUTE_MAP = new HashMap<>();

    public static final String ASC = "asc";
    private static final String DESC = "desc";
    /**
     * Immutable lookup from the lower-case "asc"/"desc" keywords to upper-case order names. Map.of
     * rejects any later put.
     */
    public static final Map<String, String> SCIM_SORT_ORDER_MAPPING = Map.of(ASC, "ASCENDING", DESC, "DESCENDING");
    private final ContextPassingExecutor executor;
    private final ScimUserService scimUserService;
    private final UserFieldTrimmer userFieldTrimmer;
    private final ScimUserMapper userMapper;
    private final UserScimPathAndFilterValidator userScimPathAndFilterValidator;
    private final GroupScimPathAndFilterValidator groupScimPathAndFilterValidator;
    private final ScimGroupService scimGroupService;

    private final AttributeDefinitionAliasService attributeDefinitionAliasService;
    private final GroupFieldTrimmer groupFieldTrimmer;
    private final ScimGroupMapper groupMapper;
    /**
     * Chunk size for lookups by id list. A value of zero or below turns off chunking, so all ids
     * go out in one filter. It is also printed in the paging warning.
     */
    private final int pageSize;

    static {
        USER_ATTRIBUTE_MAP.put("urn:scim:schemas:extension:workspace:1.0:domain", SCIM_DOMAIN_ATTRIBUTE_USERGROUP);
        USER_ATTRIBUTE_MAP.put("urn:scim:schemas:extension:workspace:1.0:userPrincipalName", USER_PRINCIPAL_NAME_ATTRIBUTE_USERGROUP);
    }

    /**
     * Every collaborator is injected. pageSize comes from usergroup.rest.page.size (default 1000)
     * and is separate from maxPageSize and defaultPageSize, which bound only the filtered list
     * calls.
     */
    public UserGroupScimOperations(
              @Qualifier("userGroupScimOperationsExecutor") ContextPassingExecutor executor
            , ScimUserService scimUserService
            , UserFieldTrimmer userFieldTrimmer
            , ScimUserMapper userMapper
            , UserScimPathAndFilterValidator userScimPathAndFilterValidator
            , GroupScimPathAndFilterValidator groupScimPathAndFilterValidator
            , ScimGroupService scimGroupService
            , AttributeDefinitionAliasService attributeDefinitionAliasService
            , GroupFieldTrimmer groupFieldTrimmer
            , ScimGroupMapper groupMapper
            , @Value("${usergroup.rest.page.size:1000}") int pageSize
    ) {


        this.scimUserService = scimUserService;
        this.executor = executor;
        this.userFieldTrimmer = userFieldTrimmer;
        this.userMapper = userMapper;
        this.userScimPathAndFilterValidator = userScimPathAndFilterValidator;
        this.groupScimPathAndFilterValidator = groupScimPathAndFilterValidator;
        this.scimGroupService = scimGroupService;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
        this.groupFieldTrimmer = groupFieldTrimmer;
        this.groupMapper = groupMapper;
        this.pageSize = pageSize;

    }

    /**
     * Loads one user by id. The trimmer decides whether "directoryUuid" is wanted, and that flag
     * tells the service to include directory data. The attribute-definition call is started as an
     * argument of thenCombineAsync while the chain is being built, so it runs alongside the user
     * fetch, and the combine step waits for both. A null attributes list fails inside the first
     * async stage and reaches the exceptionally handler.
     */
    @Override
    public CompletableFuture<ScimUser> getScimUserInfo(String tenantId, UUID userId, List<String> attributes) {
        return CompletableFuture.supplyAsync(() -> userFieldTrimmer.shouldReturn(new HashSet<>(attributes), Collections.emptySet(), "directoryUuid", true)
                ,executor)
                .thenCompose(includeDirectory -> scimUserService.get(tenantId, userId, includeDirectory, Optional.empty()))
                .thenCombineAsync(attributeDefinitionAliasService.getUserAttributeDefinitions(tenantId),
                        (userDirectoryPair, uadList) -> {
                            // The left side of the pair is the User and the right side is its
                            // directory data. Both go to the mapper, and the resource is then
                            // trimmed to the requested attributes with nothing excluded.
                            ScimResource scimResource = userFieldTrimmer.trim(userMapper.toScimResource(userDirectoryPair.getLeft(),
                                    uadList, null, userDirectoryPair.getRight()),
                                    new HashSet<>(attributes), Collections.emptySet());
                            // The domain is taken from the business User instead of the SCIM
                            // resource, and the two-argument fromUserResource later writes it into
                            // the workspace extensions.
                            return Pair.of(userDirectoryPair.getLeft().getDomain(), scimResource);
                        }, executor
                )
                .thenApply(pair-> this.fromUserResource((UserResource) pair.getRight(), pair.getLeft()))
                .exceptionally(ex -> this.handleScimExceptions(userId.toString(), ex));
    }

    /**
     * Finds a user by userName, optionally within a domain, and returns at most one match. The
     * count in the result is still the service's total number of matches.
     */
    @Override
    public CompletableFuture<ScimUsers> getScimUserInfo(String tenantId, String userName, @Nullable String domain, List<String> attributes) {

        try {
            // Filter.eq can throw the checked BadRequestException. The surrounding catch turns it
            // into ScimInvalidRequest, which is thrown straight to the caller and not returned in
            // the future.
            Filter filter = Filter.eq("userName", userName);

            // A null, empty or whitespace-only domain leaves the filter on userName alone.
            // Otherwise both conditions must hold, for example userName eq "jdoe" and domain eq
            // "corp".
            if (StringUtils.isNotBlank(domain)) {
                Filter domainFilter = Filter.eq("domain", domain);
                filter = Filter.and(filter, domainFilter);
            }

            // start at index 1 and return at most one user for the given username
            Pagination pagination = new Pagination(1, 1);
            // The one-argument fromUserResource is used here, so the domain comes from the
            // resource's workspace extension, if it is present, and not from the business User.
            return searchUser(tenantId, filter, pagination, new HashSet<>(attributes))
                    .thenApply(users -> new ScimUsers()
                            .withTotalResults(users.getTotalResults())
                            .withUsers(users.getResources().stream().map(this::fromUserResource).toList()))
                    .exceptionally(ex -> handleScimExceptions(userName, ex));
        } catch (BadRequestException e) {
            // Only failures from building the filter reach this point. Failures inside the search
            // chain go through the exceptionally stage above.
            throw ScimInvalidRequest.badUserRequest(e);
        }
    }

    /**
     * Validates the filter on the executor, fetches the user attribute definitions, runs the
     * service search with the given page, then maps and trims each user. The response always
     * reports start index 1 and an items-per-page value equal to the requested page size.
     * makeScimSearchCalls relies on that value when deciding whether to fetch another page.
     */
    private CompletableFuture<UserListResponse> searchUser(final String tenantId,
                                                           final Filter filter,
                                                           final Pagination pagination,
                                                           Set<String> attributes) {

        // The validator returns the filter that is actually passed to the search. A validation
        // exception completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> userScimPathAndFilterValidator.validateFilter(filter)
                , executor)
                .thenCompose(validFiler ->
                        attributeDefinitionAliasService.getUserAttributeDefinitions(tenantId)
                                .thenCompose(uatList ->
                                        scimUserService.search(tenantId,
                                                        validFiler,
                                                        Optional.empty(),
                                                        pagination,
                                                        uatList,
                                                        Optional.empty())
                                                .thenApplyAsync(usersandTotalList -> {
                                                    // Each mapped resource is trimmed against a fresh
                                                    // copy of the requested attributes. An empty set is
                                                    // passed when ids are searched.
                                                    List<UserResource> userResources = userMapper.toScimResources(usersandTotalList.getLeft(),
                                                                    uatList,
                                                                    null)
                                                            .stream()
                                                            .map(userResource -> userFieldTrimmer.trim(userResource, new HashSet<>(attributes),
                                                                    Collections.emptySet()))
                                                            .collect(Collectors.toList());

                                                    // The right side of the service pair is the total
                                                    // number of matches across all pages, not the size
                                                    // of this page.
                                                    int totalResult = usersandTotalList.getRight();
                                                    return new UserListResponse(totalResult, userResources, 1, pagination.getSize());
                                                }, executor)
                                ));
    }

    /**
     * When the internal workspace schema is requested, the internal user id URN is appended to the
     * caller's own attributes list before the lookup is delegated. That list must therefore be
     * modifiable, because an immutable list throws UnsupportedOperationException, and the caller
     * sees the added entry afterwards.
     */
    @Override
    public CompletableFuture<ScimUsers> getScimUserInfo(String tenantId, String userName, @Nullable String domain, List<String> attributes, List<String> customSchemaExtensionTypes) {
        // A list without the marker passes through unchanged.
        if(customSchemaExtensionTypes.contains(SCIM_WORKSPACE_INTERNAL_SCHEMA)) {
            attributes.add(INTERNAL_USER_ID_ATTRIBUTE_USERGROUP);
        }
        return getScimUserInfo(tenantId, userName, domain, attributes);
    }

    /**
     * Fetches users for a list of ids. An empty list completes at once with zero results and makes
     * no service call. Each search request's filter string is parsed back into a Filter, its start
     * and count become the Pagination, and users are trimmed with an empty attribute set. No
     * attributes are excluded.
     */
    @Override
    public CompletableFuture<ScimUsers> getUsersByIds(String tenantId, List<String> ids) {
        if (ids.isEmpty()) {
            return CompletableFuture.completedFuture(new ScimUsers().withUsers(Collections.emptyList()).withTotalResults(0));
        }
        return getObjectsByIds(ids, null,
                searchRequest -> searchUser(
                        tenantId,
                        ScimFilterUtil.createScimFilter(searchRequest.getFilter()),
                        new Pagination(searchRequest.getStartIndex(), searchRequest.getCount()),
                        Collections.emptySet()))
                .thenApply(userList -> {
                    // totalResults is the number of users actually collected, so ids that match no
                    // user are simply absent and the count can be lower than ids.size().
                    log.info("Total size of userIds: {}, totalResults: {}", ids.size(), userList.size());
                    return new ScimUsers()
                            .withTotalResults(userList.size())
                            .withUsers(userList.stream()
                                    .map(this::fromUserResource)
                                    .collect(Collectors.toList()));
                });
    }

    /**
     * Group version of the id lookup. "members" is set as the excluded attribute on each search
     * request, but asyncSearchGroups reads only the filter, start index and count from the
     * request. An empty id list returns zero groups without a search.
     */
    @Override
    public CompletableFuture<ScimGroups> getGroupsByIds(String tenantId, List<String> ids) {
        if (ids.isEmpty()) {
            return CompletableFuture.completedFuture(new ScimGroups().withGroups(Collections.emptyList()).withTotalResults(0));
        }

        return getObjectsByIds(ids,
                Collections.singleton("members"),
                searchRequest -> asyncSearchGroups(tenantId, searchRequest))
                .thenApply(groupList -> {
                    // As with users, the reported total is the number of groups gathered, not the
                    // number of ids requested.
                    log.info("Total size of groupIds: {}, totalResults: {}", ids.size(), groupList.size());
                    return new ScimGroups()
                            .withTotalResults(groupList.size())
                            .withGroups(groupList.stream()
                                    .map(this::fromGroupResource)
                                    .collect(Collectors.toList()));
                }).exceptionally(ex -> handleScimExceptions(null, ex));
    }

    /**
     * Loads one group by id. The user field trimmer decides whether directory data is included,
     * and the attribute definitions are fetched alongside the group. This chain has no
     * exceptionally stage, so any failure reaches the caller as the raw exceptional completion.
     */
    public CompletableFuture<ScimUser.ScimUserGroup> getScimGroupInfo(String tenantId, UUID groupId, List<String> attributes) {
        return CompletableFuture.supplyAsync(() -> userFieldTrimmer.shouldReturn(new HashSet<>(attributes), Collections.emptySet(), "directoryUuid", true)
                , executor)
                .thenCompose(includeDirectory ->
                        scimGroupService.get(tenantId, groupId, includeDirectory, Optional.empty()))
                .thenCombineAsync(attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId),
                        (group, uadList) -> {
                            // The mapper's third argument is null. The result is then trimmed to
                            // the requested attributes with nothing excluded.
                            ScimResource scimResource = groupFieldTrimmer.trim(groupMapper.toScimResource(group, uadList, null),
                                    new HashSet<>(attributes), Collections.emptySet());
                            // As in the user path, the domain comes from the business Group and
                            // overrides any value taken from the group's extension.
                            return Pair.of(group.getDomain(), scimResource);
                        }, executor)
                .thenApply(pair -> this.fromGroupResource(pair.getLeft(), (GroupResource)pair.getRight()));
    }

    /**
     * Search step for group id lookups. It validates the parsed filter, fetches the group
     * attribute definitions, searches with an empty definition list but maps with the fetched
     * definitions, and trims with empty sets. The response reports items-per-page as 1. With that
     * value, makeScimSearchCalls asks for a further page only when a page holds exactly one group
     * and fewer than the total have been gathered, and it then moves the start index forward by 1.
     */
    private CompletableFuture<GroupListResponse> asyncSearchGroups(String tenantId, SearchRequest searchRequest) {
        return CompletableFuture.supplyAsync(() -> groupScimPathAndFilterValidator.validateFilter(
                                    ScimFilterUtil.createScimFilter(searchRequest.getFilter())
                            ), executor
                        )
                        .thenCompose(validator ->

                                attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId)
                                        .thenComposeAsync(attributeDefinitions -> {
                                            // No requested attributes are passed, so whether
                                            // members are loaded depends only on the trimmer's
                                            // rule for an empty request and the default of true.
                                            boolean includeMembers = groupFieldTrimmer.shouldReturn(Collections.emptySet(), Collections.emptySet(), "urn:ietf:params:scim:schemas:core:2.0:Group:members", true);
                                            return scimGroupService.search(tenantId,
                                                            validator,
                                                            Optional.empty(),
                                                            new Pagination(searchRequest.getStartIndex(), searchRequest.getCount()),
                                                            includeMembers,
                                                            Collections.emptyList(),
                                                            Optional.empty())
                                                    .thenApplyAsync(groupAndTotalList -> {
                                                        // Unlike the user mapper, the group mapper also
                                                        // takes the tenant id.
                                                        List<GroupResource> resources = groupMapper.toScimResources(groupAndTotalList.getLeft(),
                                                                        attributeDefinitions,
                                                                        null,
                                                                        tenantId
                                                        ).stream()
                                                                .map(group -> groupFieldTrimmer.trim(group,
                                                                        Collections.emptySet(),
                                                                        Collections.emptySet()))
                                                                .toList();
                                                        // This is the service's overall match count, which
                                                        // makeScimSearchCalls compares with the number of
                                                        // groups collected so far.
                                                        int totalResults = groupAndTotalList.getRight();

                                                        // With a total of 3, a first page holding 3 groups
                                                        // has size 3, which is not 1, so paging stops. A
                                                        // page holding exactly 1 group of a total of 3 leads
                                                        // to a request starting at index 2.
                                                        return new GroupListResponse(totalResults, resources, 1, 1);
                                                    }, executor);
                                        }));
    }

    /**
     * Returns the fixed attribute names this layer offers. tenantId is not read, and no service is
     * called.
     */
    @Override
    public CompletableFuture<List<String>> getScimUserAttributes(String tenantId) {
        // The shared constant list is copied into a new ArrayList so that the additions below do
        // not change it.
        List<String> attributes = new ArrayList<>((ScimConstants.SCIM_USER_ATTRIBUTES));

        attributes.add(SCIM_DOMAIN_ATTRIBUTE_USERGROUP);
        attributes.addAll(ScimConstants.SCIM_USER_ID_TOKEN_ATTRIBUTES);

        return CompletableFuture.completedFuture(attributes);
    }

    /**
     * Paged, filtered and sorted user listing. supplyAsync produces a future of a future, and
     * thenCompose(Function.identity()) flattens it. Parsing the filter, resolving the sort and
     * clamping the page all happen inside the async lambdas, so their failures end up in
     * handleScimExceptions and are not thrown to the caller.
     */
    public CompletableFuture<ScimUsers> getUsers(String tenantId, String filter, String sortBy, String sortOrder, Integer startIndex, Integer count, List<String> attributes) {
        return CompletableFuture.supplyAsync(() ->
                        attributeDefinitionAliasService.getUserAttributeDefinitions(tenantId)
                                .thenComposeAsync( uadList ->
                                        scimUserService.search(
                                                        tenantId,
                                                        ScimFilterUtil.createScimFilter(filter),
                                                        createSortBy(sortBy, createSortOrder(sortOrder)),
                                                        preparePagination(startIndex, count),
                                                        uadList,
                                                        Optional.empty())
                                                .thenComposeAsync(usersAndTotalList -> {
                                                    // Maps the whole page once. Each resource is then
                                                    // trimmed and converted in the stream below.
                                                    List<UserResource> usersResource = userMapper.toScimResources(usersAndTotalList.getLeft(),
                                                            uadList, null);
                                                    List<User> users = usersAndTotalList.getLeft();

                                                    // Builds a lookup from user id to domain so the
                                                    // domain can be added back after trimming.
                                                    // Collectors.toMap throws on a duplicate id or a
                                                    // null domain, and that failure completes the chain
                                                    // exceptionally.
                                                    Map<String, String> userIdToDomain = users.stream().collect(Collectors.toMap(user -> user.getId().toString(), DirectoryEntity::getDomain));

                                                    List<ScimUser> scimUsers = usersResource.stream()
                                                            .map(user -> {
                                                                // A fresh HashSet of the requested attributes is
                                                                // built for every user on the page.
                                                                UserResource trimmedUserResource = userFieldTrimmer.trim(user, new HashSet<>(attributes), Collections.emptySet());
                                                                // The lookup works only if the resource id is the
                                                                // string form of the user's UUID. An id that does
                                                                // not match, or one removed by trimming, gives a
                                                                // null domain.
                                                                String domain = userIdToDomain.get(trimmedUserResource.getId());

                                                                // The two-argument conversion replaces any workspace
                                                                // extension with one that holds only this domain.
                                                                return this.fromUserResource(trimmedUserResource, domain);
                                                            })
                                                            .collect(Collectors.toList());

                                                    // The reported total is the service's overall match
                                                    // count, while the list holds only the current page.
                                                    return CompletableFuture.completedFuture(new ScimUsers()
                                                            .withTotalResults(usersAndTotalList.getRight())
                                                            .withUsers(scimUsers));
                                                }), executor), executor).thenCompose(Function.identity())
                .exceptionally(ex -> handleScimExceptions(null, ex));
    }

    /**
     * Paged, filtered and sorted group listing built like getUsers. Whether members are loaded is
     * decided here, before the async work, from the requested attributes, and the same attribute
     * set is reused when each group is trimmed.
     */
    public CompletableFuture<ScimGroups> getGroups(String tenantId, String filter, String sortBy, String sortOrder, Integer startIndex, Integer count, List<String> attributes) {
        HashSet<String> attrSet = new HashSet<>(attributes);
        // The trimmer gets the requested attributes, no exclusions, the core members URN and a
        // default of true, and returns whether members are loaded.
        boolean includeMembers = groupFieldTrimmer.shouldReturn(attrSet, Collections.emptySet(), "urn:ietf:params:scim:schemas:core:2.0:Group:members", true);
        // The nested future is flattened the same way as in getUsers, and every step inside runs
        // on the executor.
        return CompletableFuture.supplyAsync(() ->
                                attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId)
                                        .thenComposeAsync(attributeDefinitions ->
                                        scimGroupService.search(
                                                        tenantId,
                                                        ScimFilterUtil.createScimFilter(filter),
                                                        createSortBy(sortBy, createSortOrder(sortOrder)),
                                                        preparePagination(startIndex, count),
                                                        includeMembers,
                                                        attributeDefinitions,
                                                        Optional.empty())
                                                .thenComposeAsync(groupsAndTotalResults -> {
                                                    // Maps the page of groups with the fetched
                                                    // definitions and the tenant id. The third argument
                                                    // is null, as in the other group mappings.
                                                    List<GroupResource> resources = groupMapper.toScimResources(groupsAndTotalResults.getLeft(), attributeDefinitions, null, tenantId);
                                                    List<Group> groups = groupsAndTotalResults.getLeft();

                                                    // Same id-to-domain lookup as for users, with the
                                                    // same toMap failure on a duplicate id or a null
                                                    // domain.
                                                    Map<String, String> groupIdToDomain = groups.stream().collect(Collectors.toMap(group -> group.getId().toString(), DirectoryEntity::getDomain));

                                                    List<ScimUser.ScimUserGroup> scimGroups = resources.stream()
                                                            .map(group -> {
                                                                // Each group is trimmed to the caller's attributes
                                                                // before it is converted.
                                                                GroupResource trimmed = groupFieldTrimmer.trim(group, attrSet, Collections.emptySet());
                                                                String domain = groupIdToDomain.get(trimmed.getId());
                                                                // The domain from the business Group overrides any
                                                                // domain read from the resource extension.
                                                                return this.fromGroupResource(domain, trimmed);
                                                            })
                                                            .collect(Collectors.toList());

                                                    // The total comes from the service, not from the
                                                    // size of this page.
                                                    return CompletableFuture.completedFuture(new ScimGroups()
                                                            .withTotalResults(groupsAndTotalResults.getRight())
                                                            .withGroups(scimGroups));
                                                }), executor), executor).thenCompose(Function.identity())
                .exceptionally(ex -> handleScimExceptions(null, ex));
    }

    /**
     * A null order gives null, which is passed on into SortBy. Any other value is lower-cased
     * before the lookup, so "DESC" is looked up as "desc". A name that is not recognised raises
     * the checked BadRequestException, which is wrapped in RuntimeException. Because it is called
     * inside async lambdas, that exception completes the future exceptionally.
     */
    private SortOrder createSortOrder(String sortOrder) {
        try {
            return sortOrder == null ? null : SortOrder.fromName(sortOrder.toLowerCase());
        } catch (BadRequestException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the group id and display name. The domain is set only when the group carries the
     * workspace group extension, and stays unset otherwise.
     */
    private ScimUser.ScimUserGroup fromGroupResource(GroupResource group) {
        ScimUser.ScimUserGroup scimUserGroup = new ScimUser.ScimUserGroup();
        scimUserGroup.setGroupId(group.getId());
        scimUserGroup.setGroupName(group.getDisplayName());
        WorkspaceGroupSchemaExtension workspaceSchemaExtension
                = group.getExtension(WorkspaceGroupSchemaExtension.class);
        if (workspaceSchemaExtension != null) {
            scimUserGroup.setDomain(workspaceSchemaExtension.getDomain());
        }
        return scimUserGroup;
    }

    /**
     * Overwrites the domain from the extension with the given name, even when that name is null.
     */
    private ScimUser.ScimUserGroup fromGroupResource(String domainName, GroupResource group) {
        ScimUser.ScimUserGroup scimUserGroup = fromGroupResource(group);
        scimUserGroup.setDomain(domainName);
        return scimUserGroup;
    }

    /**
     * Builds a ScimUser from a trimmed resource. The id must be UUID text, because UUID.fromString
     * throws IllegalArgumentException otherwise. Emails keep only their value, the name keeps only
     * the given and family parts, and groups keep only their value and display. Each optional
     * part, including both extensions, is copied only when present, so fields removed by trimming
     * stay unset.
     */
    private ScimUser fromUserResource(UserResource userResource) {
        ScimUser scimUser = new ScimUser().withId(UUID.fromString(userResource.getId()))
                .withUserName(userResource.getUserName())
                .withActive(userResource.getActive())
                .withScimMetadata(new ScimUser.ScimMetadata().withLastModified(getLastModifiedDate(userResource)));

        WorkspaceUserSchemaExtension workspaceSchemaExtension
                = userResource.getExtension(WorkspaceUserSchemaExtension.class);
        if (workspaceSchemaExtension != null) {
            ScimUser.WorkspaceExtensions workspaceExtensions = new ScimUser.WorkspaceExtensions();
            workspaceExtensions.setDomain(workspaceSchemaExtension.getDomain());
            workspaceExtensions.setUserPrincipalName(workspaceSchemaExtension.getUserPrincipalName());
            scimUser.setWorkspaceExtensions(workspaceExtensions);
        }

        if (userResource.getEmails() != null) {
            scimUser.setEmails(userResource.getEmails().stream()
                    .map(email -> new ScimUser.ScimEmail().withEmail(email.getValue()))
                    .collect(Collectors.toList()));
        }
        if (userResource.getName() != null) {
            scimUser.setDisplayName(new ScimUser.Name()
                    .withGivenName(userResource.getName().getGivenName())
                    .withFamilyName(userResource.getName().getFamilyName()));
        }
        if (userResource.getGroups() != null) {
            scimUser.setGroups(userResource.getGroups().stream()
                    .map(group -> {
                        ScimUser.ScimUserGroup scimUserGroup = new ScimUser.ScimUserGroup();
                        scimUserGroup.setGroupId(group.getValue());
                        scimUserGroup.setGroupName(group.getDisplay());
                        return scimUserGroup;
                    })
                    .collect(Collectors.toList()));
        }
        // add internal workspace extensions
        var accessServiceUserExtensionSchema = userResource.getExtension(AccessServiceUserExtensionSchema.class);
        // The internal extension exists only when the internal user id URN was requested, as the
        // five-argument getScimUserInfo arranges.
        if(accessServiceUserExtensionSchema != null) {
            ScimUser.WorkspaceInternalExtensions workspaceInternalExtensions = new ScimUser.WorkspaceInternalExtensions();
            workspaceInternalExtensions.setUserRowId(accessServiceUserExtensionSchema.getInternalUserId());
            scimUser.setWorkspaceInternalExtensions(workspaceInternalExtensions);
        }
        return scimUser;
    }

    /**
     * The workspace extensions are replaced by a new object that holds only the domain, so a user
     * principal name copied from the resource extension is dropped.
     */
    private ScimUser fromUserResource(UserResource userResource, String domainName) {
        var scimUser = this.fromUserResource(userResource);
        scimUser.setWorkspaceExtensions(new ScimUser.WorkspaceExtensions().withDomain(domainName));
        return scimUser;
    }

    /**
     * Runs one chunk of ids as a single search. The request carries no attributes or sort, the OR
     * filter of the chunk's ids as a string, start index 1 and a count equal to the chunk size.
     * Each chunk gets its own collector list, so chunks that run at the same time never share one.
     */
    private <T> CompletableFuture<List<T>> exhaustAllPageResultsByIds(List<String> ids,
                                                                      @Nullable Set<String> excludedAttributes,
                                                                      Function<SearchRequest, CompletableFuture<? extends ListResponse<T>>> searchExecutor) {
        // search for all given ids, starting at index 1
        SearchRequest searchRequest =
                new SearchRequest(null, excludedAttributes, getFilter(ids).toString(), null, null, 1, ids.size());
        return makeScimSearchCalls(searchRequest, searchExecutor, new ArrayList<>())
                .thenApply(streamOfGroupResources -> streamOfGroupResources.collect(Collectors.toList()));
    }

    /**
     * Request user-group for more resources if there's any
     * starts with index 1
     */
    private <T> CompletableFuture<Stream<T>> makeScimSearchCalls(final SearchRequest searchRequest,
                                                                 final Function<SearchRequest, CompletableFuture<? extends ListResponse<T>>> searchExecutor,
                                                                 final Collection<T> collector) {
        // Fetches a page, adds its resources to the shared collector and calls itself for the next
        // page, with each continuation on the executor. It stops at an empty page, at a page
        // smaller than items-per-page, or once the collector holds at least the total. For
        // example, with a total of 5 and items-per-page 2, it reads pages at start indexes 1, 3
        // and 5. The last page holds 1 item, which is less than 2, so it stops with all 5
        // collected.
        return searchExecutor
                .apply(searchRequest)
                .thenComposeAsync(scimSearchResult -> {
                    if (!CollectionUtils.isEmpty(scimSearchResult.getResources())) {
                        collector.addAll(scimSearchResult.getResources());
                        // fetch the next page
                        int itemsPerPage = Optional.ofNullable(scimSearchResult.getItemsPerPage())
                                .orElseGet(() -> scimSearchResult.getResources().size());
                        if (scimSearchResult.getResources().size() == itemsPerPage
                                && collector.size() < scimSearchResult.getTotalResults()) {
                            // This warning is written on every follow-up page, so a large result
                            // set produces many log lines.
                            log.warn("ASC page size: {} User group page size: {} The ACS page size should be reconsidered " +
                                    "to be less than user group's page size.", pageSize, itemsPerPage);

                            return makeScimSearchCalls(
                                    new SearchRequest(
                                            // keep the original request parameters
                                            searchRequest.getAttributes(),
                                            searchRequest.getExcludedAttributes(),
                                            searchRequest.getFilter(),
                                            searchRequest.getSortBy(),
                                            searchRequest.getSortOrder(),
                                            searchRequest.getStartIndex() + itemsPerPage,
                                            searchRequest.getCount()),
                                    searchExecutor,
                                    collector);
                        }
                    }
                    // The stream covers everything gathered on all pages so far, not just the last
                    // page.
                    return CompletableFuture.completedFuture(collector.stream());
                }, executor);
    }

    /**
     * Splits the ids into chunks of pageSize and starts the search for every chunk at once. For
     * example, 2500 ids with pageSize 1000 give 3 chunks covering indexes 0–999, 1000–1999 and
     * 2000–2499. The last chunk is bounded by Math.min. The chunks are sublist views of the
     * caller's list.
     */
    private <T> CompletableFuture<List<T>> getObjectsByIds(List<String> ids,
                                                           @Nullable Set<String> excludedAttributes,
                                                           Function<SearchRequest, CompletableFuture<? extends ListResponse<T>>> searchExecutor) {
        // A non-positive pageSize makes the chunk size equal to the number of ids, giving one
        // chunk. Callers return early for an empty list, so this never divides by zero.
        int page = pageSize <= 0 ? ids.size() : pageSize;
        // Need to chunk them up into batches if number of ids is more than page size
        int numberOfPages = ids.size() % page == 0 ? ids.size() / page : (ids.size() / page) + 1;
        List<CompletableFuture<List<T>>> listResponseFutures = new ArrayList<>();
        // Each chunk starts at i * page, and all chunk futures are created before any of them is
        // awaited.
        for (int i = 0; i < numberOfPages; i++) {
            int pageIndex = i * page;
            listResponseFutures.add(exhaustAllPageResultsByIds(ids.subList(pageIndex, Math.min(pageIndex + page, ids.size())),
                    excludedAttributes,
                    searchExecutor));
        }

        return collectAllResources(listResponseFutures);
    }

    /**
     * Builds an equality filter on "id" for each id. Its string form goes into the search request
     * and is parsed back into a Filter by ScimFilterUtil in the search step. A failure to build
     * the filter becomes ScimInvalidRequest, which is thrown synchronously.
     */
    @VisibleForTesting
    Filter getFilter(List<String> ids) {
        List<Filter> idFilters = new ArrayList<>();
        try {
            for (String id : ids) {
                idFilters.add(Filter.eq("id", id));
            }
        } catch (BadRequestException e) {
            throw ScimInvalidRequest.badUserRequest(e);
        }
        // A single id gives the bare equality filter. Two or more give an OR of all of them, for
        // example id eq "a" or id eq "b".
        return idFilters.size() == 1 ? idFilters.get(0) : Filter.or(idFilters);
    }

    /**
     * Waits for every chunk, flattens the per-chunk lists into one list and sends any failure to
     * handleScimExceptions.
     */
    private <T> CompletableFuture<List<T>> collectAllResources(List<CompletableFuture<List<T>>> responseFutures) {
        return CompletableFutures.allOf(responseFutures)
                .thenApply(groupListResponseList -> groupListResponseList.stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList())
                ).exceptionally(ex -> handleScimExceptions(null, ex));
    }

    /**
     * Returns null when the resource has no meta or no lastModified value. Otherwise it converts
     * the Calendar to a Date.
     */
    private Date getLastModifiedDate(UserResource userResource) {
        if (Objects.isNull(userResource.getMeta())) {
            return null;
        }
        if (Objects.isNull(userResource.getMeta().getLastModified())) {
            return null;
        }
        return userResource.getMeta().getLastModified().getTime();
    }

    /**
     * With no sort attribute the service gets an empty Optional and no sort is requested. A null
     * order is passed through inside SortBy.
     */
    private Optional<SortBy> createSortBy(final String sortBy, final SortOrder sortOrder) {
        if (sortBy == null) {
            return Optional.empty();
        } else {
            return Optional.of(new SortBy(sortBy, sortOrder));
        }
    }

    /**
     * Ensure proper bounds for the request size.
     * Adjust page start index to 1 if it's < 1.
     * Use the default page size if none is given and cap it at the maximum page size.
     */
    private Pagination preparePagination(Integer pageStartIndex, Integer pageSize) {
        // With the default settings, a start index of 0 becomes 1, a null count becomes 20 and a
        // count of 5000 is capped at 1000, which is also logged. An in-range pair such as (3, 50)
        // passes through unchanged.
        if (pageStartIndex == null || pageStartIndex < 1) {
            pageStartIndex = 1;
        }
        if (pageSize == null || pageSize < 1) {
            pageSize = defaultPageSize;
        }
        if (pageSize > maxPageSize) {
            log.info("Request exceeded maximum page size. Requested: {}. Will be used: {}.", pageSize, maxPageSize);
            return new Pagination(pageStartIndex, maxPageSize);
        }
        return new Pagination(pageStartIndex, pageSize);
    }


}
