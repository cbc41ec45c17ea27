/*
 * Serves the SCIM 2.0 Group endpoints on a Vert.x routing context: fetch by id, search through
 * query parameters or a POSTed search body, create, full replace, soft delete and patch. Each
 * handler first bumps a per-tenant metric counter. It then builds a CompletableFuture chain on the
 * inherited executor, loads the tenant's group attribute definitions (every handler except delete)
 * to map between SCIM GroupResource objects and business Group objects, writes the HTTP response
 * to the routing context itself, and returns a Void future. Failures from any stage reach one
 * exceptionally handler per endpoint that pairs exception types with HTTP statuses and SCIM error
 * keywords. Patching decodes the raw body, loads the stored group, applies the operations to a
 * member-less SCIM copy, and hands the result to GroupService. Shared state is limited to injected
 * collaborators; the client id comes from the auth token in the routing context.
 */
package com.vmware.vidm.usergroup.resource.scim2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.messages.SortOrder;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.Member;
import com.unboundid.scim2.common.utils.JsonUtils;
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
import com.vmware.vidm.usergroup.mapper.mapstruct.ScimGroupMapper;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryDomainResolutionException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryEntityModificationNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryIdImmutableException;
import com.vmware.vidm.usergroup.model.exceptions.SyncClientNotAllowedToProvisionToDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.group.AllUserGroupModificationForbiddenException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupMembershipException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupValidationException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupVersionMismatchException;
import com.vmware.vidm.usergroup.model.exceptions.group.InvalidPatchRequestException;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimAttributesConversionException;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimFilterConversionException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.scim2.validator.GroupScimPathAndFilterValidator;
import com.vmware.vidm.usergroup.resource.util.GroupFieldTrimmer;
import com.vmware.vidm.usergroup.resource.util.ScimFilterUtil;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;
import com.vmware.vidm.usergroup.scim2.PatchRequestMedia;
import com.vmware.vidm.usergroup.scim2.SearchRequestMedia;
import com.vmware.vidm.usergroup.scim2.SortBy;
import com.vmware.vidm.usergroup.scim2.exception.QueryBuilderException;
import com.vmware.vidm.usergroup.scim2.group.GroupListMedia;
import com.vmware.vidm.usergroup.scim2.group.GroupMedia;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.ScimGroupService;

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

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.validator.constraints.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/usergroup/scim/v2/Groups")
@RolesAllowed("admin")
@Tags({@Tag(name = "scim2", description = "Identity Broker API Endpoints for SCIM 2.0 operations"),
       @Tag(name = "groups", description = "Endpoints for Group SCIM operations based on the SCIM specification: https://www.rfc-editor.org/rfc/rfc7644")
})
@Validated
public class GroupScimResource extends AbstractBaseResource {

   // Used for the warnings in putGroup and applyPatch, and passed to preparePagination so that
   // method can log with this class's logger.
   private static final Logger log = LoggerFactory.getLogger(GroupScimResource.class);
   // Passed as the boolean argument of groupService.get in patchGroup, so the group loaded for
   // patching is requested with false. applyPatch clears the members of the SCIM copy in any case.
   private static final boolean EXCLUDE_MEMBERS = false;
   // Shared description for the id path parameter of getGroup, putGroup, deleteGroup and
   // patchGroup.
   private static final String GROUP_ID_PARAM_DESC = "The ID of the group";

   // Converts in both directions between SCIM GroupResource and business Group. Every conversion
   // takes the tenant's attribute definitions, and list mapping also takes the tenant id. The
   // mapper also builds GroupMember models from SCIM members during patching.
   @Autowired
   private ScimGroupMapper groupMapper;
   // Used three ways: shouldReturn yields the includeMembers flag passed to the services; trim
   // applies the requested and excluded attribute sets to an outgoing resource; trimPath takes a
   // patch request and returns the request that is actually applied.
   @Autowired
   private GroupFieldTrimmer groupFieldTrimmer;
   // Write-side service: save, update, softDelete, the Optional-returning get used before
   // patching, and both patch variants.
   @Autowired
   private GroupService groupService;
   // Read-side service for getGroup and searches. Its get takes the includeMembers flag and client
   // id, and its search returns a pair of matching groups and a total count.
   @Autowired
   private ScimGroupService scimGroupService;
   // Supplies the tenant's group attribute definitions as a future. The mapper needs them for
   // every conversion, so every handler except deleteGroup loads them.
   @Autowired
   private AttributeDefinitionAliasService attributeDefinitionAliasService;

   // Validates the SCIM filter built in searchGroups and is handed to PatchRequestHelper.decode
   // when patch bodies are decoded.
   @Autowired
   private GroupScimPathAndFilterValidator groupScimPathAndFilterValidator;
   // Incremented synchronously at the start of each public handler, before any async work, so a
   // request is counted even when it later fails.
   @Autowired
   private CustomPrometheusMetrics customPrometheusMetrics;

   // Fetches one group. The requested attribute sets decide whether members are loaded. The group
   // fetch and the attribute-definition lookup run concurrently, and the group is then mapped,
   // trimmed to the requested attributes and written as application/scim+json.
   @GET
   @Path("/{id}")
   @Produces("application/scim+json")
   @Operation(summary = "Get an existing group by ID",
              description =  "This endpoint is responsible to fetching a SCIM group." +
                             " For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.4.1."
   )
   @ApiResponses(value = {
           @ApiResponse(
                   responseCode = "200",
                   description = "The group was successfully fetched.",
                   content = @Content(mediaType = "application/scim+json",
                                      schema = @Schema(implementation = GroupMedia.class))
           ),
           @ApiResponse(responseCode = "400", description = "Invalid filter input."),
           @ApiResponse(responseCode = "404", description = "The group was not found."),
           @ApiResponse(responseCode = "500", description = "Unexpected error.")
   })
   @ProtectedApi(resource = "vrn:ug:groups/*", actions = "ug:read")
   @Trace(useCase = "groups")
   @RateLimited(useCase = "scim2-get")
   public CompletableFuture<Void> getGroup(
           @Parameter(hidden = true) RoutingContext routingContext,
           @Parameter(hidden = true) @TenantId String tenantId,
           @Parameter(required=true, description = GROUP_ID_PARAM_DESC)
           @PathParam("id") UUID groupId,
           @Parameter(
                   name = "attributes",
                   description = "Return resource with only requested attributes."
                                 + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5).",
                   example = "name,meta"
           )
           @SafeSingleLineTextConstraint(message = "scim.error.included.attributes.invalid", max = 1024)
           @QueryParam("attributes") String attributes,
           @Parameter(
                   name = "excludedAttributes",
                   description = "Return resource with all default and always returned attributes without excluded attributes."
                                 + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5).",
                   example = "name,meta"
           )
           @SafeSingleLineTextConstraint(message = "scim.error.excluded.attributes.invalid", max = 1024)
           @QueryParam("excludedAttributes") String excludedAttributes) {
      // A null query parameter gives an empty set. Otherwise the value is split on commas without
      // trimming, so "name,meta" gives {"name","meta"} while "name, meta" gives {"name"," meta"}.
      final Set<String> attributesSet = convertStringAttributesToSet(attributes);
      final Set<String> excludedAttributesSet = convertStringAttributesToSet(excludedAttributes);

      // Shares the GROUP_GET counter with both search endpoints.
      customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.GROUP_GET);

      // shouldReturn runs on the executor with the members attribute URN and true as its last
      // argument, and its boolean becomes includeMembers for scimGroupService.get. The
      // attribute-definition future is created while the chain is assembled, so that lookup starts
      // at once and runs alongside the group fetch. thenAcceptBothAsync waits for both results
      // before mapping. The response is ended inside that callback, so the returned future
      // completes only after writing. In the failure mapping, GroupNotFoundException gives 404,
      // the sync-client exception gives 403, and attribute or query-builder errors give 400
      // invalidFilter.
      return CompletableFuture.supplyAsync(
              () -> groupFieldTrimmer.shouldReturn(
                  attributesSet,
                  excludedAttributesSet,
                  "urn:ietf:params:scim:schemas:core:2.0:Group:members",
                  true
              ),
              executor
      ).thenCompose(includeMembers -> scimGroupService.get(tenantId, groupId, includeMembers, getClientId(routingContext)))
       .thenAcceptBothAsync(
              attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId),
              (group, attributeDefinitions)  -> com.vmware.vidm.common.vertx.Response.ok()
                                                       .entity(
                                                               groupFieldTrimmer.trim(
                                                                       groupMapper.toScimResource(
                                                                               group, attributeDefinitions, routingContext
                                                                       ),
                                                                       attributesSet,
                                                                       excludedAttributesSet
                                                               )
                                                       )
                                                       .type("application/scim+json")
                                                       .end(routingContext),
              executor
       ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
              .withMapping(GroupNotFoundException.class, Response.Status.NOT_FOUND)
              .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class, Response.Status.FORBIDDEN)
              .converter(new ScimExceptionConverter(
                      ScimAttributesConversionException.class,
                      "invalidFilter",
                      Response.Status.BAD_REQUEST)
              )
              .converter(new ScimExceptionConverter(
                      QueryBuilderException.class,
                      "invalidFilter",
                      Response.Status.BAD_REQUEST))::fail
       );
   }

   // Query-parameter search. Validation rejects filters over 2000 characters, sortOrder values
   // outside SortOrder, a negative startIndex, a count outside 0..1000, and attribute lists over
   // 1024 characters, all before the body runs.
   @GET
   @Produces("application/scim+json")
   @Operation(summary = "Get groups with specific criteria",
              description =  "This endpoint is responsible for fetching a list of groups with specific criteria."
                             + " For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.4.2."
   )
   @ApiResponses(value = {
           @ApiResponse(
                   responseCode = "200",
                   description = "Successfully fetched the list of groups.",
                   content = @Content(schema = @Schema(implementation = GroupListMedia.class))
           ),
           @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
           @ApiResponse(responseCode = "500", description = "Unexpected error.")
   })
   @ProtectedApi(resource = "vrn:ug:groups/*", actions = "ug:read")
   @Trace(useCase = "groups")
   @ConcurrencyThrottled(useCase = "scim2-search")
   @RateLimited(useCase = "scim2-search")
   public CompletableFuture<Void> searchGroups(
           @Parameter(hidden = true) RoutingContext routingContext,
           @Parameter(hidden = true) @TenantId String tenantId,
           @Parameter(
                   name = "filter",
                   description = "When specified, only those resources matching the filter expression SHALL be returned."
                                 + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.2)."
           )
           @QueryParam("filter")
           @Size(max = 2000, message = "scim.error.filter.query.max.length")
           String filterStr,
           @Parameter(
                   name = "sortBy", description = "Specifies the attribute whose value."
                                                  + " SHALL be used to order the returned responses."
                                                  + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.3)."
           )
           @SafeSingleLineTextConstraint(max = 128, message = "scim.error.sortby.invalid")
           @QueryParam("sortBy") String sortBy,
           @Parameter(
                   name = "sortOrder", description = "The order in which the sortBy parameter is applied."
                                                     + " Allowed values are ascending and descending."
                                                     + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.3)."
           )
           @EnumConstraint(enumClass = SortOrder.class, message = "scim.error.sort.parameters.unsupported.sortOrder")
           @QueryParam("sortOrder") String sortOrder,
           @Parameter(
                   name = "startIndex", description = "The 1-based index of the first result in the current set of list results."
                                                      + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.4)."
           )
           @Range(min = 0, max = Integer.MAX_VALUE, message = "invalid.page.start.index")
           @QueryParam("startIndex") Integer pageStartIndex,
           @Parameter(
                   name = "count",
                   description = "The number of resources returned in a list response."
                                 + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.4)."
           )
           @Range(min = 0, max = 1000, message = "invalid.page.size")
           @QueryParam("count") Integer pageSize,
           @Parameter(
                   name = "attributes",
                   description = "Return resources with only requested and always returned attributes."
                                 + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5).",
                   example = "name,meta"
           )
           @SafeSingleLineTextConstraint(max = 1024, message = "scim.error.included.attributes.invalid")
           @QueryParam("attributes") String attributes,
           @Parameter(
                   name = "excludedAttributes",
                   description = "Return resources with all default and always returned attributes without excluded attributes."
                                 + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.2.5)",
                   example = "name,meta"
           )
           @SafeSingleLineTextConstraint(max = 1024, message = "scim.error.excluded.attributes.invalid")
           @QueryParam("excludedAttributes") String excludedAttributes
   ) throws BadRequestException {
      // Built the same way as in getGroup: null becomes an empty set, and values are split on
      // commas with no trimming.
      final Set<String> attributesSet = convertStringAttributesToSet(attributes);
      final Set<String> excludedAttributesSet = convertStringAttributesToSet(excludedAttributes);

      // Counted here rather than in the private searchGroups, so each request is counted once
      // whether it arrives by GET or by POST /.search.
      customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.GROUP_GET);

      // sortOrder is lowercased before SortOrder.fromName, so "Descending" becomes "descending"
      // and maps to the descending constant. A missing sortOrder stays null. The raw filter string
      // goes into the SearchRequest unparsed and is parsed in the private overload.
      return searchGroups(
              tenantId,
              new SearchRequest(
                      attributesSet,
                      excludedAttributesSet,
                      filterStr,
                      sortBy,
                      sortOrder == null ? null : SortOrder.fromName(sortOrder.toLowerCase()),
                      pageStartIndex, pageSize
              ),
              routingContext
      );
   }

   // Common search pipeline for the GET query form and the POST /.search body. It builds,
   // validates and limits the filter, loads attribute definitions, runs the search, then maps and
   // trims each group and writes a SCIM list response.
   private CompletableFuture<Void> searchGroups(final String tenantId, final SearchRequest searchRequest,
         final RoutingContext routingContext) {
      // Computed synchronously from the request's startIndex and count before any future is
      // created. An exception thrown here leaves this method directly rather than through the
      // failure mapping at the end of the chain.
      final Pagination pagination = preparePagination(
              searchRequest.getStartIndex(), searchRequest.getCount(), log
      );

      // Parsing, validation and the filter limit run inside supplyAsync, so anything they throw
      // becomes a failed future. Those failures reach the mapping below, which answers 400 with
      // invalidFilter for path, filter, query-builder and conversion errors and with invalidValue
      // for IllegalArgumentException.
      return CompletableFuture.supplyAsync(
                      () -> enforceFilterLimit(groupScimPathAndFilterValidator.validateFilter(
                              ScimFilterUtil.createScimFilter(searchRequest.getFilter())
                      )),
                      executor
              )
              .thenCompose(validatedFilter -> attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId)
                .thenComposeAsync(attributeDefinitions -> {
                   // Uses the SearchRequest's attribute sets, so a POSTed body controls member
                   // loading exactly as the query parameters do in the GET form. The members URN
                   // and true are passed as in getGroup.
                   final boolean includeMembers = groupFieldTrimmer.shouldReturn(
                           searchRequest.getAttributes(),
                           searchRequest.getExcludedAttributes(),
                           "urn:ietf:params:scim:schemas:core:2.0:Group:members",
                           true
                   );

                   // The service receives the validated filter, an optional sort, the pagination,
                   // the member flag, the definitions and the client id. It returns a pair whose
                   // left side is the page of groups and whose right side is the total match
                   // count.
                   return scimGroupService.search(
                           tenantId,
                           validatedFilter,
                           createSortBy(searchRequest.getSortBy(), searchRequest.getSortOrder()),
                           pagination,
                           includeMembers,
                           attributeDefinitions,
                           getClientId(routingContext)
                   ).thenAcceptAsync(
                           groupsAndTotalResults -> {
                              // Groups are mapped to SCIM resources with the tenant id, then each
                              // one is trimmed to the request's attribute and excluded-attribute
                              // sets before collection.
                              List<GroupResource> resources = groupMapper
                                      .toScimResources(
                                          groupsAndTotalResults.getLeft(),
                                          attributeDefinitions,
                                          routingContext,
                                          tenantId
                                      ).stream()
                                      .map(group -> groupFieldTrimmer.trim(
                                              group,
                                              searchRequest.getAttributes(),
                                              searchRequest.getExcludedAttributes()
                                      )).collect(Collectors.toList());
                              // The total comes from the service, not from the page, so with 250
                              // matches and a count of 100 the response reports 250 while
                              // returning at most 100 resources.
                              Integer totalResults = groupsAndTotalResults.getRight();

                              // The list response echoes the request's startIndex as given, which
                              // is null when the client sent none. Its page size comes from
                              // pagination.getSize() rather than from the number of resources
                              // returned.
                              com.vmware.vidm.common.vertx.Response.ok().entity(
                                      new GroupListResponse(totalResults, resources, searchRequest.getStartIndex(), pagination.getSize())
                              ).type("application/scim+json").end(routingContext);
                           },
                           executor
                   );
                   }, executor
                )
              ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                      .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class, Response.Status.FORBIDDEN)
                      .converter(new ScimExceptionConverter(
                              InvalidPathOrFilterException.class,
                              "invalidFilter",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              IllegalArgumentException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              QueryBuilderException.class,
                              "invalidFilter",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              ScimFilterConversionException.class,
                              "invalidFilter",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              ScimAttributesConversionException.class,
                              "invalidFilter",
                              Response.Status.BAD_REQUEST)
                      )::fail
              );
   }

   // Builds the optional sort passed to scimGroupService.search.
   private Optional<SortBy> createSortBy(String sortBy, SortOrder sortOrder) {
      // Without an attribute there is no sort, even if a sortOrder was supplied; that order is
      // discarded.
      if (null == sortBy) {
         return Optional.empty();
      }
      // sortOrder may be null here, in which case SortBy is created with an attribute and no
      // explicit order.
      return Optional.of(new SortBy(sortBy, sortOrder));
   }

   // SCIM POST /.search. The body binds directly to a SearchRequest, @Valid checks it, and the
   // shared pipeline then runs exactly as for the query form.
   @POST
   @Path("/.search")
   @Consumes("application/scim+json")
   @Produces("application/scim+json")
   @Operation(summary = "Get groups with specific criteria",
              description =  "This endpoint is responsible for fetching a list of groups with specific criteria."
                             + " For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.4.3."
   )
   @ProtectedApi(resource = "vrn:ug:groups/*", actions = "ug:read")
   @RequestBody(
           required = true,
           content = @Content(schema = @Schema(implementation = SearchRequestMedia.class))
   )
   @ApiResponse(
           responseCode = "200",
           description = "Successfully fetched the list of groups.",
           content = @Content(schema = @Schema(implementation = GroupListMedia.class))
   )
   @Trace(useCase = "groups")
   @ConcurrencyThrottled(useCase = "scim2-search")
   @RateLimited(useCase = "scim2-search")
   public CompletableFuture<Void> postGroupsSearch(
           @Parameter(hidden = true) RoutingContext routingContext,
           @Parameter(hidden = true) @TenantId String tenantId,
           @Parameter(
                   name = "SearchRequest",
                   description = "  Clients MAY execute queries without passing parameters on the URL by using "
                                   + "the HTTP POST verb combined with the \"/.search\" path extension."
                                   + " Functionality based on SCIM 2.0 (https://tools.ietf.org/html/rfc7644#section-3.4.3)"
           )
           @Valid SearchRequest searchRequest
   ) {
      // Counts under GROUP_GET, the same counter as the query-parameter search.
      customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.GROUP_GET);
      // The body's attributes, excludedAttributes, filter, sort and paging fields drive the same
      // pipeline as the GET form.
      return searchGroups(tenantId, searchRequest, routingContext);
   }

   // Creates a group from a SCIM body. It loads definitions, checks member ids, maps the body to a
   // business Group for this tenant, saves it with the caller's client id and returns the stored
   // group.
   @POST
   @Consumes("application/scim+json")
   @Produces("application/scim+json")
   @Operation(summary = "Create a new SCIM group",
              description =  "This endpoint is responsible for creating a new group."
                             + " For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.3."
   )
   @ApiResponses(value = {
           @ApiResponse(
                   responseCode = "200",
                   description = "The group was successfully created.",
                   content = @Content(mediaType = "application/scim+json",
                                      schema = @Schema(implementation = GroupMedia.class))
           ),
           @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
           @ApiResponse(responseCode = "404", description = "Directory not found."),
           @ApiResponse(responseCode = "409", description = "Modification is forbidden."),
           @ApiResponse(responseCode = "500", description = "Unexpected error.")
   })
   @ProtectedApi(resource = "vrn:ug:groups/*", actions = "ug:manageGroup")
   @RequestBody(
           required = true,
           content = @Content(mediaType = "application/scim+json",
                              schema = @Schema(implementation = GroupMedia.class))
   )
   @Trace(useCase = "groups")
   @RateLimited(useCase = "scim2-modify")
   public CompletableFuture<Void> createGroup(
           @Parameter(hidden = true) RoutingContext routingContext,
           @Parameter(hidden = true) @TenantId String tenantId,
           @Valid GroupResource groupResource) {
      // Counted before definitions are loaded, so rejected creations are counted too.
      customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.GROUP_CREATE);

      // The save runs inside thenComposeAsync on the executor. Exceptions thrown by validation or
      // mapping therefore become a failed future and reach the mapping below: 403 for the two
      // forbidden cases, 404 for a missing directory, 409 for a duplicate or All Users group, and
      // 400 for validation, membership, domain and immutable-directory-id errors.
      return attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId)
              .thenComposeAsync(attributeDefinitions -> {
                  // Runs before any mapping or save, so one malformed member value, for example
                  // "abc", rejects the whole request with 400 invalidValue and nothing is stored.
                  validateMembersId(groupResource.getMembers());
                  // withTenantId stamps the tenant from the request context onto the mapped model.
                  // The response is built from the group returned by save, and trim receives two
                  // empty sets, so no attribute selection applies to the create response.
                  return groupService.save(groupMapper.toBusinessModel(groupResource, attributeDefinitions)
                          .withTenantId(tenantId), getClientId(routingContext))
                      .thenAccept(
                          group -> com.vmware.vidm.common.vertx.Response.ok()
                              .entity(groupFieldTrimmer.trim(
                                      groupMapper.toScimResource(
                                              group, attributeDefinitions, routingContext
                                      ), Collections.emptySet(), Collections.emptySet()))
                              .type("application/scim+json")
                              .end(routingContext)
                      );
              }, executor
              ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                      .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class, Response.Status.FORBIDDEN)
                      .withMapping(DirectoryEntityModificationNotAllowedException.class, Response.Status.FORBIDDEN)
                      .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                      .withMapping(GroupAlreadyExistsException.class, Response.Status.CONFLICT)
                      .converter(new ScimExceptionConverter(
                                 GroupValidationException.class,
                                 "invalidValue",
                                  Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              GroupMembershipException.class,
                                 "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              DirectoryDomainResolutionException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              DirectoryIdImmutableException.class,
                              "mutability",
                              Response.Status.BAD_REQUEST)
                      ).converter(new ScimExceptionConverter(
                              AllUserGroupModificationForbiddenException.class,
                              "uniqueness",
                                 Response.Status.CONFLICT)
                      )::fail
          );
   }

   // Replaces a group. The id in the path must equal the body's id. After that, definitions are
   // loaded, member ids are checked, and the mapped model is sent to groupService.update.
   @PUT
   @Path("/{id}")
   @Consumes("application/scim+json")
   @Produces("application/scim+json")
   @Operation(summary = "Update an existing group by ID",
              description =  "This endpoint is responsible for updating a group."
                             + " For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.5.1."
   )
   @ApiResponses(value = {
           @ApiResponse(
                   responseCode = "200",
                   description = "The group was successfully updated.",
                   content = @Content(mediaType = "application/scim+json",
                                      schema = @Schema(implementation = GroupMedia.class))
           ),
           @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
           @ApiResponse(responseCode = "404", description = "The group was not found."),
           @ApiResponse(
                   responseCode = "409",
                   description = "The specified version number does not match the resource's latest version number,"
                                 + " or a service provider refused to create a new, duplicate resource."
           ),
           @ApiResponse(responseCode = "500", description = "Unexpected error.")
   })
   @ProtectedApi(resource = "vrn:ug:groups/*", actions = "ug:manageGroup")
   @RequestBody(
           required = true,
           content = @Content(mediaType = "application/scim+json",
                              schema = @Schema(implementation = GroupMedia.class))
   )
   @Trace(useCase = "groups")
   @RateLimited(useCase = "scim2-modify")
   public CompletableFuture<Void> putGroup(
           @Parameter(hidden = true) RoutingContext routingContext,
           @Parameter(hidden = true) @TenantId String tenantId,
           @Parameter(required=true, description = GROUP_ID_PARAM_DESC)
           @PathParam("id") UUID groupId,
           @Valid GroupResource groupResource) {
      // Counted before the id check, so rejected updates are counted.
      customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.GROUP_UPDATE);
      // The id check runs inside runAsync, so its exception reaches the failure mapping as a 400
      // invalidValue instead of escaping this method.
      return CompletableFuture.runAsync(
              () -> {
                 // The comparison is on strings, and UUID.toString() is lowercase. A body id
                 // written in uppercase letters, or an absent body id (null), counts as a mismatch
                 // even when it names the same UUID.
                 if (!groupId.toString().equals(groupResource.getId())) {
                    // Both ids are logged so the mismatch can be traced.
                    log.warn("Can not update when groupId: {} mismatch with groupResourceId: {}",
                            groupId, groupResource.getId()
                    );
                    // Raised before any lookup or write, so a mismatched request changes nothing.
                    throw new GroupValidationException().withGroupIdMismatch();
                 }
              },
              executor
      ).thenComposeAsync(
              ignored -> attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId),
              executor
      ).thenComposeAsync(
              attributeDefinitions -> {
                 // Same member-id check as createGroup; the first invalid non-null value fails the
                 // update before the service is called.
                 validateMembersId(groupResource.getMembers());
                 // withId(groupId) puts the path id on the model, which the earlier check proved
                 // equal to the body id. Version and optimistic-locking conflicts from the update
                 // map to 409 below.
                 return groupService.update(
                                 groupMapper.toBusinessModel(groupResource, attributeDefinitions)
                                                                        .withTenantId(tenantId)
                                                                        .withId(groupId),
                                 getClientId(routingContext)
                         )
                         .thenAccept(group -> com.vmware.vidm.common.vertx.Response.ok()
                                 .entity(
                                         groupFieldTrimmer.trim(
                                                 groupMapper.toScimResource(
                                                         group, attributeDefinitions, routingContext
                                                 ), Collections.emptySet(), Collections.emptySet()
                                         )
                                 )
                                 .type("application/scim+json")
                                 .end(routingContext));
              },
              executor
      ).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                      .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class, Response.Status.FORBIDDEN)
                      .withMapping(DirectoryEntityModificationNotAllowedException.class, Response.Status.FORBIDDEN)
                      .withMapping(GroupNotFoundException.class, Response.Status.NOT_FOUND)
                      .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                      .withMapping(GroupAlreadyExistsException.class, Response.Status.CONFLICT)
                      .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                      .withMapping(GroupVersionMismatchException.class, Response.Status.CONFLICT)
                      .converter(new ScimExceptionConverter(
                              GroupValidationException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              GroupMembershipException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              DirectoryDomainResolutionException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              DirectoryIdImmutableException.class,
                              "mutability",
                              Response.Status.BAD_REQUEST))
                      .converter(new ScimExceptionConverter(
                              AllUserGroupModificationForbiddenException.class,
                              "uniqueness",
                              Response.Status.CONFLICT)
                      )::fail
      );
   }

   // Soft-deletes a group and answers 204 with no body. Only not-found (404) and All Users group
   // (409) failures get a specific mapping here.
   @DELETE
   @Path("/{id}")
   @Operation(summary = "Delete an existing group by ID",
              description =  "This endpoint is responsible for deleting a group."
                             + " For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.6."
   )
   @ApiResponses(value = {
           @ApiResponse(responseCode = "204", description = "The group was successfully deleted."),
           @ApiResponse(responseCode = "404", description = "The group was not found."),
           @ApiResponse(responseCode = "409", description = "Deletion of the group is not allowed."),
           @ApiResponse(responseCode = "500", description = "Unexpected error.")
   })
   @ProtectedApi(resource = "vrn:ug:groups/*", actions = "ug:manageGroup")
   @Trace(useCase = "groups")
   @ConcurrencyThrottled(useCase = "scim2-modify")
   @RateLimited(useCase = "scim2-modify")
   public CompletableFuture<Void> deleteGroup(
           @Parameter(hidden = true) RoutingContext routingContext,
           @Parameter(hidden = true) @TenantId String tenantId,
           @Parameter(required=true, description = GROUP_ID_PARAM_DESC)
           @PathParam("id") UUID groupId) {
      // Counted before the delete is attempted.
      customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.GROUP_DELETE);
      // No attribute definitions are loaded because nothing is mapped. The 204 is written on the
      // executor after softDelete completes.
      return groupService.softDelete(tenantId, groupId)
              .thenAcceptAsync(
                      ignored -> com.vmware.vidm.common.vertx.Response.create()
                              .status(Response.Status.NO_CONTENT)
                              .end(routingContext), executor
              ).exceptionally(
              com.vmware.vidm.common.vertx.Response.failure(routingContext)
                      .withMapping(GroupNotFoundException.class, Response.Status.NOT_FOUND)
                      .withMapping(AllUserGroupModificationForbiddenException.class, Response.Status.CONFLICT)::fail
      );
   }

   // Applies SCIM PATCH operations. The body arrives as a raw string of at most 100000 characters
   // and is decoded here rather than bound as a PatchRequest.
   @PATCH
   @Path("/{id}")
   @Consumes("application/scim+json")
   @Produces("application/scim+json")
   @Operation(summary = "Patch an existing group by ID",
              description =  "This endpoint is responsible for patching a group."
                             + " For more information, check the specification: https://tools.ietf.org/html/rfc7644#section-3.5.2."
   )
   @ApiResponses(value = {
           @ApiResponse(
                   responseCode = "200",
                   description = "The group was successfully updated.",
                   content = @Content(mediaType = "application/scim+json",
                                      schema = @Schema(implementation = GroupMedia.class))
           ),
           @ApiResponse(responseCode = "400", description = "The request contains invalid information."),
           @ApiResponse(responseCode = "404", description = "The group was not found."),
           @ApiResponse(
                   responseCode = "409",
                   description = "The specified version number does not match the resource's latest version number,"
                                 + " or a service provider refused to create a new, duplicate resource."
           )
   })
   @ProtectedApi(resource = "vrn:ug:groups/*", actions = "ug:manageGroup")
   @RequestBody(
           required = true,
           content = @Content(mediaType = "application/scim+json",
                              schema = @Schema(implementation = PatchRequestMedia.class))
   )
   @Trace(useCase = "groups")
   @ConcurrencyThrottled(useCase = "scim2-modify")
   @RateLimited(useCase = "scim2-modify")
   public CompletableFuture<Void> patchGroup(
           @Parameter(hidden = true) RoutingContext routingContext,
           @Parameter(hidden = true) @TenantId String tenantId,
           @Parameter(required=true, description = GROUP_ID_PARAM_DESC)
           @PathParam("id") UUID groupId,
           @Size(max = 100000, message = "invalid.request.body.max.size")
           String requestPayload) {
      // Counted under GROUP_UPDATE, the same counter as putGroup.
      customPrometheusMetrics.incrementScimOperation(tenantId, CustomPrometheusMetrics.ScimOperationType.GROUP_UPDATE);
      // Decoding runs on the executor, so any exception it throws becomes a failed future handled
      // by the mapping below. The group is then loaded, and an empty Optional becomes
      // GroupNotFoundException (404). Next come the attribute definitions and applyPatch. The
      // patched group is mapped and written without any trim step.
      return CompletableFuture.supplyAsync(
              () -> PatchRequestHelper.decode(groupScimPathAndFilterValidator, requestPayload),
              executor
      ).thenCompose(
              patchRequest -> groupService.get(tenantId, groupId, EXCLUDE_MEMBERS)
              .thenApplyAsync(
                      groupOptional -> groupOptional.orElseThrow(() -> GroupNotFoundException.withId(groupId)),
                      executor
              ).thenComposeAsync(
                      group -> attributeDefinitionAliasService.getGroupAttributeDefinitions(tenantId)
                              .thenCompose(
                                      attributeDefinitions -> applyPatch(
                                              group, patchRequest, attributeDefinitions, routingContext, tenantId)
                                              .thenAccept(patchedGroup -> com.vmware.vidm.common.vertx.Response.ok()
                                                      .entity(groupMapper.toScimResource(patchedGroup, attributeDefinitions, routingContext))
                                                      .type("application/scim+json")
                                                      .end(routingContext))),
                      executor
              )
      ).exceptionally(
              com.vmware.vidm.common.vertx.Response.failure(routingContext)
                      .withMapping(SyncClientNotAllowedToProvisionToDirectoryException.class, Response.Status.FORBIDDEN)
                      .withMapping(DirectoryEntityModificationNotAllowedException.class, Response.Status.FORBIDDEN)
                      .withMapping(GroupNotFoundException.class, Response.Status.NOT_FOUND)
                      .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                      .withMapping(GroupAlreadyExistsException.class, Response.Status.CONFLICT)
                      .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                      .converter(new ScimExceptionConverter(
                              InvalidPatchRequestException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              InvalidPathOrFilterException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              GroupValidationException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              GroupMembershipException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              ScimException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              JsonProcessingException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              DirectoryDomainResolutionException.class,
                              "invalidValue",
                              Response.Status.BAD_REQUEST)
                      )
                      .converter(new ScimExceptionConverter(
                              DirectoryIdImmutableException.class,
                              "mutability",
                              Response.Status.BAD_REQUEST))
                      .converter(new ScimExceptionConverter(
                              AllUserGroupModificationForbiddenException.class,
                              "uniqueness",
                              Response.Status.CONFLICT)
                      )::fail
      );
   }

   // Turns a decoded patch into a service call. It rejects null requests and remove operations on
   // the whole resource, applies the operations to a member-less SCIM copy of the group, converts
   // the result back, and chooses between replacing all memberships or adding and deleting
   // specific ones. Package-visible for tests.
   @VisibleForTesting
   CompletableFuture<Group> applyPatch(
           Group group,
           PatchRequest patchRequest,
           List<AttributeDefinition> attributeDefinitions,
           RoutingContext routingContext,
           String tenantId
   ) {
      // A null request yields a failed future instead of an exception, so callers composing on the
      // result still reach their failure handling.
      if (patchRequest == null) {
         return CompletableFutures.failed(InvalidPatchRequestException
                                                 .withInvalidPatchRequestForGroup(group.getId().toString()));
      }

      // A remove without a path, or on the root path, would address the whole group, so such a
      // request fails before anything is mapped or applied.
      if (checkForRemoveOperationWithEmptyPath(patchRequest)) {
         // Only the group id is logged, not the request contents.
         log.warn("Invalid patch operation. Remove operation with empty path is not allowed. Group id: {}", group.getId());
         return CompletableFutures.failed(InvalidPatchRequestException
                                                 .withInvalidPatchRequestForGroup(group.getId().toString()));
      }

      // The patch is applied to a copy without members, so only members named in the patch are collected
      final GroupResource groupResource = groupMapper
              .toScimResource(group, attributeDefinitions, routingContext)
              .setMembers(Collections.emptyList());
      // The generic form exposes the JSON object node that the patch operations edit in place.
      final GenericScimResource genericScimGroupResource = groupResource.asGenericScimResource();

      try {
         // The trimmed request replaces the parameter, so member-only detection, replace-all
         // detection and deletion lookup below all see the trimmed operations.
         patchRequest = groupFieldTrimmer.trimPath(patchRequest);
         // Mutates genericScimGroupResource's object node. A ScimException from an invalid
         // operation falls to the catch below.
         patchRequest.apply(genericScimGroupResource);

         // Reads the edited JSON back into a typed GroupResource; conversion failures raise
         // JsonProcessingException, also caught below.
         GroupResource patchedGroupResource = JsonUtils.nodeToValue(
                        genericScimGroupResource.getObjectNode(), GroupResource.class);
         // A null conversion result becomes a failed future carrying the group id rather than a
         // null dereference later.
         if (patchedGroupResource == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Invalid patch operation. Group id:"
                    + groupResource.getId()));
         }
         // Members now hold only values supplied by the patch, so only those are checked. A
         // GroupValidationException thrown here is not caught, but because this method runs inside
         // patchGroup's composition it still ends up in that failure mapping.
         validateMembersId(patchedGroupResource.getMembers());
         // The stored group's id replaces anything the patch wrote into id, and the tenant comes
         // from the request.
         Group groupToUpdate = groupMapper.toBusinessModelAfterPatch(patchedGroupResource, attributeDefinitions)
                 .withTenantId(tenantId)
                 .withId(group.getId());
         // A patch that leaves members null yields an empty list instead of null.
         List<GroupMember> membersFromPatch = groupMapper.toGroupMemberBusinessModels(
                 Optional.ofNullable(patchedGroupResource.getMembers()).orElse(Collections.emptyList()));

         // When the helper reports a replace-all membership patch, the service receives the full
         // member list to replace the stored memberships. Otherwise it receives members to add
         // plus a list to delete. The original group is passed in both cases.
         if (ScimGroupMembershipPatchHelper.shouldReplaceAllMembers(patchRequest)) {
            return groupService.patchGroupReplacingMembers(
                    filterGroupToUpdate(groupToUpdate, patchRequest), membersFromPatch, getClientId(routingContext), group);
         } else {
            // getMembershipsToDelete receives both the operations and the members gathered from
            // the patch.
            return groupService.patchGroupAndMembers(
                    filterGroupToUpdate(groupToUpdate, patchRequest), membersFromPatch,
                    ScimGroupMembershipPatchHelper.getMembershipsToDelete(patchRequest, membersFromPatch),
                    getClientId(routingContext),
                    group
            );
         }
      } catch (ScimException | JsonProcessingException e) {
         // Checked exceptions from apply or JSON conversion are returned as a failed future, and
         // patchGroup maps both to 400 invalidValue.
         return CompletableFutures.failed(e);
      }
   }

   // Gives the service no group when every operation targets members, so only memberships are
   // touched.
   private Optional<Group> filterGroupToUpdate(Group groupToUpdate, PatchRequest patchRequest) {
      // The decision rests only on the operations in the request; the mapped group is still built
      // but not passed on.
      if (ScimGroupMembershipPatchHelper.hasOnlyMemberPatchOps(patchRequest)) {
         return Optional.empty();
      }
      // Any non-member operation sends the whole patched group, with tenant and id already set.
      return Optional.of(groupToUpdate);
   }

   // True when at least one operation is a remove whose path is null or the root; an empty
   // operation list gives false.
   private boolean checkForRemoveOperationWithEmptyPath(PatchRequest patchRequest) {
      // anyMatch stops at the first qualifying operation; path null and path root are treated
      // alike.
      return patchRequest
              .getOperations()
              .stream()
              .anyMatch(patchOperation ->
                      PatchOpType.REMOVE.equals(patchOperation.getOpType())
                              && (patchOperation.getPath() == null
                              || patchOperation.getPath().isRoot()));
   }

   // Reads the optional OAuth client id passed to every service call. It requires an AuthToken
   // stored under "token" in the routing context.
   private Optional<String> getClientId(RoutingContext routingContext) {
      // A token without a client id gives Optional.empty().
      return Optional.ofNullable(((AuthToken) routingContext.get("token")).getClientId());
   }

   // Turns a comma-separated attribute list into a set; duplicates collapse, so "name,name" gives
   // {"name"}.
   private Set<String> convertStringAttributesToSet(String attributes) {
      // Split entries are not trimmed or lowercased, so spacing and case stay as sent.
      if (attributes != null) {
         return Arrays.stream(attributes.split(",")).collect(Collectors.toSet());
      }
      // Both absent parameters and requests with no attribute selection are represented by this
      // empty set.
      return Collections.emptySet();
   }

   // Rejects the first member whose non-null value is not a UUID; nothing is returned when all
   // pass.
   private void validateMembersId(final List<Member> members) {
      // Null or empty member lists pass without checks, so a group with no members is accepted.
      if (CollectionUtils.isNotEmpty(members)) {
         for (Member member : members) {
            // Members without a value are skipped here, and a value such as "abc" fails with the
            // offending value attached to the exception.
            if (member.getValue() != null && !isValidUuid(member.getValue())) {
               throw new GroupValidationException().withGroupUuidInvalidValue(member.getValue());
            }
         }
      }
   }

   // Returns whether UUID.fromString accepts the string; callers only pass non-null values.
   private boolean isValidUuid(final String uuid) {
      try {
         // The parsed UUID is discarded; only acceptance matters.
         UUID.fromString(uuid);
         return true;
      } catch (IllegalArgumentException e) {
         // UUID.fromString signals a bad format with IllegalArgumentException, which is turned
         // into false.
         return false;
      }
   }
}
