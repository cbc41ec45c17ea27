/*
 * Serves a GET endpoint that fetches the stored login failure context for the tenant and the path
 * id from LoginFailureContextManager, and returns it as failure context media. The manager's
 * future drives the chain directly, with no hop onto the inherited executor. Mapping and response
 * writing therefore run on whichever thread completes that future.
 */
package com.vmware.vidm.federation.resource.internal;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.FailedAuthTO;
import com.vmware.vidm.federation.LoginFailureContextMedia;
import com.vmware.vidm.federation.login.context.LoginContextNotFoundException;
import com.vmware.vidm.federation.login.context.LoginFailureContextManager;
import com.vmware.vidm.federation.resource.AbstractBaseResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST endpoint for retrieving a failed login attempt
 */
@Path("/federation/internal/failurecontext/{contextId}")
@Component
@ServiceToken
@Tag(name = "failureContext", description = "Login failure context endpoint")
public class LoginFailureContextResource extends AbstractBaseResource {

    /**
     * Field-injected manager that performs the lookup; the future it returns starts the response
     * chain.
     */
    @Autowired
    private LoginFailureContextManager loginFailureContextManager;

    @GET
    @Produces("application/vnd.vmware.vidm.federation.loginfailurecontext+json")
    @Trace(useCase = "login")
    @ResponseTimeMonitored(apiUseCase = "login")
    @Operation(summary = "Login failure context endpoint",
            description = "Endpoint to provide information about a failed login attempt.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Login failure context returned successfully",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.federation.loginfailurecontext+json",
                            schema = @Schema(implementation = LoginFailureContextMedia.class))),
            @ApiResponse(responseCode = "404", description = "Login failure context not found")
    })
    public CompletableFuture<Void> getLoginFailureContext(@Parameter(hidden = true) @TenantId final String tenantId,
                                                          @Parameter(hidden = true) final RoutingContext routingContext,
                                                          @Parameter(required = true,
                                                                description = "UUID of the login failure context")
                                                          @PathParam("contextId")
                                                                  final UUID failureContextId){
        // An exception raised by the lookup or by the mapping below skips to exceptionally. There,
        // LoginContextNotFoundException yields 404, and everything else goes to the fail handler
        // without a mapping.
        return loginFailureContextManager.getLoginFailureContext(tenantId, failureContextId)
                .thenApply(loginFailureContext -> {

                    // Each failed auth context becomes one FailedAuthTO, in the same order: auth
                    // type id, owner as a string, SAML authn context, auth time as epoch seconds
                    // at UTC (1970-01-01T00:00:10 gives 10), and failure code as a string. The
                    // auth type, owner, auth time and failure code are dereferenced without null
                    // checks, so a null in any of them throws and ends in the failure handler.
                    List<FailedAuthTO> failedAuthTOs = loginFailureContext.getFailedAuthContexts().stream()
                            .map(failedAuthContext -> new FailedAuthTO(
                                    failedAuthContext.getAuthType().getAuthTypeId(),
                                    failedAuthContext.getAuthType().getOwner().toString(),
                                    failedAuthContext.getSamlAuthNContext(),
                                    failedAuthContext.getAuthTime().toEpochSecond(ZoneOffset.UTC),
                                    failedAuthContext.getFailureCode().toString()
                            ))
                            .collect(Collectors.toList());

                    // The media holds the context id, the converted list, the custom error message
                    // and the deny reason code. The content type set on the 200 response matches
                    // the type declared in Produces.
                    return new LoginFailureContextMedia(loginFailureContext.getId(), failedAuthTOs,
                            loginFailureContext.getCustomErrorMessage(), loginFailureContext.getDenyReasonCode());
                })
                .thenAccept(failureContext -> Response.ok()
                            .entity(failureContext)
                            .type("application/vnd.vmware.vidm.federation.loginfailurecontext+json")
                            .end(routingContext))
                .exceptionally(Response
                        .failure(routingContext)
                        .withMapping(LoginContextNotFoundException.class, jakarta.ws.rs.core.Response.Status.NOT_FOUND)
                        ::fail);
    }
}
