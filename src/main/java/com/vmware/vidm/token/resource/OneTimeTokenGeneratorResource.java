/*
 * Issues a one-time token through a deprecated GET. The caller's AuthToken must already be in the
 * routing context with a user principal type. The resource URL and a clamped ttl form a
 * OneTimeTokenRequest, and OtaTokenService generates a token whose string is sent back as plain
 * text. Bean validation checks the query parameters. Constraint violations and the unauthorized
 * case both end in the shared failure mapper, and each stage runs on the inherited executor.
 */
package com.vmware.vidm.token.resource;

import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.HttpUrlConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.token.OtaTokenService;
import com.vmware.vidm.token.model.OneTimeTokenRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The resource that generates the one time token and send to client. The client can send the token later,
 * to access resources.
 */
@Path("/token/ota")
@Component
@TokenValidationEnabled
@Tag(name = "ota", description = "The resource to generate one time tokens")
@Deprecated
@Validated
public class OneTimeTokenGeneratorResource extends AbstractBaseResource {

    /**
     * Routing-context key under which earlier handlers store the caller's AuthToken.
     */
    private static final String REQUEST_ATTRIBUTE_TOKEN = "token";
    public static final String QUERY_PARAM_RESOURCE = "resource";
    public static final String QUERY_PARAM_TTL = "ttl";
    public static final String DEFAULT_OTA_TTL_SECONDS = "120";


    /**
     * Generates and stores the one-time token; its future supplies the object whose getToken
     * string becomes the response body.
     */
    @Autowired
    private OtaTokenService otaTokenService;

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(deprecated = true, summary = "Generate one time token",
            description = "Generated a one time token (deprecated). Use /tokens to create one time tokens")
    @ApiResponses(value = {@ApiResponse(responseCode = "200",
            content = @Content(schema = @Schema(implementation = String.class)),
            description = "Successful"), @ApiResponse(responseCode = "400", description = "Bad request")})
    @Trace(useCase = "token")
    public CompletableFuture<Void> getOneTimeTokenDeprecated(@Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "URI path where one time token would be redeemed", example = "/device/register", required = true)
            @NotBlank(message = "ota.generation.resource.is.required")
            @QueryParam(QUERY_PARAM_RESOURCE) @HttpUrlConstraint(max = 2048, allowRelativeUrl = true,
                    flag = "inputValidationSkipEnforcement", message = "invalid.url") String resource,
            @Parameter(description = "ttl for one time token in seconds", example = "60")
            @DefaultValue(DEFAULT_OTA_TTL_SECONDS) @QueryParam(QUERY_PARAM_TTL) Integer ttlSeconds) {

        // A missing token, or a principal type other than "user" (compared ignoring case, so
        // "USER" passes), throws a 401 WebApplicationException inside the first stage, and the
        // chain skips to exceptionally. Only ConstraintViolationException is explicitly mapped
        // here, to 400.
        return supplyAsync(() ->
                Optional.<AuthToken>ofNullable(routingContext.get(REQUEST_ATTRIBUTE_TOKEN))
                        .filter(token -> token.getPrincipalType().equalsIgnoreCase("user"))
                        .orElseThrow(() -> new WebApplicationException(Response.Status.UNAUTHORIZED, null)),
                executor)
                .thenComposeAsync(authToken -> otaTokenService.generateOneTimeToken(tenantId,
                        new OneTimeTokenRequest(resource, getTtlSeconds(ttlSeconds)), authToken), executor)
                .thenAcceptAsync(generatedToken -> com.vmware.vidm.common.vertx.Response
                        .ok()
                        .data(generatedToken.getToken())
                        .end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(ConstraintViolationException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * This method return the ttl to be used for one time token. If it is missing or not positive the default
     * value will be used; if it is bigger than the max allowed ttl it is capped at that maximum.
     * */
    private Integer getTtlSeconds(Integer ttlSeconds) {
        // A null or non-positive ttl, for example 0 or -5, falls back to
        // OneTimeTokenRequest.DEFAULT_TTL_IN_SECONDS.
        if (null == ttlSeconds || ttlSeconds <= 0) {
            return OneTimeTokenRequest.DEFAULT_TTL_IN_SECONDS;
        }

        // Cap at 10 minutes
        if (ttlSeconds > 600) {
            // For example, 3600 becomes 600, while 120 passes through unchanged.
            return 600;
        }

        return ttlSeconds;
    }
}
