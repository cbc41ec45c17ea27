/*
 * Serves the tenant's directory records over REST: fetch one, list all, create, update and delete.
 * Each handler returns a CompletableFuture that ends by writing the HTTP response to the Vert.x
 * RoutingContext. Handlers call the inherited service for storage and the inherited mapper to
 * convert between request or response media and the Directory business model. Failures go through
 * a failure builder whose withMapping calls choose the HTTP status for each exception type. The
 * list handler can also write its mapped result to an external cache keyed by tenant, with a
 * lifetime of directoryTtlInSeconds.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.eecache.KeyBuilder;
import com.vmware.vidm.usergroup.DirectoryListMedia;
import com.vmware.vidm.usergroup.DirectoryMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.DirectoryMapper;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryDeletionValidationException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryIdMismatchException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsMissingException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsNotAllowedInDynamicDomainDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.RestrictedAttributeException;
import com.vmware.vidm.usergroup.model.exceptions.directory.RestrictedDirectoryEditNotAllowedException;
import com.vmware.vidm.usergroup.service.DirectoryService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/usergroup/directories")
@RolesAllowed({"admin"})
@Tag(name = "directories", description = "Endpoints for managing directory configurations")
@Validated
public class DirectoryResource extends BaseDirectoryResource {

	private static final Logger log = LoggerFactory.getLogger(DirectoryResource.class);

	// Lifetime in seconds of the cached directory list written by updateDirectoriesInCache; it
	// falls back to 1800, which is 30 minutes, when the property is not set.
	@Value("${usergroup.eecache.directory.ttl.in.seconds:1800}")
	private int directoryTtlInSeconds;

	// Hands both dependencies to the base class constructor; the handlers below use the inherited
	// service and mapper fields rather than fields of their own.
	@Autowired
	public DirectoryResource(DirectoryService service, DirectoryMapper mapper) {
		super(service, mapper);
	}

	@GET
	@Path("/{id}")
	@Produces("application/vnd.vmware.vidm.usergroup.directory+json")
	@Operation(summary = "Get a directory by id.")
	@ProtectedApi(resource = "vrn:dm:*", actions = {"dm:read"})
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Directory info.",
					content = @Content(
							mediaType = "application/vnd.vmware.vidm.usergroup.directory+json",
							schema = @Schema(implementation = DirectoryMedia.class))),
			@ApiResponse(responseCode = "404", description = "Directory not found in the system.")
	})
	public CompletableFuture<Void> getDirectory(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Parameter(required = true, description = "Id of the directory.")
			@PathParam("id") UUID directoryId,
			@Parameter(description = "If true and the All Users group is enabled the endpoint will not return the system domain")
			@DefaultValue("false") @QueryParam("excludeInternalDomain") boolean excludeInternalDomain
	) {
		// service.get yields an Optional, and an empty one becomes DirectoryNotFoundException,
		// which the failure mapping turns into 404. A found directory is passed through
		// filterDomain with the request flag and the fixed domain name before mapping, so the
		// excludeInternalDomain query parameter decides which form is returned. Exceptions other
		// than DirectoryNotFoundException get no explicit mapping here.
		return service.get(tenantId, directoryId)
				.thenApply(optionalDirectory -> optionalDirectory
						.orElseThrow(() -> DirectoryNotFoundException.withId(directoryId.toString())))
				.thenAccept(directory -> com.vmware.vidm.common.vertx.Response.create()
						.type("application/vnd.vmware.vidm.usergroup.directory+json")
						.entity(mapper.toDirectoryMedia(directory.filterDomain(excludeInternalDomain, "vcfsso.local"),
								routingContext))
						.end(routingContext)
				)
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						.withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
						::fail
				);
	}

	@GET
	@Produces("application/vnd.vmware.vidm.usergroup.directory.list+json")
	@Operation(
			summary = "Get all directories.",
			extensions = {@Extension(name = "x-vidm-eecache", properties =
            @ExtensionProperty(name = "key-pattern", value = "DIRECTORY--UGS--{x-tenant-id}"))}
	)
	@ProtectedApi(resource = "vrn:dm:*", actions = {"dm:read"})
	@ApiResponse(responseCode = "200", description = "Returns list of directories.",
			content = @Content(schema = @Schema(implementation = DirectoryListMedia.class)))
	public CompletableFuture<Void> getDirectories(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Parameter(description = "If true, the endpoint returns the directories that are marked for deletion")
			@DefaultValue("false") @QueryParam("includeDirectoryDeletions") boolean includeDirectoryMarkedDeletion,
			@Parameter(description = "If true and the All Users group is enabled the endpoint will not return the system domain")
			@DefaultValue("false") @QueryParam("excludeInternalDomain") boolean excludeInternalDomain,
			@Parameter(hidden = true) @HeaderParam("x-vidm-eecache-enabled") final boolean isEecacheEnabled
	) {
		// The includeDirectoryDeletions flag is passed straight to getAll, so the service decides
		// whether directories marked for deletion are part of the list.
		return service.getAll(tenantId, includeDirectoryMarkedDeletion)
				.thenCompose(directories -> {
					// The cache is written only when marked-for-deletion directories were left out
					// and the x-vidm-eecache-enabled header is true. The key holds only the tenant
					// id, so it cannot tell a list with deletions from one without them. For
					// example, a request with includeDirectoryDeletions=true never writes the
					// cache, even when the header is true.
					if (!includeDirectoryMarkedDeletion && isEecacheEnabled) {
						// The key pattern is the same string declared as the key-pattern of the
						// x-vidm-eecache extension on this operation, with the tenant id bound to
						// the x-tenant-id variable.
						final String directoriesKey = new KeyBuilder("DIRECTORY--UGS--{x-tenant-id}")
								.withVariable("x-tenant-id", tenantId)
								.build();

						// This filtering and mapping is identical to the else branch, so the
						// response body is the same list whether or not it is also cached.
						List<Directory> directoriesToBeFiltered = directories.stream()
								.map(directory -> directory
										.filterDomain(excludeInternalDomain,
												"vcfsso.local"))
								.toList();

						DirectoryListMedia directoriesToCache =
								mapper.toListMedia(directoriesToBeFiltered, routingContext);
						// The returned future completes with the same DirectoryListMedia once the
						// cache call finishes, so the response is written only after the cache
						// write completes.
						return updateDirectoriesInCache(directoriesKey, directoriesToCache);
					} else {
						List<Directory> directoriesToBeFiltered = directories.stream()
								.map(directory -> directory
										.filterDomain(excludeInternalDomain,
												"vcfsso.local"))
								.toList();
						// An already completed future lets both branches return the same type to
						// thenCompose. Failures in this handler have no explicit status mappings.
						return CompletableFuture.completedFuture(mapper.toListMedia(directoriesToBeFiltered, routingContext));
					}
				})
				.thenAccept(directoryListMedia -> com.vmware.vidm.common.vertx.Response.ok()
						.type("application/vnd.vmware.vidm.usergroup.directory.list+json")
						.entity(directoryListMedia)
						.end(routingContext)
				)
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						::fail
				);
	}

	@POST
	@Consumes("application/vnd.vmware.vidm.usergroup.directory+json")
	@Produces("application/vnd.vmware.vidm.usergroup.directory+json")
	@Operation(summary = "Create a directory.")
	@ProtectedApi(resource = "vrn:dm:directory/enterprise/*",
			actions = {"dm:manageEnterpriseDirectory"})
	@RequestBody(required = true, content = @Content(
			mediaType = "application/vnd.vmware.vidm.usergroup.directory+json", schema = @Schema(implementation = DirectoryMedia.class)))
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Directory info.",
					content = @Content(
							mediaType = "application/vnd.vmware.vidm.usergroup.directory+json",
							schema = @Schema(implementation = DirectoryMedia.class))),
			@ApiResponse(responseCode = "400", description = "Invalid request."),
			@ApiResponse(responseCode = "409", description = "Directory name already exists")
	})
	public CompletableFuture<Void> createDirectory(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Valid DirectoryMedia directoryMedia
	) {
		// The conversion from media runs inside supplyAsync on the executor, so an exception from
		// the mapper fails the future instead of escaping the method, and reaches
		// mapDirectoryCreationFailures like failures from service::save.
		return CompletableFuture.supplyAsync(() -> mapper.fromCreateDirectoryMedia(directoryMedia, tenantId), executor)
				.thenComposeAsync(service::save, executor)
				.thenAccept(directory -> com.vmware.vidm.common.vertx.Response.create()
						.type("application/vnd.vmware.vidm.usergroup.directory+json")
						.entity(mapper.toDirectoryMedia(directory, routingContext))
						.end(routingContext)
				)
				.exceptionally(mapDirectoryCreationFailures(routingContext));
	}

	@PUT
	@Path("/{id}")
	@Consumes("application/vnd.vmware.vidm.usergroup.directory+json")
	@Produces("application/vnd.vmware.vidm.usergroup.directory+json")
	@Operation(summary = "Update a directory by id.")
	@ProtectedApi(resource = "vrn:dm:directory/enterprise/{{id}}",
			actions = {"dm:manageEnterpriseDirectory"},
			providerId = "directoryUuidProvider")
	@RequestBody(required = true, content = @Content(
			mediaType = "application/vnd.vmware.vidm.usergroup.directory+json", schema = @Schema(implementation = DirectoryMedia.class)))
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Directory info.",
					content = @Content(
							mediaType = "application/vnd.vmware.vidm.usergroup.directory+json",
							schema = @Schema(implementation = DirectoryMedia.class))),
			@ApiResponse(responseCode = "400", description = "Invalid request."),
			@ApiResponse(responseCode = "404", description = "Directory not found."),
			@ApiResponse(responseCode = "409",
					description = "Directory was concurrently modified by another user or has already existing name"
			)
	})
	public CompletableFuture<Void> updateDirectory(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Parameter(required = true, description = "Directory uuid.")
			@PathParam("id") UUID directoryId,
			@Valid DirectoryMedia directoryMedia
	) {
		// The id check runs first on the executor; a mismatch fails the chain before any
		// conversion or service::update call. OptimisticLockingException maps to 409, covering
		// concurrent modification by another user, and DirectoryAlreadyExistsException also maps
		// to 409. The other mapped domain and validation exceptions become 400, and
		// DirectoryNotFoundException becomes 404.
		return CompletableFuture.runAsync(() -> {
					// Objects.equals also treats a body without an id as a mismatch, because the
					// path id is never null. For example, a path id A with a body id B, or with no
					// body id, yields 400 and nothing is saved.
					if (!Objects.equals(directoryId, directoryMedia.getId())) {
						log.warn("Can not update directory when directoryId: {} mismatch with directoryMedia: {}",
								directoryId, directoryMedia.getId());
						// The exception thrown inside runAsync fails the future, which skips the
						// later stages and lands in exceptionally, where it is mapped to
						// BAD_REQUEST.
						throw DirectoryIdMismatchException.withId(directoryId.toString());
					}
				}, executor)
				.thenApplyAsync(unused -> mapper.fromUpdateDirectoryMedia(directoryMedia, tenantId), executor)
				.thenComposeAsync(service::update, executor)
				.thenAccept(directory -> com.vmware.vidm.common.vertx.Response.ok()
						.type("application/vnd.vmware.vidm.usergroup.directory+json")
						.entity(mapper.toDirectoryMedia(directory, routingContext))
						.end(routingContext)
				)
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						.withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
						.withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
						.withMapping(DirectoryAlreadyExistsException.class, Response.Status.CONFLICT)
						.withMapping(DomainAlreadyExistsException.class, Response.Status.BAD_REQUEST)
						.withMapping(DirectoryIdMismatchException.class, Response.Status.BAD_REQUEST)
						.withMapping(DomainsNotAllowedInDynamicDomainDirectoryException.class, Response.Status.BAD_REQUEST)
						.withMapping(DomainsMissingException.class, Response.Status.BAD_REQUEST)
						.withMapping(RestrictedAttributeException.class, Response.Status.BAD_REQUEST)
						.withMapping(RestrictedDirectoryEditNotAllowedException.class, Response.Status.BAD_REQUEST)
						.withMapping(DomainNameNotAllowedException.class, Response.Status.BAD_REQUEST)
						.withMapping(DirectoryNameNotAllowedException.class, Response.Status.BAD_REQUEST)
						::fail
				);
	}

	@DELETE
	@Path("/{id}")
	@Operation(summary = "Delete a directory by id.")
	@ProtectedApi(resource = "vrn:dm:directory/enterprise/*",
			actions = {"dm:manageEnterpriseDirectory"})
	@ApiResponses({
			@ApiResponse(responseCode = "202", description = "Directory deleted successfully."),
			@ApiResponse(responseCode = "404", description = "Directory not found."),
			@ApiResponse(responseCode = "409", description = "Directory is being referenced and cannot be deleted")
	})
	public CompletableFuture<Void> deleteDirectory(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Parameter(required = true, description = "Directory id.")
			@PathParam("id") UUID directoryId
	) {
		// On success the handler replies 202 with no body, and that reply is written on the
		// executor through thenAcceptAsync. DirectoryDeletionValidationException maps to 409,
		// matching the documented case where the directory is still referenced and cannot be
		// deleted.
		return service.delete(tenantId, directoryId)
				.thenAcceptAsync(unused -> com.vmware.vidm.common.vertx.Response.create()
						.status(Response.Status.ACCEPTED)
						.end(routingContext), executor)
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						.withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
						.withMapping(DirectoryDeletionValidationException.class, Response.Status.CONFLICT)
						::fail
				);
	}

	// Writes value under key with the configured lifetime and gives back a future of the same
	// value, so a caller can chain the response on it. The cache call's own result is only logged
	// at debug and does not change what is returned.
	private <T> CompletableFuture<T> updateDirectoriesInCache(final String key, final T value) {
		return eeCacheClient.setQuietly(key, directoryTtlInSeconds, value)
				.thenApply(isEECacheUpdated -> {
					log.debug("EECache directory update response for key {} : {}", key, isEECacheUpdated);
					return value;
				});
	}
}
