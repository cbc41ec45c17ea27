/*
 * Serves the login step where the user picks an authentication type. A GET shows the choice page
 * for a login context, and a form POST submits the UUID of the chosen type. Both handlers resolve
 * the tenant alias, build the request context and pass the step to the login event service. They
 * then render the page or hand the login response to the shared handler, and any failure goes to
 * the routing context. Only the POST validates the tenant first.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.ui.AuthChoiceRenderer;
import com.vmware.vidm.common.ui.model.AuthChoiceData;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.ruleset.AuthChoiceTO;
import com.vmware.vidm.federation.validations.RelayStateConstraint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/auth/login/input/authtype")
@Tag(name = "authtypechoice", description = "Authentication type choice endpoint")
@Validated
public class AuthTypeChoiceResource extends AbstractLoginResource {
   private static final Logger logger = LoggerFactory.getLogger(AuthTypeChoiceResource.class);

   @Autowired
   private AuthChoiceRenderer authChoiceRenderer;

   /**
    * The GET reads contextId from the query string; the POST reads both names from the form body.
    */
   public static final String PARAM_LOGIN_CONTEXT_ID = "contextId";
   public static final String PARAM_AUTH_TYPE = "authChoice";

   @POST
   @Operation(summary = "Endpoint to post authentication type choice response")
   @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
   @ResponseTimeMonitored(apiUseCase = "login")
   @Trace(useCase = "login")
   @ApiResponses(value = {@ApiResponse(responseCode = "302", description = "Continue login process and redirects to a certain URL when succeeds or fails"),
           @ApiResponse(responseCode = "200", description = "If requires more info during the login process")})
   public CompletableFuture<Void> processAuthTypeChoice(@Parameter(hidden = true)
                                     RoutingContext routingContext,
                                     @Parameter(hidden = true)
                                     @TenantId
                                     String tenantId,
                                     @Parameter(required = true, description = "UUID of the chosen authentication type")
                                     @FormParam(PARAM_AUTH_TYPE) UUID authTypeChoice,
                                     @RelayStateConstraint
                                     @FormParam(PARAM_LOGIN_CONTEXT_ID) String contextId) {
      logger.info("Auth type choice with loginContextId {}, and auth type {}",
         contextId, authTypeChoice);

      // Resolved once; every later stage captures this value.
      String resolvedTenantId = getTenantIdByAlias(tenantId);

      // The order matters. The tenant is validated before the request context is built, and the
      // context is needed before the choice is processed. exceptionally catches a failure from any
      // stage, so a rejected tenant skips the remaining stages and fails the route.
      return tenantValidationService.validateTenant(resolvedTenantId)
              .thenComposeAsync(none -> getRequestContext(routingContext), executor)
              .thenComposeAsync(requestContext -> loginEventService.processAuthTypeChoiceResponse(
                      resolvedTenantId,
                      requestContext,
                      contextId,
                      authTypeChoice), executor)
              .thenComposeAsync(loginResponse -> loginResponseHandler.handle(routingContext, loginResponse), executor)
              .exceptionally(ex -> handleResourceException(ex, routingContext));
   }

   /**
    * This chain does no tenant validation and uses thenCompose without an executor. Stages after
    * getRequestContext therefore run on the thread that completed the previous future, or on the
    * caller's thread if it had already completed.
    */
   @GET
   @Operation(summary = "Display the auth choice page")
   @ResponseTimeMonitored(apiUseCase = "login")
   @Trace(useCase = "login")
   @ApiResponse(responseCode = "200", description = "Auth choice HTML page content")
   public CompletableFuture<Void> displayAuthTypeChoice(@Parameter(hidden = true)
                                                        RoutingContext routingContext,
                                                        @Parameter(hidden = true)
                                                        @TenantId
                                                        String tenantId,
                                                        @RelayStateConstraint
                                                        @QueryParam(PARAM_LOGIN_CONTEXT_ID) String contextId) {
      String resolvedTenantId = getTenantIdByAlias(tenantId);
      return getRequestContext(routingContext)
              .thenCompose(requestContext -> loginEventService.processAuthTypeChoiceDisplayRequest(
                      resolvedTenantId,
                      requestContext,
                      contextId))
              .thenCompose(loginResponse -> {
                 // When the login service returns choices, the page is rendered from them. An
                 // empty Optional means no page for this step, and the response is handled like
                 // any other login result.
                 if (loginResponse.getAuthChoices().isPresent()) {
                    // The page gets the POST path, the same contextId so the submission continues
                    // this login context, and the choices converted to renderer models.
                    return authChoiceRenderer.render(
                            routingContext,
                            new AuthChoiceData(
                                    "/federation/auth/login/input/authtype",
                                    contextId,
                                    convertToAuthChoiceList(
                                            loginResponse.getAuthChoices().get()
                                    )));
                 } else {
                    return loginResponseHandler.handle(routingContext, loginResponse);
                 }
              })
              .exceptionally(ex -> handleResourceException(ex, routingContext));
   }

   /**
    * Keeps the order and drops nothing: each AuthChoiceTO becomes one AuthChoice with its UUID,
    * name and description. An empty list gives an empty list, and toList returns an unmodifiable
    * list.
    */
   @Nonnull
   private List<AuthChoiceData.AuthChoice> convertToAuthChoiceList(@Nonnull List<AuthChoiceTO> authChoices) {
      return authChoices.stream()
              .map(authChoiceTO ->
                      new AuthChoiceData.AuthChoice(
                              authChoiceTO.getAuthTypeUuid(),
                              authChoiceTO.getName(),
                              authChoiceTO.getDescription()
                      ))
              .toList();
   }
}
