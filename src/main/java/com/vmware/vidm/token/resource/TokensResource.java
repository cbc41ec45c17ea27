/*
 * Exposes token endpoints under /token/tokens that store ordinary tokens and generate or redeem
 * one-time (ota) tokens, choosing the handler by request content type. Each handler builds one
 * CompletableFuture chain on the inherited executor: it maps the request media to a domain object,
 * calls TokenService or OtaTokenService, and then writes the reply by ending the RoutingContext. A
 * single exceptionally stage at the end turns listed exception classes into HTTP statuses through
 * Response.failure. The handlers return CompletableFuture<Void> because the reply is written
 * inside the chain rather than returned as a value. The two add handlers reject ota tokens and
 * scope the stored token to the tenant resolved for the request.
 */
package com.vmware.vidm.token.resource;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.token.GeneratedTokenMedia;
import com.vmware.vidm.token.OneTimeTokenRedemptionMedia;
import com.vmware.vidm.token.OneTimeTokenRequestMedia;
import com.vmware.vidm.token.OtaTokenService;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.TokenTypeTO;
import com.vmware.vidm.token.datastore.exception.ReferenceTokenNotFoundException;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.exception.DuplicateTokenException;
import com.vmware.vidm.token.exception.InvalidOtaTokenException;
import com.vmware.vidm.token.exception.InvalidTokenException;
import com.vmware.vidm.token.exception.TokenNotFoundException;
import com.vmware.vidm.token.mapper.mapstruct.GeneratedTokenMapper;
import com.vmware.vidm.token.mapper.mapstruct.OneTimeTokenRedemptionRequestMapper;
import com.vmware.vidm.token.mapper.mapstruct.OneTimeTokenRequestMapper;
import com.vmware.vidm.token.mapper.mapstruct.TokenInfoMapper;
import com.vmware.vidm.token.utils.ResponseTimeMonitored;
import com.vmware.vidm.token.utils.ResponseTimeMonitored.ApiUseCase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response.Status;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/token/tokens")
@Tag(name = "tokens", description = "The resource that manages adding and searching tokens.")
@Validated
public class TokensResource extends AbstractBaseResource {

    /**
     * Only saveToken writes to this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(TokensResource.class);

    /**
     * Request attribute key from which generateOneTimeToken reads the caller's AuthToken; if the
     * attribute is absent, the caller gets 401.
     */
    private static final String REQUEST_ATTRIBUTE_TOKEN = "token";

    /**
     * Backs both add handlers, directly in the synchronous one and through saveToken in the async
     * one.
     */
    @Autowired
    private TokenService tokenService;

    /**
     * Generates and redeems one-time tokens; the add handlers never use it.
     */
    @Autowired
    private OtaTokenService otaTokenService;

    /**
     * Used in both directions: from media before the token is stored, and to media when the reply
     * body is built.
     */
    @Autowired
    private TokenInfoMapper tokenInfoMapper;

    /**
     * Shared by both one-time handlers to turn the service result into generated.token media.
     */
    @Autowired
    private GeneratedTokenMapper generatedTokenMapper;

    /**
     * Converts the redemption body into the request that OtaTokenService.redeemOneTimeToken
     * expects.
     */
    @Autowired
    private OneTimeTokenRedemptionRequestMapper oneTimeTokenRedemptionRequestMapper;

    /**
     * Converts the one-time request body into the domain request passed to generateOneTimeToken.
     */
    @Autowired
    private OneTimeTokenRequestMapper oneTimeTokenRequestMapper;

    /**
     * Stores the token and waits for the store to finish, then answers 200 with the stored token
     * mapped back to token.info media. InvalidTokenException and ConstraintViolationException
     * become 400, and DuplicateTokenException raised by tokenService.addToken becomes 409. A
     * failure in any stage skips the later stages and goes straight to the exceptionally handler.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.token.info+json")
    @Produces("application/vnd.vmware.vidm.token.info+json")
    @Operation(summary = "Endpoint to add or generate tokens")
    @RequestBody(required = true, content = {
            @Content(mediaType = "application/vnd.vmware.vidm.token.info+json", schema = @Schema(implementation = TokenInfoMedia.class)),
            @Content(mediaType = "application/vnd.vmware.vidm.token.onetime.request+json", schema = @Schema(implementation = OneTimeTokenRequestMedia.class)),
            @Content(mediaType = "application/vnd.vmware.vidm.token.onetime.redemption+json", schema = @Schema(implementation = OneTimeTokenRedemptionMedia.class))
    })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Token added or generated successfully. Complete token is returned when generating"
                    + " new tokens (e.g ota tokens)", content = {
                            @Content(mediaType = "application/vnd.vmware.vidm.token.info+json", schema = @Schema(implementation = TokenInfoMedia.class)),
                            @Content(mediaType = "application/vnd.vmware.vidm.token.generated.token+json", schema = @Schema(implementation = GeneratedTokenMedia.class))
                    }),
            @ApiResponse(responseCode = "400", description = "Token information is invalid"),
            @ApiResponse(responseCode = "401", description = "The access/session does not exist or expired"),
            @ApiResponse(responseCode = "409", description = "Token already exists")
    })
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.ADD_TOKEN)
    @ServiceToken
    @Trace(useCase = "token")
    public CompletableFuture<Void> addOrGenerateToken(@Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            TokenInfoMedia tokenInfoMedia) {
        // An exception thrown inside this supplier completes the future exceptionally, so the ota
        // check below fails the request without ever reaching tokenService.
        return CompletableFuture.supplyAsync(() -> {
            // Ota tokens may only be created through the one-time endpoints. For example, a body
            // with tokenType ota throws InvalidTokenException tagged "ota", which the mapping
            // below turns into 400. A null tokenType fails this identity check and goes on to
            // mapping.
            if (tokenInfoMedia.getTokenType() == TokenTypeTO.ota) {
                throw new InvalidTokenException()
                        .withTokenType(tokenInfoMedia.getTokenType().name());
            }
            // The tenant comes from the @TenantId parameter, not from the body, so the token is
            // stored under the tenant resolved for this request.
            return tokenInfoMapper.fromMedia(tokenInfoMedia).withTenantId(tenantId);
        }, executor)
                .thenComposeAsync(token -> tokenService.addToken(token), executor)
                .thenAcceptAsync(token -> Response.ok()
                        .type("application/vnd.vmware.vidm.token.info+json")
                        .entity(tokenInfoMapper.toMedia(token))
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(ConstraintViolationException.class, Status.BAD_REQUEST)
                        .withMapping(InvalidTokenException.class, Status.BAD_REQUEST)
                        .withMapping(DuplicateTokenException.class, Status.CONFLICT)::fail);
    }

    /**
     * Same validation and mapping as addOrGenerateToken, but routed to /token/tokens/async and
     * storing through saveToken. It answers 202 with the token as submitted after the tenant is
     * applied, not as returned by the store.
     */
    @POST
    @Path("/async")
    @Consumes("application/vnd.vmware.vidm.token.info+json")
    @Produces("application/vnd.vmware.vidm.token.info+json")
    @Operation(summary = "Endpoint to add or generate tokens")
    @RequestBody(required = true, content = {
            @Content(mediaType = "application/vnd.vmware.vidm.token.info+json", schema = @Schema(implementation = TokenInfoMedia.class)),
            @Content(mediaType = "application/vnd.vmware.vidm.token.onetime.request+json", schema = @Schema(implementation = OneTimeTokenRequestMedia.class)),
            @Content(mediaType = "application/vnd.vmware.vidm.token.onetime.redemption+json", schema = @Schema(implementation = OneTimeTokenRedemptionMedia.class))
    })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "202", description = "Request accepted, token is scheduled for saving"),
            @ApiResponse(responseCode = "400", description = "Token information is invalid"),
            @ApiResponse(responseCode = "401", description = "The access/session does not exist or expired"),
            @ApiResponse(responseCode = "409", description = "Token already exists")
    })
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.ADD_TOKEN)
    @ServiceToken
    @Trace(useCase = "token")
    public CompletableFuture<Void> addOrGenerateTokenAsync(@Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId, TokenInfoMedia tokenInfoMedia) {
        return CompletableFuture.supplyAsync(() -> {
            // Rejects ota tokens just as the synchronous handler does, so a body with tokenType
            // ota still gets 400 before anything is saved.
            if (tokenInfoMedia.getTokenType() == TokenTypeTO.ota) {
                throw new InvalidTokenException().withTokenType(tokenInfoMedia.getTokenType().name());
            }
            // Stamps the request's tenant before saveToken, because the token handed to addToken
            // and echoed in the 202 body must already carry it.
            return tokenInfoMapper.fromMedia(tokenInfoMedia).withTenantId(tenantId);
        }, executor)
                .thenComposeAsync(this::saveToken, executor)
                .thenAcceptAsync(token -> Response.accepted()
                        .type("application/vnd.vmware.vidm.token.info+json")
                        .entity(tokenInfoMapper.toMedia(token))
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(ConstraintViolationException.class, Status.BAD_REQUEST)
                        .withMapping(InvalidTokenException.class, Status.BAD_REQUEST)
                        .withMapping(DuplicateTokenException.class, Status.CONFLICT)::fail);
    }

    /**
     * API to generate one time tokens.
     * The caller must provide a user token in the request; otherwise Unauthorized is returned.
     * Note: If any of the required field in token request object
     * is empty, we return Bad Request as response.
     *
     * @param tenantId current tenant obtained from session
     * @param tokenRequestMedia request object
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.token.onetime.request+json")
    @Produces("application/vnd.vmware.vidm.token.generated.token+json")
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.GENERATE_ONE_TIME_TOKEN)
    @TokenValidationEnabled
    @Operation(hidden = true)
    @Trace(useCase = "token")
    public CompletableFuture<Void> generateOneTimeToken(@Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Valid OneTimeTokenRequestMedia tokenRequestMedia) {
        // The stored AuthToken must exist and have principal type "user", compared
        // case-insensitively. For example, "USER" passes, while "service" or a missing attribute
        // throws WebApplicationException with 401. The accepted AuthToken is passed on to
        // otaTokenService along with the tenant and the mapped request.
        // ReferenceTokenNotFoundException from the service also becomes 401, and constraint
        // violations on the @Valid body become 400.
        return CompletableFuture
                .supplyAsync(() -> Optional
                        .ofNullable((AuthToken) routingContext.get(REQUEST_ATTRIBUTE_TOKEN))
                        .filter(token -> token.getPrincipalType().equalsIgnoreCase("user"))
                        .orElseThrow(() -> new WebApplicationException(Status.UNAUTHORIZED, null)),
                        executor)
                .thenComposeAsync(authToken -> otaTokenService.generateOneTimeToken(tenantId,
                        oneTimeTokenRequestMapper.fromMedia(tokenRequestMedia), authToken),
                        executor)
                .thenAcceptAsync(generatedToken -> Response.ok()
                        .entity(generatedTokenMapper.toMedia(generatedToken))
                        .type("application/vnd.vmware.vidm.token.generated.token+json")
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(ConstraintViolationException.class, Status.BAD_REQUEST)
                        .withMapping(ReferenceTokenNotFoundException.class, Status.UNAUTHORIZED)::fail);
    }

    /**
     * Redeem an OTT.
     * Invalid or unknown tokens result in Bad Request as response.
     *
     * @param tenantId current tenant obtained from session
     * @param tokenRedemptionMedia request object for REST call. This will have an OTT to redeem.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.token.onetime.redemption+json")
    @Produces("application/vnd.vmware.vidm.token.generated.token+json")
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.REDEEM_TOKEN)
    @ServiceToken
    @Operation(hidden = true)
    @Trace(useCase = "token")
    public CompletableFuture<Void> redeemOneTimeToken(@Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            OneTimeTokenRedemptionMedia tokenRedemptionMedia) {

        // Mapping runs on the executor so that failures there reach the same exceptionally
        // handler. TokenNotFoundException, ReferenceTokenNotFoundException,
        // InvalidOtaTokenException and ConstraintViolationException all become 400, so a caller
        // cannot tell an unknown token from an invalid one. On success the reply is 200 with
        // generated.token media.
        return CompletableFuture.supplyAsync(() -> oneTimeTokenRedemptionRequestMapper.fromMedia(tokenRedemptionMedia),
                executor)
                .thenComposeAsync(oneTimeTokenRedemptionRequest -> otaTokenService.redeemOneTimeToken(tenantId,
                        oneTimeTokenRedemptionRequest),
                        executor)
                .thenAcceptAsync(generatedToken -> Response.ok()
                        .entity(generatedTokenMapper.toMedia(generatedToken))
                        .type("application/vnd.vmware.vidm.token.generated.token+json")
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(ConstraintViolationException.class, Status.BAD_REQUEST)
                        .withMapping(TokenNotFoundException.class, Status.BAD_REQUEST)
                        .withMapping(ReferenceTokenNotFoundException.class, Status.BAD_REQUEST)
                        .withMapping(InvalidOtaTokenException.class, Status.BAD_REQUEST)::fail);
    }

    // Starts saving without waiting for it to finish; the caller only gets 202 Accepted.
    private CompletableFuture<Token> saveToken(Token token) {
        tokenService.addToken(token);
        log.info("Token {} is saved", token.getTokenId());

        // Completing at once with the input token lets the next stage send the 202 body right
        // away, built only from what the mapper and tenant step set.
        return CompletableFuture.completedFuture(token);
    }

}
