/*
 * Handles an internal POST that exchanges OIDC tokens for the claims a caller should put into the
 * access token it generates. The request body is mapped into a domain request and paired with a
 * request context whose user agent and IP come from the body. loginEventService processes the
 * exchange, and the non-null claims of the resulting session token are returned in a success
 * media. Each stage runs on the inherited executor. Any failure is unwrapped and either translated
 * into a status sent inside a 200 response or handed to the generic failure response, where
 * constraint violations become 400.
 */
package com.vmware.vidm.federation.resource.tokenexchange;

import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.internal.AbstractInternalClaimsResponse;
import com.vmware.vidm.federation.internal.OidcTokenExchangeRequestMedia;
import com.vmware.vidm.federation.internal.OidcTokenExchangeResponseMedia;
import com.vmware.vidm.federation.login.AccessDeniedException;
import com.vmware.vidm.federation.login.JitDuplicateUserException;
import com.vmware.vidm.federation.login.JitUserDomainMissingException;
import com.vmware.vidm.federation.login.LoginResponse;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.mapper.mapstruct.OidcTokenExchangeMapper;
import com.vmware.vidm.federation.resource.AbstractLoginResource;
import com.vmware.vidm.federation.token.SessionToken;
import com.vmware.vidm.federation.user.JitUserSavingException;
import com.vmware.vidm.federation.utils.OptionalUtils;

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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST API definition for token exchange endpoint for OIDC OBO flow.
 */
@Path("/federation/internal/oidc/tokenexchange")
@Component
@ServiceToken
@Tag(name = "oidcTokenExchange", description = "The resource for OIDC On-Behalf-Of Token Exchange")
public class OidcTokenExchangeResource extends AbstractLoginResource {
    private static final Logger log = LoggerFactory.getLogger(OidcTokenExchangeResource.class);

    /**
     * Turns the request media into the request object that
     * loginEventService.processOidcTokenExchange consumes.
     */
    @Autowired
    protected OidcTokenExchangeMapper oidcTokenExchangeMapper;

    @POST
    @SkipReadOnly
    @Consumes({ "application/vnd.vmware.vidm.federation.oidctokenexchange.request+json" })
    @Produces({ "application/vnd.vmware.vidm.federation.oidctokenexchange.response+json" })
    @Operation(summary = "Endpoint for exchanging a OIDC Access/ID Token(s) and return back the claims " +
            "to be set when generating the Access Token.")
    @RequestBody(required = true, content = @Content(
            schema = @Schema(implementation = OidcTokenExchangeRequestMedia.class)))
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Successful token exchange response.",
            content = @Content(schema = @Schema(implementation = OidcTokenExchangeResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "Failure when required fields are not present.",
                    content = @Content(schema = @Schema(implementation = OidcTokenExchangeResponseMedia.class)))})
    public CompletableFuture<Void> exchange(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            OidcTokenExchangeRequestMedia oidcTokenExchangeRequestMedia) {

        // The first stage returns a Pair because the next stage takes a single argument but needs
        // both the context and the mapped request. The login stage then runs the exchange for the
        // tenant, and the claims stage wraps its synchronous result in a completed future. The
        // final stage writes the success media. An exception in any stage, including the mapper or
        // the claims lookup, skips the remaining stages and reaches exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            final Map<String, Object> contextParameters = oidcTokenExchangeRequestMedia.getContextParameters();
            log.debug("user-agent:{}, ip-address:{}, context params: {}",
                    oidcTokenExchangeRequestMedia.getUserAgent(),
                    oidcTokenExchangeRequestMedia.getIpAddress(), contextParameters);

            // The body's user agent and IP are passed in here so that they replace the values the
            // builder took from the thread-local request state.
            RequestContext requestContext = getRequestContextWithParameters(routingContext,
                    oidcTokenExchangeRequestMedia.getUserAgent(), oidcTokenExchangeRequestMedia.getIpAddress());

            return Pair.of(requestContext, oidcTokenExchangeMapper.fromMedia(oidcTokenExchangeRequestMedia));
        }, executor)
                .thenComposeAsync(requestContextRequestObject -> loginEventService.processOidcTokenExchange(tenantId,
                        requestContextRequestObject.getLeft(), requestContextRequestObject.getRight()), executor)
                .thenComposeAsync(loginResponse -> {
                    // Any exception thrown while reading the claims, such as an absent session
                    // token, reaches processException through the exceptionally stage instead of
                    // producing a success response.
                    final Map<String, Object> claimsMap = fetchClaimsFromSessionToken(loginResponse);
                    return CompletableFuture.completedFuture(claimsMap);
                }, executor)
                .thenAcceptAsync(claimsMap -> Response.ok()
                                .type("application/vnd.vmware.vidm.federation.oidctokenexchange.response+json")
                                .entity(new OidcTokenExchangeResponseMedia(
                                        AbstractInternalClaimsResponse.Status.SUCCESS).withClaims(claimsMap))
                                .end(routingContext),
                        executor)
                .exceptionally(exception -> processException(exception, routingContext));
    }

    /**
     * Starts from the builder already filled from the routing context (thread-local IP and agent,
     * cookie presence, auth state id, user token). Only the two setters below change it.
     */
    private RequestContext getRequestContextWithParameters(RoutingContext routingContext, String userAgent,
                                                           String ipAddress) {
        // Overrides user-agent & ip-address with those of the system making the request.
        RequestContext.Builder requestContextBuilder = requestContextHelper.getRequestContextBuilder(routingContext);
        // These setters must run after getRequestContextBuilder, because that builder has already
        // set both fields and the later call is the one kept.
        requestContextBuilder.withUserAgent(userAgent).withRequestIP(ipAddress);
        return requestContextBuilder.build();
    }

    /**
     * Copies the session token's claims into a plain map, leaving out the claims without a value
     * (Collectors.toMap throws on a null value). The message describes the case where the login result, its session
     * token or the claims are absent.
     */
    private Map<String, Object> fetchClaimsFromSessionToken(LoginResponse loginResponse) {
        return OptionalUtils.get(loginResponse.getLoginSuccessResult()
                        .flatMap(loginSuccessResult ->
                                loginSuccessResult.getSessionToken()
                                        .map(SessionToken::getToken)
                                        .map(AuthToken::getClaims)
                                        .map(claimsSet -> {
                                            log.debug("Fetching claims from session token to be returned in the " +
                                                    "response media");
                                            // Entries with null values are dropped before
                                            // collecting. For example, the claims {sub=u1,
                                            // email=null} give {sub=u1}. Collectors.toMap throws
                                            // IllegalStateException on a repeated key, and that
                                            // exception would end in processException.
                                            return claimsSet.stream().filter(claim -> claim.getValue() != null).collect(Collectors.toMap(
                                                    Map.Entry::getKey, Map.Entry::getValue));
                                        })),
                "Some issue while fetching claims map from sessionToken in loginSuccessResult. " +
                        "Either of these is missing and hence claims map is not present");
    }

    /**
     * Returns Void so it can serve as the exceptionally function. The returned future therefore
     * completes normally once a response or failure has been issued.
     */
    private Void processException(Throwable throwable, RoutingContext routingContext) {
        // exceptionally usually receives the failure wrapped in a CompletionException. The
        // cleansed cause is what the type checks and the failure message use.
        Throwable cause = ExceptionUtils.cleanse(throwable);
        Optional<AbstractInternalClaimsResponse.Status> translatedStatusOptional = translateException(cause);

        // A translated failure is still answered with HTTP 200. The status and the cause's message
        // travel inside the response media, so the caller must read the status field to detect
        // failure.
        if (translatedStatusOptional.isPresent()) {
            final AbstractInternalClaimsResponse.Status translatedStatus = OptionalUtils.get(translatedStatusOptional,
                    "Status to which the exception is mapped is missing ");
            Response.ok().type("application/vnd.vmware.vidm.federation.oidctokenexchange.response+json")
                    .entity(new OidcTokenExchangeResponseMedia(translatedStatus)
                            .withFailureMessage(cause.getMessage()))
                    .end(routingContext);
        } else {
            // An untranslated exception goes to the generic failure path.
            // ConstraintViolationException, for example from validating the body, is mapped to 400
            // to match the declared response.
            Response.failure(routingContext)
                    .withMapping(ConstraintViolationException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                    .fail(cause);
        }

        return null;
    }

    /**
     * Maps known login failures to a response status and returns empty for every other type.
     * AccessDeniedException gives CONFIG_ERROR only when its deny code is CONFIG_ERROR and FAILURE
     * otherwise. Each JIT user exception is logged and gives FAILURE; for example,
     * JitUserDomainMissingException logs a warning and yields FAILURE.
     */
    private Optional<AbstractInternalClaimsResponse.Status> translateException(Throwable cause) {
        Optional<AbstractInternalClaimsResponse.Status> status = Optional.empty();

        if (cause instanceof AccessDeniedException) {
            if (((AccessDeniedException) cause).getDenyReasonCode().
                    equals(DenyReasonCode.CONFIG_ERROR)) {
                status = Optional.of(AbstractInternalClaimsResponse.Status.CONFIG_ERROR);
            } else {
                status = Optional.of(AbstractInternalClaimsResponse.Status.FAILURE);
            }
        } else if (cause instanceof JitUserSavingException) {
            final JitUserSavingException jitUserSavingException = (JitUserSavingException) cause;
            log.warn("Failure when creating/updating JIT user. Error code: {}, message: {}",
                    jitUserSavingException.getCode(), jitUserSavingException.getLocalizedMessage());
            status = Optional.of(AbstractInternalClaimsResponse.Status.FAILURE);
        } else if (cause instanceof JitDuplicateUserException) {
            final JitDuplicateUserException jitDuplicateUserException = (JitDuplicateUserException) cause;
            log.error(jitDuplicateUserException.getErrorMessage());
            status = Optional.of(AbstractInternalClaimsResponse.Status.FAILURE);
        } else if (cause instanceof JitUserDomainMissingException) {
            log.warn("Domain is missing and could be defaulted during JIT user processing");
            status = Optional.of(AbstractInternalClaimsResponse.Status.FAILURE);
        }

        return status;
    }

}
