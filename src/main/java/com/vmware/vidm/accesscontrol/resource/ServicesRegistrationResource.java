/*
 * Serves two endpoints over service metadata: one registers or updates a service's metadata, and
 * one lists stored metadata, optionally filtered to a single service name. Registration converts
 * the request media to the model with the mapper, hands it to the metadata service, then maps the
 * stored result back to media for the response. Listing chooses between fetching everything and a
 * single-name lookup, turns either result into a list, and wraps it in list media. Neither method
 * returns the payload: each writes the response straight into the Vert.x routing context, and its
 * returned future only signals that the response or failure was sent.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.MetadataService;
import com.vmware.vidm.accesscontrol.ServiceMetadataListMedia;
import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.ServiceMetadataMapper;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/acs/services")
@Component
@Nonnull
@Tag(name = "services", description = "Resource that manages registration of a service with access control service")
public class ServicesRegistrationResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(ServicesRegistrationResource.class);

    public static final String QUERY_PARAM_SERVICE_NAME = "service_name";
    public static final String QUERY_PARAM_INCLUDE_BUILTIN_RULESETS = "include_builtin_rulesets";

    /**
     * Converts in both directions between wire media and the ServiceMetadata model, for single
     * items and for lists.
     */
    @Autowired
    private ServiceMetadataMapper serviceMetadataMapper;

    /**
     * Performs the actual storage and lookup; every call here returns a CompletableFuture that the
     * handlers chain on.
     */
    @Autowired
    private MetadataService metadataService;

    /**
     * Reached only with a service token, and marked SkipReadOnly. The same vendor media type is
     * used for the request body and the response body.
     */
    @POST
    @ServiceToken
    @SkipReadOnly
    @Consumes("application/vnd.vmware.vidm.accesscontrol.service.metadata+json")
    @Produces("application/vnd.vmware.vidm.accesscontrol.service.metadata+json")
    @Operation(summary = "Register or updateServiceMetadata a service with its metadata")
    @RequestBody(content = { @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.service.metadata+json",
            schema = @Schema(implementation = ServiceMetadataMedia.class))})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "The service metadata has been successfully registered or updated",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.service.metadata+json",
                            schema = @Schema(implementation = ServiceMetadataMedia.class))),
            @ApiResponse(responseCode = "400",
                    description = "Invalid service metadata in the request"),
            @ApiResponse(responseCode = "401",
                    description = "The caller is not a SERVICE client with admin permissions"),
            @ApiResponse(responseCode = "409",
                    description = "The service metadata with the specified prefix already exists or one of the built " +
                        "in ruleSets' name is already registered by another service."
                    )
    })
    public CompletableFuture<Void> registerService(
        @Parameter(hidden = true) final RoutingContext routingContext,
        @Parameter(description = "The service metadata to register", required = true)
        ServiceMetadataMedia serviceMetadataMedia) {
        log.debug("Registering a new service metdata {}.", serviceMetadataMedia);
        // Mapping runs inside supplyAsync rather than before it, so a mapper exception completes
        // the chain exceptionally and reaches the mapped failure handler instead of escaping the
        // method. Every stage runs on the executor from the base resource. thenComposeAsync
        // flattens the future returned by addOrUpdateMetadata. Failures map as follows: duplicate
        // metadata, duplicate rule set or an optimistic locking conflict give 409, invalid
        // metadata or rule set gives 400, and not found gives 404. Any other exception goes to the
        // failure response without a specific status mapping.
        return CompletableFuture
            .supplyAsync(() -> serviceMetadataMapper.fromServiceMetadataMedia(serviceMetadataMedia), executor)
            .thenComposeAsync(metadata -> metadataService.addOrUpdateMetadata(metadata), executor)
            .thenAcceptAsync(metadata -> {
                // The response is built from the metadata the service returned, not from the
                // request, so it carries the id and any values the service assigned.
                ServiceMetadataMedia media = serviceMetadataMapper.toServiceMetadataMedia(metadata);
                // The self URI is built from the returned id; for example, an id of 42 yields
                // "/acs/services/42".
                com.vmware.vidm.common.vertx.Response
                    .ok()
                    .type("application/vnd.vmware.vidm.accesscontrol.service.metadata+json")
                    .entity(media.withSelfUri("/acs/services/" + media.getId()))
                    .end(routingContext);
            }, executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response
                .failure(routingContext)
                .withMapping(ServiceMetadataAlreadyExistsException.class, Response.Status.CONFLICT)
                .withMapping(ServiceMetadataInvalidException.class, Response.Status.BAD_REQUEST)
                .withMapping(RuleSetInvalidException.class, Response.Status.BAD_REQUEST)
                .withMapping(RuleSetAlreadyExistsException.class, Response.Status.CONFLICT)
                .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                .withMapping(ServiceMetadataNotFoundException.class, Response.Status.NOT_FOUND)::fail
            );
    }

    /**
     * Guarded by ProtectedApi with the acs:readRuleSets action on vrn:acs:*. Because
     * include_builtin_rulesets binds to a primitive boolean, omitting it gives false.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.accesscontrol.service.metadata.list+json")
    @Operation(summary = "search service metadata by service name")
    @ProtectedApi(resource = "vrn:acs:*", actions = "acs:readRuleSets")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Returns a list of Service Metadata that match the requested Service name. "
                            + "If no Service Name is provided in the request returns all the Services Metadata",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.accesscontrol.service.metadata.list+json",
                            schema = @Schema(implementation = ServiceMetadataListMedia.class))),
            @ApiResponse(responseCode = "403",
                    description = "The caller does not have the needed permissions to access the API."),
    })
    public CompletableFuture<Void> getAllServiceMetadata(
            @Parameter(hidden = true) final RoutingContext routingContext,

            @Parameter(description = "The name of the service metadata to retrieve",
                    example = "usergroup")
            @QueryParam(ServicesRegistrationResource.QUERY_PARAM_SERVICE_NAME) final String serviceName,

            @Parameter(description = "Include Built-In RuleSets in the response",
                    schema = @Schema(type = "boolean", defaultValue = "false",
                            allowableValues = { "true", "false" }),
                    example = "true")
            @QueryParam(ServicesRegistrationResource.QUERY_PARAM_INCLUDE_BUILTIN_RULESETS)
            final boolean includeBuiltInRuleSets) {
        log.debug("Getting all the service metdata or filtering for service with name {}. "
                        + "Including the built in rules: {}.", serviceName, includeBuiltInRuleSets);

        // Both branches assign this future, so the code after the if works on a list in every
        // case.
        CompletableFuture<List<ServiceMetadata>> serviceMetadatasFuture;
        // isBlank treats null, "" and whitespace-only values such as "  " alike, so any of them
        // returns all metadata rather than looking up a name.
        if (StringUtils.isBlank(serviceName)) {
            serviceMetadatasFuture = metadataService.getAllServiceMetadata(includeBuiltInRuleSets);
        } else {
            // The single-name lookup yields an Optional, which is turned into a list of zero or
            // one element. An unknown name therefore produces 200 with an empty item list, not
            // 404.
            serviceMetadatasFuture = metadataService.getServiceMetadata(serviceName, includeBuiltInRuleSets)
                    .thenApply(metadataOpt -> (List) metadataOpt.map(Collections::singletonList)
                            .orElse(Collections.emptyList()));
        }
        // Mapping and writing the response run on the executor, whichever branch produced the
        // list. No exception mappings are registered here, so every failure goes through the
        // default failure response.
        return serviceMetadatasFuture.thenAcceptAsync(metadataList -> {
                    final List<ServiceMetadataMedia> mediaList =
                            serviceMetadataMapper.toServiceMetadataMediaList(metadataList);
                    // The self URI is always the bare collection path, even when a service_name
                    // filter was applied.
                    com.vmware.vidm.common.vertx.Response
                            .ok()
                            .type("application/vnd.vmware.vidm.accesscontrol.service.metadata.list+json")
                            .entity(new ServiceMetadataListMedia()
                                    .withItems(mediaList)
                                    .withSelfUri("/acs/services"))
                            .end(routingContext);
            }, executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)::fail);
    }
}
