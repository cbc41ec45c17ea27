/*
 * Serves one tenant's identity provider at /federation/identityproviders/{idpId}, with handlers to
 * read, update and delete it. Several handlers share one path and HTTP verb, and JAX-RS picks one
 * by the media type in Accept or Content-Type: a generic type, a SAML type or an OIDC type. Each
 * handler calls IdentityProviderService asynchronously and converts between media objects and
 * domain objects with the matching mapper. It writes the HTTP response onto the Vert.x
 * RoutingContext using the executor inherited from AbstractBaseResource. An exceptionally stage
 * turns known exception types into HTTP statuses, so the returned future completes once a response
 * or failure has been sent.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.IdentityProviderMedia;
import com.vmware.vidm.federation.OidcIdentityProviderMedia;
import com.vmware.vidm.federation.SamlIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderDeleteNotAllowedException;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderReadOnlyFieldChangeException;
import com.vmware.vidm.federation.exception.AuthMethodInUseException;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.federation.mapper.mapstruct.IdentityProviderMapper;
import com.vmware.vidm.federation.mapper.mapstruct.OidcIdentityProviderMapper;
import com.vmware.vidm.federation.mapper.mapstruct.SamlIdentityProviderMapper;
import com.vmware.vidm.federation.oidc.OidcIdpConfigurationException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every handler needs the admin role, and each one also carries its own ProtectedApi check:
 * tnts:read for the GET handlers and tnts:manage for PUT and DELETE.
 */
@Component
@Path("/federation/identityproviders/{idpId}")
@RolesAllowed("admin")
@Tag(name = "identityProvidersV1", description = "The resource for managing IdentityProvider(s)")
public class IdentityProviderResource extends AbstractBaseResource {

   /**
    * Used only by the OIDC update handler to log the id of the provider being updated.
    */
   private static final Logger log = LoggerFactory.getLogger(IdentityProviderResource.class);

   /**
    * Does the tenant-scoped lookup, update and delete for every handler here; all its methods
    * return futures that the handlers chain onto.
    */
   @Autowired
   private IdentityProviderService identityProviderService;

   /**
    * Converts a provider from the service into the generic media type, used only by the generic
    * GET.
    */
   @Autowired
   private IdentityProviderMapper identityProviderMapper;

   /**
    * Converts SAML media in both directions: from the request body before the update, and back
    * into media for the response.
    */
   @Autowired
   private SamlIdentityProviderMapper samlIdentityProviderMapper;

   /**
    * Converts OIDC media in both directions, for the OIDC GET and the OIDC PUT.
    */
   @Autowired
   private OidcIdentityProviderMapper oidcIdentityProviderMapper;

   /*
    * Get identity provider.
    */
   @GET
   @Produces("application/vnd.vmware.vidm.federation.identityprovider+json")
   @Operation(summary = "Fetch identity provider corresponding to the idpUuid in the path")
   @ProtectedApi(resource = "vrn:tnts:idps:*",
         actions = "tnts:read")
   @ApiResponses({
      // This documents all three content types under the one visible operation, but this handler
      // only writes the generic type; the SAML and OIDC bodies come from the hidden handlers
      // below.
      @ApiResponse(responseCode = "200", description = "returns IdentityProvider",
         content = {
            @Content(mediaType = "application/vnd.vmware.vidm.federation.identityprovider+json",
                  schema = @Schema(implementation = IdentityProviderMedia.class)),
            @Content(mediaType = "application/vnd.vmware.vidm.federation.samlidentityprovider+json",
                  schema = @Schema(implementation = SamlIdentityProviderMedia.class)),
            @Content(mediaType = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json",
                  schema = @Schema(implementation = OidcIdentityProviderMedia.class))
         }),
      @ApiResponse(responseCode = "404", description = "identity provider not found in the system")
   })
   public CompletableFuture<Void> getIdentityProvider(
         @Parameter(hidden = true) RoutingContext routingContext,
         @Parameter(hidden = true) @TenantId String tenantId,
         @Parameter(required = true, description = "UUID of the IdentityProvider")
         @PathParam("idpId") UUID idpUuid) {
      // The response is built on the executor, not on the thread that completed the service
      // future. Only IdentityProviderNotFoundException is given a status (404), so any other
      // failure goes to fail without an explicit mapping. For example, an unknown idpId gives a
      // 404 with no entity.
      return identityProviderService.getIdentityProvider(tenantId, idpUuid, Boolean.TRUE)
            .thenAcceptAsync(identityprovider ->
                  com.vmware.vidm.common.vertx.Response.ok()
                        .entity(identityProviderMapper.toIdentityProviderMedia(identityprovider))
                        .type("application/vnd.vmware.vidm.federation.identityprovider+json")
                        .end(routingContext), executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                  .withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)::fail);
   }

   /**
    * This hidden variant is chosen when the client asks for the SAML media type on the same path.
    * Unlike the generic and OIDC reads, it passes no Boolean flag to the service.
    */
   @GET
   @Produces("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
   @Operation(hidden = true)
   @ProtectedApi(resource = "vrn:tnts:idps:*", actions = "tnts:read")
   public CompletableFuture<Void> getSamlIdentityProvider(
         @Parameter(hidden = true) RoutingContext routingContext,
         @Parameter(hidden = true) @TenantId String tenantId,
         @Parameter(required = true, description = "UUID of the SamlIdentityProvider")
         @PathParam("idpId") UUID idpUuid) {
      // The service returns a SAML-typed provider, so the SAML mapper can build the response body
      // directly; not-found maps to 404 as in the generic read.
      return identityProviderService.getSamlIdentityProvider(tenantId, idpUuid)
            .thenAcceptAsync(identityprovider ->
                  com.vmware.vidm.common.vertx.Response.ok()
                        .entity(samlIdentityProviderMapper.toSamlIdentityProviderMedia(identityprovider))
                        .type("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
                        .end(routingContext), executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                  .withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)::fail);
   }

   /**
    * This hidden variant is chosen when the client asks for the OIDC media type on the same path.
    */
   @GET
   @Produces("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
   @Operation(hidden = true)
   @ProtectedApi(resource = "vrn:tnts:idps:*", actions = "tnts:read")
   public CompletableFuture<Void> getOidcIdentityProvider(
         @Parameter(hidden = true) RoutingContext routingContext,
         @Parameter(hidden = true) @TenantId String tenantId,
         @Parameter(required = true, description = "UUID of the OidcIdentityProvider")
         @PathParam("idpId") UUID idpUuid) {
      // The Boolean.TRUE argument matches the generic read, and the result goes through the OIDC
      // mapper before the body is written.
      return identityProviderService.getOidcIdentityProvider(tenantId, idpUuid, Boolean.TRUE)
            .thenAcceptAsync(identityprovider ->
                  com.vmware.vidm.common.vertx.Response.ok()
                        .entity(oidcIdentityProviderMapper.toOidcIdentityProviderMedia(identityprovider))
                        .type("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
                        .end(routingContext), executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                  .withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)::fail);
   }

   /*
    * Update a SAML identity provider.
    */
   @PUT
   @Consumes("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
   @Produces("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
   @Operation(summary = "Update IdentityProvider corresponding to the idpUuid in the path")
   @ProtectedApi(resource = "vrn:tnts:idps:*",
         actions = "tnts:manage")
   @RequestBody(
      required = true,
      content = {
         @Content(mediaType = "application/vnd.vmware.vidm.federation.samlidentityprovider+json",
               schema = @Schema(implementation = SamlIdentityProviderMedia.class)),
         @Content(mediaType = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json",
               schema = @Schema(implementation = OidcIdentityProviderMedia.class))
      }
   )
   @ApiResponses({
      @ApiResponse(responseCode = "200", description = "returns updated identity provider info",
         content = {
            @Content(mediaType = "application/vnd.vmware.vidm.federation.samlidentityprovider+json",
                  schema = @Schema(implementation = SamlIdentityProviderMedia.class)),
            @Content(mediaType = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json",
                  schema = @Schema(implementation = OidcIdentityProviderMedia.class))
         }),
      @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
      @ApiResponse(responseCode = "404", description = "IdentityProvider not found in the system"),
      @ApiResponse(responseCode = "409", description = "OIDC IDP validation failed")
   })
   public CompletableFuture<Void> putIdentityProvider(
         @Parameter(hidden = true) RoutingContext routingContext,
         @Parameter(hidden = true) @TenantId String tenantId,
         @Parameter(required = true, description = "UUID of the IdentityProvider")
         @PathParam("idpId") UUID idpUuid,
         SamlIdentityProviderMedia samlIdentityProviderMedia) {
      // The body is mapped inside supplyAsync, so a mapper exception becomes a failed future and
      // reaches the exceptionally mapping instead of being thrown from the handler. The tenant and
      // id sent to the service are set from the request context and the path with withTenantId and
      // withIdpId. Status mapping here: a read-only field change gives 409, an unknown id gives
      // 404, and an invalid provider gives 400. For example, a body that changes a read-only field
      // returns 409 and nothing is written.
      return CompletableFuture.supplyAsync(() -> samlIdentityProviderMapper
            .fromSamlIdentityProviderMedia(samlIdentityProviderMedia), executor)
            .thenComposeAsync(identityprovider ->
                  identityProviderService.updateIdentityProvider(identityprovider
                        .withTenantId(tenantId)
                        .withIdpId(idpUuid)), executor)
            .thenAcceptAsync(identityprovider ->
                  com.vmware.vidm.common.vertx.Response.ok()
                        .entity(samlIdentityProviderMapper.toSamlIdentityProviderMedia(identityprovider))
                        .type("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
                        .end(routingContext), executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                  .withMapping(IdentityProviderReadOnlyFieldChangeException.class, Response.Status.CONFLICT)
                  .withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)
                  .withMapping(InvalidIdentityProviderException.class, Response.Status.BAD_REQUEST)::fail);
   }

   /**
    * This hidden handler receives PUTs whose Content-Type is the OIDC media type. The visible SAML
    * PUT advertises that type in its documentation but only consumes SAML.
    */
   @PUT
   @Consumes("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
   @Produces("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
   @Operation(hidden = true)
   @ProtectedApi(resource = "vrn:tnts:idps:*", actions = "tnts:manage")
   public CompletableFuture<Void> putOidcIdentityProvider(
         @Parameter(hidden = true) RoutingContext routingContext,
         @Parameter(hidden = true) @TenantId String tenantId,
         @Parameter(required = true, description = "UUID of the IdentityProvider")
         @PathParam("idpId") UUID idpUuid,
         OidcIdentityProviderMedia oidcIdentityProviderMedia) {
      // As in the SAML update, mapping runs inside the async stage so that mapping errors go
      // through the same failure handling.
      return CompletableFuture.supplyAsync(() -> {
               // Logs only the path id; the request body is not written to the log.
               log.debug("Updating OIDC identity provider : {}", idpUuid);

               return oidcIdentityProviderMapper
                     .fromOidcIdentityProviderMedia(
                           oidcIdentityProviderMedia);
            }
            , executor)
            .thenComposeAsync(identityprovider ->
                  identityProviderService.updateIdentityProvider(identityprovider
                        .withTenantId(tenantId)
                        .withIdpId(idpUuid)), executor)
            .thenAcceptAsync(identityprovider ->
                  com.vmware.vidm.common.vertx.Response.ok()
                        .entity(oidcIdentityProviderMapper.toOidcIdentityProviderMedia(identityprovider))
                        .type("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
                        .end(routingContext), executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                  .withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)
                  .withMapping(OidcIdpConfigurationException.class, Response.Status.CONFLICT)
                  .withMapping(IdentityProviderReadOnlyFieldChangeException.class, Response.Status.CONFLICT)
                  .withMapping(InvalidIdentityProviderException.class, Response.Status.BAD_REQUEST)::fail);
   }

   /*
    * Delete Identity Provider.
    */
   @DELETE
   @Operation(summary = "Delete IdentityProvider corresponding to the idpUuid in the path")
   @ProtectedApi(resource = "vrn:tnts:idps:*",
         actions = "tnts:manage")
   @ApiResponses({
      @ApiResponse(responseCode = "200", description = "IdentityProvider deleted successfully"),
      @ApiResponse(responseCode = "404", description = "IdentityProvider not found in the system"),
      @ApiResponse(responseCode = "409", description = "IdentityProvider cannot be deleted due to auth method in use")
   })
   public CompletableFuture<Void> deleteIdentityProvider(
         @Parameter(hidden = true) RoutingContext routingContext,
         @Parameter(hidden = true) @TenantId String tenantId,
         @Parameter(required = true, description = "UUID of the IdentityProvider")
         @PathParam("idpId") UUID idpUuid) {
      // On success the response is a 200 with no entity and no content type. A provider whose auth
      // method is still in use gives 409, a provider the service refuses to delete gives 403, and
      // an unknown id gives 404. Any other exception goes to fail without an explicit status.
      return identityProviderService.deleteIdentityProviderById(tenantId, idpUuid)
            .thenAcceptAsync(ignored -> com.vmware.vidm.common.vertx.Response.ok().end(routingContext), executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                  .withMapping(IdentityProviderNotFoundException.class, Response.Status.NOT_FOUND)
                  .withMapping(AuthMethodInUseException.class, Response.Status.CONFLICT)
                  .withMapping(IdentityProviderDeleteNotAllowedException.class, Response.Status.FORBIDDEN)::fail);
   }
}
