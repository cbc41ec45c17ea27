/*
 * Exposes read, delete and patch over HTTP for one broker identity provider of a tenant, addressed
 * by its UUID. Each handler chains asynchronous service calls and converts between the wire media
 * and the domain model through the mapper. It writes the HTTP response directly to the Vert.x
 * RoutingContext, so the returned CompletableFuture<Void> only signals completion. Failures from
 * any stage fall through to exceptionally, where listed exception types become specific HTTP
 * statuses. PATCH first merges missing boolean fields from the stored provider into the request
 * body, then maps, patches and maps back.
 */
package com.vmware.vidm.federation.resource.broker;

import com.vmware.vidm.accesscontrol.SkipReadOnlyMigration;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia;
import com.vmware.vidm.federation.broker.BrokerIdentityProvidersService;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.federation.exception.AuthMethodInUseException;
import com.vmware.vidm.federation.idp.IdentityProviderNameAlreadyExistException;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.federation.mapper.mapstruct.BrokerIdentityProviderMapper;
import com.vmware.vidm.federation.oidc.OidcIdpConfigurationException;
import com.vmware.vidm.federation.resource.AbstractBaseResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Every handler is reached under the idpId path template and needs the admin role. Each also has a
 * ProtectedApi check on the tenant identity-provider resource: read for GET, manage for DELETE and
 * PATCH.
 */
@Validated
@Component
@Path("/federation/broker/identity-providers/{idpId}")
@RolesAllowed("admin")
@Tags({
		@Tag(name = "administration", description = "Identity Broker API management endpoints"),
		@Tag(name = "identityProviders", description = "Endpoints for operations with identity providers")
})
public class BrokerIdentityProviderResource extends AbstractBaseResource implements BrokerSecuritySchemes {

	// Shared as the OpenAPI description of the idpId path parameter by all three handlers, so the
	// docs stay consistent.
	private static final String PATH_PARAM_IDP_ID_DESC = "The ID of the identity provider";

	// Converts in both directions: stored provider to response media, and request media to a patch
	// model.
	@Autowired
	private BrokerIdentityProviderMapper brokerIdentityProviderMapper;

	// Does the actual get, delete and patch of broker identity providers.
	@Autowired
	private BrokerIdentityProvidersService brokerIdentityProvidersService;

	// Used only by populateSamlBooleanFieldsForPatching to read the currently stored provider.
	@Autowired
	private IdentityProviderService identityProviderService;

	// Returns the provider as the vendor JSON media type with status 200.
	@GET
	@Produces("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
	@Operation(
			summary = "Get an identity provider by ID",
			description = "This endpoint is responsible for fetching an identity provider by ID.",
			security = @SecurityRequirement(name = "admin")
	)
	@ProtectedApi(
			resource = "vrn:tnts:idps:*",
			actions = "tnts:read"
	)
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "Successfully fetched the identity provider.",
					content = @Content(
							mediaType = "application/vnd.vmware.vidm.federation.broker.identityprovider+json",
							schema = @Schema(implementation = BrokerIdentityProviderMedia.class)
					)
			),
			@ApiResponse(
					responseCode = "404",
					description = "The identity provider is not found."
			)
	})
	public CompletableFuture<Void> getIdentityProviderById(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Parameter(required = true, description = PATH_PARAM_IDP_ID_DESC) @PathParam("idpId") UUID idpId) {
		// If the lookup or the mapper throws, thenAccept is skipped and the exception reaches
		// exceptionally. There IdentityProviderNotFoundException becomes 404 and any other type is
		// left to the failure handler's default handling.
		return brokerIdentityProvidersService
				.getIdentityProvider(tenantId, idpId)
				.thenApply(brokerIdentityProvider ->
						brokerIdentityProviderMapper.toBrokerIdentityProviderMedia(routingContext, brokerIdentityProvider))
				.thenAccept(identityProviderMedia -> com.vmware.vidm.common.vertx.Response.ok()
						.entity(identityProviderMedia)
						.type("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
						.end(routingContext))
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						.withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)
						::fail);
	}

	// Answers 204 with no body when the delete succeeds.
	@DELETE
	@Operation(
			summary = "Delete an identity provider by ID",
			description = "This endpoint is responsible for deleting an identity provider by ID.",
			security = @SecurityRequirement(name = "admin")
	)
	@ProtectedApi(
			resource = "vrn:tnts:idps:*",
			actions = "tnts:manage"
	)
	@ApiResponses({
			@ApiResponse(
					responseCode = "204",
					description = "Successfully deleted the identity provider."
			),
			@ApiResponse(
					responseCode = "404",
					description = "The identity provider was not found."
			),
			@ApiResponse(
					responseCode = "409",
					description = "The identity provider is referenced in Identity Broker policies with modified or "
							+ "non-default rule sets."
			)
	})
	public CompletableFuture<Void> deleteIdentityProviderById(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Parameter(required = true, description = PATH_PARAM_IDP_ID_DESC) @PathParam("idpId") UUID idpId) {
		// AuthMethodInUseException maps to 409, which the API docs tie to broker policies whose
		// rule sets reference this provider. IdentityProviderNotFoundException maps to 404.
		return brokerIdentityProvidersService
				.deleteIdentityProvider(tenantId, idpId)
				.thenAccept(unused -> com.vmware.vidm.common.vertx.Response.create()
						.status(Response.Status.NO_CONTENT)
						.end(routingContext)
				)
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						.withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)
						.withMapping(AuthMethodInUseException.class, Response.Status.CONFLICT)
						::fail);
	}

	// Replaces whole array and object values and clears a field when it is sent empty, as the
	// operation description states. The body is checked by bean validation before the method runs.
	@PATCH
	@SkipReadOnlyMigration
	@Produces("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
	@Consumes("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
	@Operation(
			summary = "Update an identity provider by ID",
			description = "This endpoint is responsible updating an identity provider by ID. "
					+ "Note that in order to delete an existing field when patching, it needs to be set to an empty "
					+ "value (i.e., \"\" for a string, [] for an array, and {} for an object). "
					+ "Also note that when you patch array and object fields (excluding profile fields), "
					+ "the entire new value will replace the existing field value "
					+ "so you can't update individual values in array or object fields.",
			security = @SecurityRequirement(name = "admin")
	)
	@ProtectedApi(
			resource = "vrn:tnts:idps:*",
			actions = "tnts:manage"
	)
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "Successfully updated the identity provider.",
					content = @Content(
							mediaType = "application/vnd.vmware.vidm.federation.broker.identityprovider+json",
							schema = @Schema(implementation = BrokerIdentityProviderMedia.class)
					)
			),
			@ApiResponse(
					responseCode = "400",
					description = "The request contains invalid information."
			),
			@ApiResponse(
					responseCode = "404",
					description = "The identity provider was not found."
			),
			@ApiResponse(
					responseCode = "409",
					description = "An identity provider with the same new name already exists."
			)
	})
	public CompletableFuture<Void> patchIdentityProviderById(
			@Parameter(hidden = true) RoutingContext routingContext,
			@Parameter(hidden = true) @TenantId String tenantId,
			@Parameter(required = true, description = PATH_PARAM_IDP_ID_DESC) @PathParam("idpId") UUID idpId,
			@Valid BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
		// Population must run before mapping so the mapper receives jitEnabled and the SAML flags
		// already filled from the stored provider. The tenant and id from the path are applied
		// after mapping, so the path values are what the service receives. thenComposeAsync runs
		// the patch call on the given executor rather than on the thread that finished the
		// previous stage. A failure while reading the stored provider during population also ends
		// in exceptionally with the same status mapping.
		return populateSamlBooleanFieldsForPatching(tenantId, idpId, brokerIdentityProviderMedia)
				.thenApply(populatedBrokerIdentityProviderMedia ->
						brokerIdentityProviderMapper
								.fromBrokerIdentityProviderMediaForPatching(populatedBrokerIdentityProviderMedia))
				.thenComposeAsync(identityProvider ->
						brokerIdentityProvidersService
								.patchIdentityProvider(identityProvider.withTenantId(tenantId).withIdpId(idpId)),
						executor)
				.thenApply(brokerIdentityProvider ->
						brokerIdentityProviderMapper.toBrokerIdentityProviderMedia(routingContext, brokerIdentityProvider))
				.thenAccept(identityProviderMedia -> com.vmware.vidm.common.vertx.Response.ok()
						.entity(identityProviderMedia)
						.type("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
						.end(routingContext))
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						.withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)
						.withMapping(InvalidIdentityProviderException.class, Response.Status.BAD_REQUEST)
						.withMapping(OidcIdpConfigurationException.class, Response.Status.BAD_REQUEST)
						.withMapping(IdentityProviderNameAlreadyExistException.class, Response.Status.CONFLICT)
						::fail);
	}

	/**
	 * If the patching object includes samlProfile but lacks the sendSubjectInRequest or sendSubjectWithMapping
	 * flag, the missing flags are taken from the current identity provider.
	 * Other fields are also initialized for patching. For example: jitEnabled.
	 */
	private CompletableFuture<BrokerIdentityProviderMedia> populateSamlBooleanFieldsForPatching(
			String tenantId,
			UUID idpId,
			BrokerIdentityProviderMedia patchingIdentityProvider) {
		// The stored provider's SAML flags are needed only when the body carries a samlProfile and
		// leaves at least one of the two flags null. For example, a profile with
		// sendSubjectInRequest=true and sendSubjectWithMapping unset takes this branch, while a
		// body with no samlProfile or with both flags set skips it.
		if (null != patchingIdentityProvider.getSamlProfile() && (
				null == patchingIdentityProvider.getSamlProfile().isSendSubjectInRequest()
						|| null == patchingIdentityProvider.getSamlProfile().isSendSubjectWithMapping())) {
			return identityProviderService.getIdentityProvider(tenantId, idpId, true)
					.thenApply(currentIdp -> {
						// The stored provider has no SAML profile to copy from, so only jitEnabled
						// is filled and the missing flags stay null.
						if (null == currentIdp.getIdpSamlProfile()) {
							if (null == patchingIdentityProvider.getJitEnabled()) {
								patchingIdentityProvider.setJitEnabled(currentIdp.getJitEnabled());
							}
							return patchingIdentityProvider;
						}
						// Only a null flag is overwritten, so an explicit value in the body,
						// including false, always wins over the stored one. Example: the body has
						// true/null and the stored provider has false/true, which yields
						// true/true.
						if (null == patchingIdentityProvider.getSamlProfile().isSendSubjectInRequest()) {
							patchingIdentityProvider.getSamlProfile().withSendSubjectInRequest(
									currentIdp.getIdpSamlProfile().getSendSubjectInRequest());
						}
						// Applies the same rule as the previous flag: it copies the stored value
						// only when the body left this flag unset.
						if (null == patchingIdentityProvider.getSamlProfile().isSendSubjectWithMapping()) {
							patchingIdentityProvider.getSamlProfile().withSendSubjectWithMapping(
									currentIdp.getIdpSamlProfile().getSendSubjectWithMapping());
						}
						// jitEnabled is filled from storage whenever the body omits it, in both
						// branches, so a PATCH without jitEnabled keeps the stored setting.
						if (null == patchingIdentityProvider.getJitEnabled()) {
							patchingIdentityProvider.setJitEnabled(currentIdp.getJitEnabled());
						}
						return patchingIdentityProvider;
					});
		}

		// With no samlProfile in the body, or with both flags given, the stored provider is still
		// read, but only to fill a missing jitEnabled. This means every PATCH performs one read
		// before the update. Example: the body omits jitEnabled and the stored value is true, so
		// the patched media carries true.
		return identityProviderService.getIdentityProvider(tenantId, idpId, true)
				.thenApply(currentIdp -> {
					if (null == patchingIdentityProvider.getJitEnabled()) {
						patchingIdentityProvider.setJitEnabled(currentIdp.getJitEnabled());
					}
					// The same media instance passed in is returned after being changed in place;
					// no copy is made here.
					return patchingIdentityProvider;
				});
	}
}
