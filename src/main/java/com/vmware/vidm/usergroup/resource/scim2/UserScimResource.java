/*
 * Serves SCIM 2.0 user endpoints for one tenant per request: read by ID, query-string search, POST
 * search, create, full replace, partial patch and delete. Each handler returns a CompletableFuture
 * that completes once the HTTP response has been ended on the Vert.x RoutingContext. Every handler
 * first bumps a per-tenant operation counter without waiting on it. It then chains service calls
 * on the inherited executor, loading the tenant's attribute definitions so the mapper can convert
 * between SCIM resources and the business User. Results are trimmed to the requested attributes
 * and written as application/scim+json, while failures from any stage reach one exceptionally
 * handler per endpoint that maps exception types to HTTP statuses or SCIM error bodies. Both
 * search routes share searchUser, and patching decodes the raw body, loads the current user and
 * passes it through applyPatch.
 */
package com.vmware.vidm.usergroup.resource.scim2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.messages.SortOrder;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;
import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottled;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.utils.CustomPrometheusMetrics;
import com.vmware.vidm.usergroup.mapper.exception.FailedMappingException;
import com.vmware.vidm.usergroup.mapper.mapstruct.ScimUserMapper;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryDomainResolutionException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryEntityModificationNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryIdImmutableException;
import com.vmware.vidm.usergroup.model.exceptions.SyncClientNotAllowedToProvisionToDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.group.InvalidPatchRequestException;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimAttributesConversionException;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimFilterConversionException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserValidationException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserVersionMismatchException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.scim2.validator.UserScimPathAndFilterValidator;
import com.vmware.vidm.usergroup.resource.util.ScimFilterUtil;
import com.vmware.vidm.usergroup.resource.util.UserFieldTrimmer;
import com.vmware.vidm.usergroup.scim2.PatchRequestMedia;
import com.vmware.vidm.usergroup.scim2.SearchRequestMedia;
import com.vmware.vidm.usergroup.scim2.SortBy;
import com.vmware.vidm.usergroup.scim2.UserListResponse;
import com.vmware.vidm.usergroup.scim2.exception.QueryBuilderException;
import com.vmware.vidm.usergroup.scim2.user.UserListMedia;
import com.vmware.vidm.usergroup.scim2.user.UserMedia;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.ScimUserService;
import com.vmware.vidm.usergroup.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.hibernate.validator.constraints.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Handles every route under /usergroup/scim/v2/Users. The class-level admin role applies to all
 * methods, and each method's ProtectedApi annotation adds the finer action: ug:read for the lookup
 * and both searches, ug:manageUser for create, replace, patch and delete. Apart from the injected
 * collaborators the class holds no fields, so a single Spring bean can serve concurrent requests
 * for different tenants.
 */
@Component
@Path("/usergroup/scim/v2/Users")
@RolesAllowed("admin")
@Tags({@Tag(name = "scim2",
        description = "Identity Broker API Endpoints for SCIM 2.0 operations"),
        @Tag(name = "users",
        description = "Endpoints for User SCIM operations based on the SCIM specification: https://www.rfc-editor.org/rfc/rfc7644")
})
@Validated
public class UserScimResource extends AbstractBaseResource {

    // Used for metric-failure warnings, for the null-patch error and for failed patch application;
    // request payloads are never logged.
    private static final Logger log = LoggerFactory.getLogger(UserScimResource.class);
    // Passed to userService.get in patchUser, so the user loaded before a patch is fetched without
    // its group memberships.
    private static final boolean DO_NOT_INCLUDE_MEMBERSHIPS = false;
    // Shared Swagger description for the id path parameter of get, put, patch and delete.
    private static final String USER_ID_PARAM_DESC = "The ID of the user";
    // Warning text shared by getUser, getUserSearch and postUserSearch, which all count as
    // USER_GET. The tenant fills the single placeholder, and SLF4J treats the trailing throwable
    // as the logged exception.
    private static final String FAILED_TO_INCREMENT_SCIM_USER_GET_METRICS_FOR_TENANT =
      "Failed to increment SCIM USER_GET metrics for tenant: {}";

    // Converts among the unboundid UserResource, the business User and the outgoing resource.
    // Conversions into the business model, and those in search and getUser, also take the tenant's
    // attribute definitions.
    private final ScimUserMapper userMapper;
    // Applies the SCIM attributes/excludedAttributes selection to outgoing resources, decides in
    // getUser whether directoryUuid is wanted, and normalises patch paths in applyPatch.
    private final UserFieldTrimmer userFieldTrimmer;
    // Backs create, update, delete, the pre-patch lookup and the final patchUser write.
    private final UserService userService;
    // Used only for the read paths, which are the single-user lookup in getUser and the filtered,
    // paged search in searchUser; both take the caller's client ID.
    private final ScimUserService scimUserService;
    // Supplies the tenant's user attribute definitions, which every endpoint except delete fetches
    // once per request before mapping.
    private final AttributeDefinitionAliasService userAttributeDefinitionService;
    // Validates the parsed filter in searchUser and is handed to PatchRequestHelper.decode when a
    // patch body is parsed.
    private final UserScimPathAndFilterValidator userScimPathAndFilterValidator;
    // Per-tenant operation counters. The future it returns is never joined into a handler's chain,
    // so counting can neither delay nor fail a request.
    private final CustomPrometheusMetrics customPrometheusMetrics;

    // Constructor injection only. No field is reassigned after construction, which keeps the
    // resource free of per-request state.
    @Autowired
    public UserScimResource(ScimUserMapper userMapper,
                            UserFieldTrimmer userFieldTrimmer,
                            UserService userService,
                            ScimUserService scimUserService,
                            AttributeDefinitionAliasService userAttributeDefinitionService,
                            UserScimPathAndFilterValidator userScimPathAndFilterValidator,
                            CustomPrometheusMetrics customPrometheusMetrics) {
        this.userMapper = userMapper;
        this.userFieldTrimmer = userFieldTrimmer;
        this.userService = userService;
        this.scimUserService = scimUserService;
        this.userAttributeDefinitionService = userAttributeDefinitionService;
        this.userScimPathAndFilterValidator = userScimPathAndFilterValidator;
        this.customPrometheusMetrics = customPrometheusMetrics;
    }

    // Fetches one user and writes it back trimmed to the attributes/excludedAttributes query
    // parameters. Each parameter is limited to 1024 characters by its constraint. The lookup goes
    // through scimUserService, which returns the user paired with its directory. Attribute
    // definitions are loaded alongside, and both results are needed to build the response.
    // Not-found errors for the user or the directory both become 404, a sync client barred from
    // the directory gets 403, and an attribute-conversion failure becomes a 400 SCIM error tagged
    // invalidFilter.
    @GET
    @Path("/{id}")
    @Produces("application/scim+json")
    @Operation(summary = "Get an existing user by ID", description =
            "This endpoint is responsible for fetching a user. For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.4.1.")
    @ProtectedApi(resource = "vrn:ug:users/*", actions = "ug:read")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The user was successfully fetched.", content =
            @Content(mediaType = "application/scim+json", schema =
            @Schema(implementation = UserMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid filter input."),
            @ApiResponse(responseCode = "404", description = "The user was not found."),
            @ApiResponse(responseCode = "500", description = "Unexpected error.")
    })
    @Trace(useCase = "users")
    @RateLimited(useCase = "scim2-get")
    public CompletableFuture<Void> getUser(@Parameter(hidden = true) RoutingContext routingContext,
                                           @Parameter(hidden = true) @TenantId String tenantId,
                                           @Parameter(required = true, description = USER_ID_PARAM_DESC) @PathParam("id") UUID userId,
                                           @Parameter(name = "attributes", description = "Returns resource with only requested attributes. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5).",
                                                                            example = "name,meta")
                                           @QueryParam("attributes")
                                           @SafeSingleLineTextConstraint(max = 1024, message = "scim.error.included.attributes.invalid")
                                           String attributes,
                                           @Parameter(name = "excludedAttributes", description = "Returns resource with all default and always returned attributes without excluded attributes. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5).",
                                                        example = "name,meta")
                                           @QueryParam("excludedAttributes")
                                           @SafeSingleLineTextConstraint(max = 1024, message = "scim.error.excluded.attributes.invalid")
                                           String excludedAttributes) {

        // Fire-and-forget: this future is not part of the returned chain, and exceptionally only
        // logs and yields null, so a metrics outage is neither awaited nor propagated to the
        // caller.
        customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.USER_GET)
          .exceptionally(throwable -> {
              log.warn(FAILED_TO_INCREMENT_SCIM_USER_GET_METRICS_FOR_TENANT, tenantId, throwable);
              return null;
          });

        // Both sets are built once before the async chain, so the same selection drives the
        // directory decision in the first stage and the final trim.
        Set<String> attributesSet = convertStringAttributesToSet(attributes);
        Set<String> excludedAttributesSet = convertStringAttributesToSet(excludedAttributes);

        // The first stage asks the trimmer whether directoryUuid survives the requested selection,
        // and that boolean becomes the includeDirectory argument to scimUserService.get.
        // getUserAttributeDefinitions is invoked while the chain is being built, so it runs
        // concurrently with the lookup. thenAcceptBothAsync waits for both before mapping, where
        // getLeft is the user and getRight its directory. Any exception from the trimmer, the
        // lookup or the mapping completes the chain exceptionally and lands in the failure mapping
        // below.
        return CompletableFuture.supplyAsync(() -> userFieldTrimmer.shouldReturn(attributesSet, excludedAttributesSet, "directoryUuid", true),
                                             super.executor)
                .thenCompose(includeDirectory -> scimUserService.get(tenantId, userId, includeDirectory, getClientId(routingContext)))
                .thenAcceptBothAsync(userAttributeDefinitionService.getUserAttributeDefinitions(tenantId),
                               (userDirectoryPair, uadList) ->
                com.vmware.vidm.common.vertx.Response.ok()
                        .entity(userFieldTrimmer.trim(userMapper.toScimResource(userDirectoryPair.getLeft(),
                                                                                uadList, routingContext,
                                                                                userDirectoryPair.getRight()),
                                attributesSet, excludedAttributesSet))
                        .type("application/scim+json")
                        .end(routingContext),
                        super.executor)
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)
                                .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                                .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class,
                                        Response.Status.FORBIDDEN)
                                .converter(new ScimExceptionConverter(ScimAttributesConversionException.class, "invalidFilter",
                                        Response.Status.BAD_REQUEST))::fail
                );
    }

    // Query-string form of search. Bean-validation constraints run before the body: filter up to
    // 2000 characters, sortBy up to 128, sortOrder checked against the SortOrder enum, startIndex
    // from 0 up to Integer.MAX_VALUE, and count from 0 to 1000. The values are packed into a
    // SearchRequest, so paging, filtering, sorting and trimming behave exactly as in the POST
    // .search route.
    @GET
    @Produces("application/scim+json")
    @Operation(summary = "Search for users in a tenant", description =
            "This endpoint is responsible for fetching a list of users with specific criteria. For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.4.2.")
    @ProtectedApi(resource = "vrn:ug:users/*", actions = "ug:read")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successfully fetched the list of users.",
                    content = @Content(schema = @Schema(implementation = UserListMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
            @ApiResponse(responseCode = "500", description = "Unexpected error.")
    })
    @Trace(useCase = "users")
    @ConcurrencyThrottled(useCase = "scim2-search")
    @RateLimited(useCase = "scim2-search")
    public CompletableFuture<Void> getUserSearch(@Parameter(hidden = true) RoutingContext routingContext,
                                                 @Parameter(name = "filter", description = "When specified, only those resources matching the filter expression SHALL be returned. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.2).")
                                                 @QueryParam("filter") @Size(max = 2000, message = "scim.error.filter.query.max.length") String filter,
                                                 @Parameter(name = "sortBy", description = "Specifies the attribute whose value. SHALL be used to order the returned responses. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.3).")
                                                 @QueryParam("sortBy") @SafeSingleLineTextConstraint(max = 128, message = "scim.error.sortby.invalid") String sortBy,
                                                 @Parameter(name = "sortOrder", description = "The order in which the sortBy parameter is applied. Allowed values are ascending and descending. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.3).")
                                                 @QueryParam("sortOrder") @EnumConstraint(enumClass = SortOrder.class, message = "scim.error.sort.parameters.unsupported.sortOrder") String sortOrder,
                                                 @Parameter(name = "startIndex", description = "The 1-based index of the first result in the current set of list results. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.4).")
                                                 @QueryParam("startIndex") @Range(min = 0, max = Integer.MAX_VALUE, message = "invalid.page.start.index") Integer startIndex,
                                                 @Parameter(name = "count", description = "The number of resources returned in a list response. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.4).")
                                                 @QueryParam("count") @Range(min = 0, max = 1000, message = "invalid.page.size") Integer count,
                                                 @Parameter(name = "attributes", description = "Return resources with only requested and always returned attributes. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5).",
                                                            example = "name,meta")
                                                 @QueryParam("attributes")
                                                 @SafeSingleLineTextConstraint(max = 1024, message = "scim.error.included.attributes.invalid")
                                                 String attributes,
                                                 @Parameter(name = "excludedAttributes", description = "Return resources with all default and always returned attributes without excluded attributes. Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5).",
                                                            example = "name,meta")
                                                 @QueryParam("excludedAttributes")
                                                 @SafeSingleLineTextConstraint(max = 1024, message = "scim.error.excluded.attributes.invalid")
                                                 String excludedAttributes,
                                                 @Parameter(hidden = true) @TenantId String tenantId) throws BadRequestException {
        // Counted as USER_GET like the single-user read; as elsewhere the counter future is only
        // logged on failure, never awaited.
        customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.USER_GET)
          .exceptionally(throwable -> {
              log.warn(FAILED_TO_INCREMENT_SCIM_USER_GET_METRICS_FOR_TENANT, tenantId, throwable);
              return null;
          });

        // Null parameters become empty sets, so the trimmer receives a non-null selection for
        // query-string searches.
        final Set<String> attributesSet = convertStringAttributesToSet(attributes);
        final Set<String> excludedAttributesSet = convertStringAttributesToSet(excludedAttributes);

        // sortOrder is lowercased before SortOrder.fromName, so the parser always sees lower case,
        // such as "descending" for "DESCENDING". A missing sortOrder stays null rather than
        // defaulting. The remaining arguments are passed through unchanged, nulls included.
        final SearchRequest searchRequest =
                new SearchRequest(attributesSet, excludedAttributesSet, filter, sortBy, (sortOrder == null ? null : SortOrder.fromName(sortOrder.toLowerCase())),
                                  startIndex, count);
        // Delegates the whole search, including pagination and error mapping, so this method
        // itself performs no I/O.
        return searchUser(tenantId, searchRequest, routingContext);
    }

    // Body form of search. The SearchRequest is read from the JSON body and checked with Valid
    // before the handler runs, then handled by searchUser in the same way as the query-string
    // route.
    @POST
    @SkipReadOnly
    @Path("/.search")
    @Consumes("application/scim+json")
    @Produces("application/scim+json")
    @Operation(summary = "Search for users in a tenant", description =
            "This endpoint is responsible for fetching a list of users with specific criteria. For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.4.3.")
    @ProtectedApi(resource = "vrn:ug:users/*", actions = "ug:read")
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = SearchRequestMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successfully fetched the list of users.",
                    content = @Content(schema = @Schema(implementation = UserListMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid filter input."),
            @ApiResponse(responseCode = "500", description = "Unexpected error.")
    })
    @Trace(useCase = "users")
    @ConcurrencyThrottled(useCase = "scim2-search")
    @RateLimited(useCase = "scim2-search")
    public CompletableFuture<Void> postUserSearch(@Parameter(hidden = true) RoutingContext routingContext,
                                                  @Parameter(hidden = true) @TenantId String tenantId,
                                                  @Parameter(name = "SearchRequest", description = " Clients MAY execute queries without passing parameters on the URL by using the HTTP POST verb combined with the \"/.search\" path extension. " +
            "Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.3).") @Valid SearchRequest searchRequest) {
        // Also counted as USER_GET, so the metric does not distinguish GET searches, POST searches
        // and single-user reads.
        customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.USER_GET)
          .exceptionally(throwable -> {
              log.warn(FAILED_TO_INCREMENT_SCIM_USER_GET_METRICS_FOR_TENANT, tenantId, throwable);
              return null;
          });
        // The body's attribute sets, filter, sort and paging values are used as given; no string
        // splitting or lowercasing happens on this route.
        return searchUser(tenantId, searchRequest, routingContext);
    }

    // Creates a user from the SCIM body. The body is mapped with the tenant's attribute
    // definitions, stamped with the tenant ID and saved with the caller's client ID. The handler
    // replies 200 with the stored user, passing empty include and exclude sets so no
    // request-driven trimming applies. Failures map as follows: sync-client or directory
    // modification refusals give 403, a missing user or directory gives 404, and a duplicate user
    // or optimistic-lock clash gives 409. Validation, mapping and domain-resolution errors give a
    // 400 tagged invalidValue, and DirectoryIdImmutableException gives a 400 tagged mutability.
    @POST
    @Consumes("application/scim+json")
    @Produces("application/scim+json")
    @Operation(summary = "Create a new SCIM user", description =
            "This endpoint is responsible for creating a new user. For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.3.")
    @ProtectedApi(resource = "vrn:ug:users/*", actions = "ug:manageUser")
    @RequestBody(required = true, content = @Content(mediaType = "application/scim+json", schema =
    @Schema(implementation = UserMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The user was successfully created.",
                    content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = UserMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
            @ApiResponse(responseCode = "404", description = "User or directory not found."),
            @ApiResponse(responseCode = "409", description = "User already exists."),
            @ApiResponse(responseCode = "500", description = "Unexpected error.")
    })
    @Trace(useCase = "users")
    @RateLimited(useCase = "scim2-modify")
    public CompletableFuture<Void> createUser(@Parameter(hidden = true) RoutingContext routingContext,
                                              @Parameter(hidden = true) @TenantId String tenantId,
                                              @Valid com.unboundid.scim2.common.types.UserResource userResource) {
        // Counted as USER_CREATE before any work starts, so rejected requests are counted too.
        customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.USER_CREATE)
          .exceptionally(throwable -> {
              log.warn("Failed to increment SCIM USER_CREATE metrics for tenant: {}", tenantId, throwable);
              return null;
          });
        // The mapping and save run inside thenComposeAsync on the executor. An exception thrown by
        // toBusinessModel therefore completes the chain exceptionally and reaches the converters
        // below, instead of escaping createUser as a synchronous throw. The response is written in
        // thenAccept once save completes, so the returned future finishes only after the body is
        // sent.
        return userAttributeDefinitionService.getUserAttributeDefinitions(tenantId)
                .thenComposeAsync(uads -> userService
                        .save(userMapper.toBusinessModel(userResource, uads)
                                        .withTenantId(tenantId),
                                getClientId(routingContext))
                        .thenAccept(user ->
                                com.vmware.vidm.common.vertx.Response.ok()
                                        .entity(userFieldTrimmer.trim(
                                                userMapper.toScimResource(
                                                        user,
                                                        routingContext),
                                                Collections.emptySet(), Collections.emptySet()))
                                        .type("application/scim+json")
                                        .end(routingContext)),
                        super.executor)
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class,
                                             Response.Status.FORBIDDEN)
                                .withMapping(DirectoryEntityModificationNotAllowedException.class,
                                             Response.Status.FORBIDDEN)
                                .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)
                                .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                                .withMapping(UserAlreadyExistsException.class, Response.Status.CONFLICT)
                                .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                                .converter(new ScimExceptionConverter(UserValidationException.class,
                                                                      "invalidValue",
                                                                      Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(FailedMappingException.class,
                                                                      "invalidValue",
                                                                      Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(DirectoryDomainResolutionException.class,
                                                                      "invalidValue",
                                                                      Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(DirectoryIdImmutableException.class,
                                                                      "mutability",
                                                                      Response.Status.BAD_REQUEST))::fail
                );
    }

    // Replaces a user entirely from the SCIM body. The body's id must equal the path id. The body
    // is then mapped with the tenant's attribute definitions, stamped with tenant and path id, and
    // passed to userService.update. The reply is the full updated resource. The error mapping
    // matches createUser, except that UserVersionMismatchException joins the 409 cases and
    // DirectoryEntityModificationNotAllowedException has no specific mapping here.
    @PUT
    @Path("/{id}")
    @Consumes("application/scim+json")
    @Produces("application/scim+json")
    @Operation(summary = "Update a user by ID", description =
            "This endpoint is responsible for updating a user. For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.5.1.")
    @ProtectedApi(resource = "vrn:ug:users/*", actions = "ug:manageUser")
    @RequestBody(required = true, content = @Content(mediaType = "application/scim+json", schema =
    @Schema(implementation = UserMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The user was successfully updated.",
                    content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = UserMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
            @ApiResponse(responseCode = "404", description = "The user was not found."),
            @ApiResponse(responseCode = "409", description = "The specified version number does not match the resource's latest version number, or a service provider refused to create a new, duplicate resource."),
            @ApiResponse(responseCode = "500", description = "Unexpected error.")
    })
    @Trace(useCase = "users")
    @RateLimited(useCase = "scim2-modify")
    public CompletableFuture<Void> putUser(@Parameter(hidden = true) RoutingContext routingContext,
                                           @Parameter(hidden = true) @TenantId String tenantId,
                                           @Parameter(required = true, description = USER_ID_PARAM_DESC) @PathParam("id") UUID userId,
                                           @Valid com.unboundid.scim2.common.types.UserResource userResource) {
        // Counted as USER_UPDATE, the same counter patchUser uses, so full replacements and
        // patches are not told apart in the metric.
        customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.USER_UPDATE)
          .exceptionally(throwable -> {
              log.warn("Failed to increment SCIM USER_UPDATE metrics for tenant: {}", tenantId, throwable);
              return null;
          });
        // The id check runs as the first async stage rather than inline. A mismatch is therefore
        // reported through the same failure handler, as a 400 invalidValue, and no attribute
        // lookup or update is ever attempted for it.
        return CompletableFuture.runAsync(() -> {
                    // UUID.toString yields lowercase hex in canonical form, so the match is
                    // exact-string. A body id with uppercase letters for the same UUID, or a body
                    // with no id at all, fails the comparison.
                    if (!userId.toString().equals(userResource.getId())) {
                        throw new UserValidationException().withUserIdMismatch();
                    }
                }, super.executor)
                .thenComposeAsync(ignored -> userAttributeDefinitionService.getUserAttributeDefinitions(tenantId), super.executor)
                .thenComposeAsync(userAttributeDefinitionList -> userService.update(
                        userMapper.toBusinessModel(userResource, userAttributeDefinitionList)
                                  .withTenantId(tenantId).withId(userId),
                        getClientId(routingContext))
                .thenAccept(user ->
                        com.vmware.vidm.common.vertx.Response.ok()
                                .entity(userFieldTrimmer.trim(
                                        userMapper.toScimResource(user, routingContext),
                                        Collections.emptySet(),
                                        Collections.emptySet()))
                                .type("application/scim+json")
                                .end(routingContext)),
                        super.executor)
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class,
                                             Response.Status.FORBIDDEN)
                                .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)
                                .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                                .withMapping(UserAlreadyExistsException.class, Response.Status.CONFLICT)
                                .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                                .withMapping(UserVersionMismatchException.class, Response.Status.CONFLICT)
                                .converter(new ScimExceptionConverter(UserValidationException.class,
                                                                      "invalidValue",
                                                                      Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(FailedMappingException.class,
                                                                      "invalidValue",
                                                                      Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(DirectoryDomainResolutionException.class,
                                                                      "invalidValue",
                                                                      Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(DirectoryIdImmutableException.class,
                                                                      "mutability",
                                                                      Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(UserValidationException.class,
                                                                      "invalidValue",
                                                                      Response.Status.BAD_REQUEST))::fail
                );
    }

    // Deletes a user by ID and replies 204 with no body. No attribute definitions are loaded and
    // no client ID is passed to the service. Only UserNotFoundException has a specific mapping, to
    // 404.
    @DELETE
    @Path("/{id}")
    @Operation(summary = "Delete an existing user by ID", description =
            "This endpoint is responsible for deleting a user. For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.6.")
    @ProtectedApi(resource = "vrn:ug:users/*", actions = "ug:manageUser")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The user was successfully deleted."),
            @ApiResponse(responseCode = "404", description = "The user was not found."),
            @ApiResponse(responseCode = "500", description = "Unexpected error.")
    })
    @Trace(useCase = "users")
    @RateLimited(useCase = "scim2-modify")
    public CompletableFuture<Void> deleteUser(@Parameter(hidden = true) RoutingContext routingContext,
                                              @Parameter(hidden = true) @TenantId String tenantId,
                                              @Parameter(required = true, description = USER_ID_PARAM_DESC) @PathParam("id") UUID userId) {
        // Counted as USER_DELETE regardless of whether the user exists.
        customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.USER_DELETE)
          .exceptionally(throwable -> {
              log.warn("Failed to increment SCIM USER_DELETE metrics for tenant: {}", tenantId, throwable);
              return null;
          });
        // The 204 is written on the executor after the delete future completes, so the response
        // never precedes the deletion.
        return userService.delete(tenantId, userId)
                .thenAcceptAsync(ignored ->
                        com.vmware.vidm.common.vertx.Response.create().status(Response.Status.NO_CONTENT).end(routingContext),
                        super.executor)
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)::fail
                );
    }

    // Patches a user from a raw JSON string rather than a bound object, with the Size constraint
    // capping it at 100000 characters. The body is decoded and validated into a PatchRequest, and
    // the current user is loaded without memberships. The tenant's attribute definitions are
    // fetched after that lookup, not concurrently with it, and applyPatch then produces and saves
    // the patched user. Decode, path, SCIM and JSON errors all become 400 invalidValue,
    // DirectoryIdImmutableException becomes 400 mutability, and the 403, 404 and 409 cases mirror
    // putUser without the version-mismatch mapping.
    @PATCH
    @Path("/{id}")
    @Consumes("application/scim+json")
    @Produces("application/scim+json")
    @Operation(summary = "Patch an existing user by ID", description =
            "This endpoint is responsible for pathing a user. For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.5.2.")
    @ProtectedApi(resource = "vrn:ug:users/*", actions = "ug:manageUser")
    @RequestBody(required = true, content = @Content(mediaType = "application/scim+json",
            schema = @Schema(implementation = PatchRequestMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The user was successfully updated.",
                    content = @Content(mediaType = "application/scim+json", schema = @Schema(implementation = UserMedia.class))),
            @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
            @ApiResponse(responseCode = "404", description = "The user was not found."),
            @ApiResponse(responseCode = "409", description = "The specified version number does not match the resource's latest version number, or a service provider refused to create a new, duplicate resource."),
            @ApiResponse(responseCode = "500", description = "Unexpected error.")
    })
    @Trace(useCase = "users")
    @RateLimited(useCase = "scim2-modify")
    public CompletableFuture<Void> patchUser(@Parameter(hidden = true) RoutingContext routingContext,
                                             @Parameter(hidden = true) @TenantId String tenantId,
                                             @Parameter(required = true, description = USER_ID_PARAM_DESC) @PathParam("id") UUID userId,
                                             @Size(max = 100000,
                                                                          message = "invalid.request.body.max.size") String requestPayload) {
        // Shares the USER_UPDATE counter with putUser; as elsewhere the counter future is only
        // logged on failure.
        customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.USER_UPDATE)
          .exceptionally(throwable -> {
              log.warn("Failed to increment SCIM USER_UPDATE metrics for tenant: {}", tenantId, throwable);
              return null;
          });

        // Decoding runs inside supplyAsync, so a malformed body or rejected path fails the future
        // and is mapped to 400 below instead of throwing out of the handler. A failed decode skips
        // the user lookup entirely.
        return CompletableFuture.supplyAsync(
                () -> PatchRequestHelper.decode(userScimPathAndFilterValidator, requestPayload), super.executor)
                .thenCompose(patchRequest ->
                        userService.get(tenantId, userId, DO_NOT_INCLUDE_MEMBERSHIPS)
                                .thenComposeAsync(
                                        user -> userAttributeDefinitionService
                                                .getUserAttributeDefinitions(tenantId)
                                                .thenComposeAsync(userAttributeDefinitions ->
                                                                          applyPatch(tenantId,
                                                                                     user,
                                                                                     patchRequest,
                                                                                     routingContext,
                                                                                     userAttributeDefinitions)
                                                                  .thenAccept(patchedUser ->
                                                                          com.vmware.vidm.common.vertx.Response.ok()
                                                                                  .entity(userFieldTrimmer
                                                                                          .trim(
                                                                                  userMapper.toScimResource(patchedUser,
                                                                                                            routingContext),
                                                                                  Collections.emptySet(),
                                                                                  Collections.emptySet()))
                                                                                  .type("application/scim+json")
                                                                                  .end(routingContext)),
                                                        super.executor),
                                        super.executor)
                )
                .exceptionally(
                com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class,
                                     Response.Status.FORBIDDEN)
                        .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(UserAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                        .converter(new ScimExceptionConverter(InvalidPatchRequestException.class,
                                                              "invalidValue",
                                                              Response.Status.BAD_REQUEST))
                        .converter(new ScimExceptionConverter(InvalidPathOrFilterException.class,
                                                              "invalidValue",
                                                              Response.Status.BAD_REQUEST))
                        .converter(new ScimExceptionConverter(UserValidationException.class,
                                                              "invalidValue",
                                                              Response.Status.BAD_REQUEST))
                        .converter(new ScimExceptionConverter(ScimException.class,
                                                              "invalidValue",
                                                              Response.Status.BAD_REQUEST))
                        .converter(new ScimExceptionConverter(JsonProcessingException.class,
                                                              "invalidValue",
                                                              Response.Status.BAD_REQUEST))
                        .converter(new ScimExceptionConverter(FailedMappingException.class,
                                                              "invalidValue",
                                                              Response.Status.BAD_REQUEST))
                        .converter(new ScimExceptionConverter(DirectoryDomainResolutionException.class,
                                                              "invalidValue",
                                                              Response.Status.BAD_REQUEST))
                        .converter(new ScimExceptionConverter(DirectoryIdImmutableException.class,
                                                              "mutability",
                                                              Response.Status.BAD_REQUEST))::fail
        );
    }



    // Produces and saves the patched user. The stored user is rendered as a SCIM resource, the
    // request's operations are applied to its generic JSON form, and the result is read back and
    // mapped into a business User. That User carries the original ID and the tenant, and is handed
    // to userService.patchUser along with the unpatched user. Every failure handled here is
    // returned as a failed future rather than thrown, so callers see one error path. It is
    // package-visible so tests can drive it directly.
    @VisibleForTesting
    CompletableFuture<User> applyPatch(
            String tenantId,
            User user,
            PatchRequest patchRequest,
            RoutingContext routingContext,
            List<AttributeDefinition> userAttributeDefinitions) {
        // A null request fails fast with InvalidPatchRequestException naming the user, and neither
        // mapping nor a service call happens.
        if (patchRequest == null) {
            log.error("Cannot update the user with blank patch request");
            return CompletableFutures.failed(InvalidPatchRequestException
                    .withInvalidPatchRequestForUser(user.getId().toString()));
        }

        // Uses the patch-specific rendering of the stored user. No attribute definitions are
        // passed here; they are used only when mapping back in toBusinessModelAfterPatch.
        UserResource userResource = userMapper.toScimResourceForPatch(user, routingContext);
        // Pre-processing takes both the resource and the request, and it runs before the resource
        // is converted to generic form and before the path is trimmed.
        PatchRequestHelper.preProcessForPatch(userResource, patchRequest);

        // Patch operations are applied to the GenericScimResource's JSON object node, which is why
        // the typed resource is converted here and read back afterward.
        GenericScimResource genericScimUserResource = userResource.asGenericScimResource();
        try {
            //Trim the path
            patchRequest = userFieldTrimmer.trimPath(patchRequest);
            // trimPath returns the request that is then applied, so the reassignment above is
            // needed for the trimmed path to take effect. apply changes genericScimUserResource,
            // and the next line reads its object node for the result.
            patchRequest.apply(genericScimUserResource);

            // Reading the patched tree back into the typed UserResource can throw
            // JsonProcessingException when the patch leaves a shape the type cannot hold; that is
            // caught below.
            UserResource patchedUser = JsonUtils.nodeToValue(genericScimUserResource.getObjectNode(),
                                                             UserResource.class);

            // withId forces the stored user's ID, so the saved model always keeps that ID whatever
            // the patched resource holds. The unpatched user is passed as the third argument, so
            // the service receives both the old and new states. Failures inside the returned
            // future are not caught here and flow to patchUser's exception mapping.
            return userService.patchUser(userMapper.toBusinessModelAfterPatch(patchedUser, userAttributeDefinitions).withTenantId(tenantId).withId(user.getId()),
                                         getClientId(routingContext),
                                         user);
        } catch (ScimException | JsonProcessingException e) {
            // Only the user ID is logged, not the patch content or the exception.
            log.warn("Failed to apply patch to user with id {}",  user.getId());
            // Covers only exceptions thrown synchronously by trimming, applying or reading back.
            // Any of these becomes InvalidPatchRequestException.invalidFormat, which patchUser
            // maps to a 400 invalidValue.
            return CompletableFutures.failed(InvalidPatchRequestException.invalidFormat());
        }
    }

    // Reads the AuthToken stored under "token" on the routing context. A null client ID becomes
    // Optional.empty, so services receive an Optional and never a null.
    private Optional<String> getClientId(RoutingContext routingContext) {
        return Optional.ofNullable(((AuthToken) routingContext.get("token")).getClientId());
    }


    // Shared search pipeline for both routes. Pagination is computed from startIndex and count,
    // and the filter string is parsed, validated and limit-checked. Attribute definitions are
    // loaded, scimUserService.search runs, and each returned user is mapped and trimmed before a
    // UserListResponse is written. Filter, attribute-conversion and query-building errors become
    // 400 invalidFilter, and a sync client barred from the directory gets 403.
    private CompletableFuture<Void> searchUser(final String tenantId,
                                               final SearchRequest searchRequest,
                                               final RoutingContext routingContext) {

        // Computed synchronously before any async stage through the inherited preparePagination.
        // The same object is passed to the service and supplies the page size written in the
        // response.
        final Pagination pagination = preparePagination(searchRequest.getStartIndex(), searchRequest.getCount(), log);
        // Parsing, validation and enforceFilterLimit run in supplyAsync on the executor, so an
        // invalid or over-limit filter fails the future and is mapped to a 400 instead of throwing
        // from searchUser. The filter string is handed to createScimFilter exactly as received,
        // null included.
        return CompletableFuture.supplyAsync(
                        () -> enforceFilterLimit(
                                userScimPathAndFilterValidator.validateFilter(ScimFilterUtil.createScimFilter(searchRequest.getFilter()))),
                        super.executor)
                .thenCompose(validatedFilter -> userAttributeDefinitionService.getUserAttributeDefinitions(tenantId)
                        .thenComposeAsync(uadList -> scimUserService.search(tenantId,
                                validatedFilter,
                                createSortBy(searchRequest.getSortBy(), searchRequest.getSortOrder()),
                                pagination,
                                uadList,
                                getClientId(routingContext))
                            .thenAcceptAsync(usersAndTotalResults -> {
                                // The service's pair holds the users on the left and the total
                                // count on the right. Each resource is trimmed in a parallel
                                // stream. Because toList preserves encounter order on an ordered
                                // stream, the order chosen by the service's sorting survives the
                                // parallel trim.
                                final List<UserResource> userResources =
                                    userMapper.toScimResources(usersAndTotalResults.getLeft(), uadList, routingContext).parallelStream()
                                            .map(userResource -> userFieldTrimmer.trim(userResource,
                                                                           searchRequest.getAttributes(),
                                                                           searchRequest.getExcludedAttributes()))
                                            .toList();
                                // The total as reported by the service, which can exceed the
                                // number of resources in this page.
                                final Integer totalResults = usersAndTotalResults.getRight();
                                // The response receives the request's startIndex unchanged, which
                                // may be null, and pagination.getSize() rather than
                                // userResources.size(). A final page with fewer users still
                                // reports the requested page size.
                                com.vmware.vidm.common.vertx.Response.ok().entity(new UserListResponse(totalResults,
                                                userResources,
                                                searchRequest.getStartIndex(),
                                                pagination.getSize()))
                                        .type("application/scim+json")
                                        .end(routingContext);
                            }, super.executor), super.executor))
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class,
                                        Response.Status.FORBIDDEN)
                                .converter(new ScimExceptionConverter(InvalidPathOrFilterException.class, "invalidFilter",
                                        Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(ScimAttributesConversionException.class, "invalidFilter",
                                        Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(ScimFilterConversionException.class, "invalidFilter",
                                        Response.Status.BAD_REQUEST))
                                .converter(new ScimExceptionConverter(QueryBuilderException.class, "invalidFilter",
                                        Response.Status.BAD_REQUEST))::fail
                );
    }

    // A missing sortBy yields no sorting even if sortOrder was given. A sortBy without a sortOrder
    // produces a SortBy with a null order, leaving the default to the service.
    private Optional<SortBy> createSortBy(final String sortBy, final SortOrder sortOrder) {
        if (sortBy == null) {
            return Optional.empty();
        }
        return Optional.of(new SortBy(sortBy, sortOrder));
    }

    // Splits on commas without trimming or case folding, and the set removes duplicates. For
    // example, "name,meta,name" gives {"name", "meta"}, while "name, meta" keeps the leading space
    // in " meta".
    private Set<String> convertStringAttributesToSet(String attributes) {
        if (attributes != null) {
            return Arrays.stream(attributes.split(",")).collect(Collectors.toSet());
        }

        // Null input returns the shared immutable empty set; callers only read it.
        return Collections.emptySet();
    }



}
