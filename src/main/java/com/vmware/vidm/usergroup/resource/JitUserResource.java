/*
 * Handles one POST, called with a service token during login, that creates or updates a user from
 * just-in-time data and returns that user's UUID. The tenant's user attribute aliases are loaded
 * first. The JitUserInfoMedia is then mapped to a business model with those aliases and passed,
 * along with the same aliases, to JitUserService.processJitUser. The reply holds a
 * JitUserInfoMedia carrying only the id. Any failure is logged in cleansed form and then converted
 * to 400, 409 or the failure builder's default status.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.JitUserInfoMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.JitUserMapper;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryDomainResolutionException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryTypeIncompatibleException;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.AttributeDefinitionNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserValidationException;
import com.vmware.vidm.usergroup.resource.exception.BadResourceAttributeValueFormatException;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.JitUserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/usergroup/jit/users")
@ServiceToken
@Validated
@Tag(name = "jit", description = "Manage JIT users for a service.")
@SecurityRequirement(name = "AuthToken,service", scopes = "system")
public class JitUserResource extends AbstractBaseResource {

    private static Logger log = LoggerFactory.getLogger(JitUserResource.class);


    /**
     * The three collaborators are field-injected by Spring, so they are set only after
     * construction and are available once the bean is in use.
     */
    @Autowired
    private JitUserMapper jitUserMapper;
    @Autowired
    private JitUserService jitUserService;
    @Autowired
    private AttributeDefinitionAliasService attributeDefinitionAliasService;


    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.jit.user.media+json")
    @Produces("application/vnd.vmware.vidm.usergroup.jit.user.media+json")
    @Operation(summary = "JIT user endpoint",
            description = "Processes JIT user during login and returns UUID of the created/updated user"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Jit User successfully saved",
                    content = @Content(schema = @Schema(implementation = JitUserInfoMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid Jit user request"),
            @ApiResponse(responseCode = "401", description = "Missing required permission"),
            @ApiResponse(responseCode = "503", description = "Indicates that Service is unavailable")
    })
    @Trace(useCase = "users")
    public CompletableFuture<Void> createOrUpdateJitUser(
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(hidden = true) RoutingContext routingContext,
            @Valid @Nonnull final JitUserInfoMedia jitUserInfoMedia
    ) {
        // The aliases are loaded first because both the mapper and processJitUser need them. The
        // mapping call sits inside the thenCompose lambda, so an exception from the mapper fails
        // the future and reaches the same exceptionally handler as service errors. The success
        // body is sent with application/scim+json as its content type.
        return attributeDefinitionAliasService.getUserAttributeAliases(tenantId)
                .thenCompose(attributeAliases -> jitUserService.processJitUser(tenantId,
                        jitUserMapper.toBusinessModel(jitUserInfoMedia, attributeAliases, routingContext),
                        attributeAliases))
                .thenAccept(userId -> com.vmware.vidm.common.vertx.Response.ok()
                        .entity(new JitUserInfoMedia().withId(userId))
                        .type("application/scim+json")
                        .end(routingContext)
                )
                .exceptionally(throwable -> {
                    // Every failure is logged at warn, whatever status it later maps to.
                    // ExceptionUtils.cleanse is applied to the throwable before it is handed to
                    // the logger.
                    log.warn("Failed to process JIT user", ExceptionUtils.cleanse(throwable));
                    // Six exception types become 400, and UserAlreadyExistsException becomes 409.
                    // Types with no mapping fall to the builder's default. The Void cast makes the
                    // lambda's result match the type that exceptionally on a
                    // CompletableFuture<Void> requires.
                    return (Void) com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(BadResourceAttributeValueFormatException.class, Response.Status.BAD_REQUEST)
                            .withMapping(UserValidationException.class, Response.Status.BAD_REQUEST)
                            .withMapping(DirectoryDomainResolutionException.class, Response.Status.BAD_REQUEST)
                            .withMapping(DirectoryTypeIncompatibleException.class, Response.Status.BAD_REQUEST)
                            .withMapping(AttributeDefinitionNotFoundException.class, Response.Status.BAD_REQUEST)
                            .withMapping(RuleSetNotFoundException.class, Response.Status.BAD_REQUEST)
                            .withMapping(UserAlreadyExistsException.class, Response.Status.CONFLICT)
                            .fail(throwable);
                });
    }
}
