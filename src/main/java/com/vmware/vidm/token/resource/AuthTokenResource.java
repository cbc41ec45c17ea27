/*
 * Serves a deprecated GET that answers in plain text either whether the request carried a valid
 * token or whether that token is revoked, chosen by the attribute query parameter. The validity
 * branch only reads a token already stored in the routing context. The revocation branch extracts
 * the token from the request and skips recently issued tokens. Otherwise it consults the cache
 * first and falls back to TokenService, caching that answer for five minutes. Every stage runs on
 * the inherited executor.
 */
package com.vmware.vidm.token.resource;

import static java.lang.Boolean.FALSE;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.runAsync;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.common.vertx.auth.AuthTokenRequestUtil;
import com.vmware.vidm.common.vertx.auth.VidbBasicAuthHandler;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.exception.InvalidAttributeException;
import com.vmware.vidm.token.utils.ResponseTimeMonitored;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The resource that validates auth tokens and checks whether they are revoked.
 */
@Component
@Deprecated
@Path("/token/auth/token")
@PermitAll
@Tag(name = "authToken", description = "The resource that performs validation of token.")
public class AuthTokenResource extends AbstractBaseResource {

    private static Logger log = LoggerFactory.getLogger(AuthTokenResource.class);
    /**
     * Built in initialize rather than injected, so it is null until the PostConstruct hook has
     * run.
     */
    private AuthTokenRequestUtil authTokenRequestUtil;

    @Autowired
    private MetricsPublisher metricsPublisher;

    @Autowired
    private TokenService tokenService;

    @Autowired
    private EECacheClient cacheClient;

    /**
     * Tokens younger than this many seconds are reported as not revoked without any lookup; it
     * defaults to 300 when the property is absent.
     */
    @Value("${token.revocation.check.grace.period.seconds:300}")
    private int tokenRevocationCheckGracePeriodSeconds;

    @PostConstruct
    public void initialize() {
        // Runs after field injection, so metricsPublisher is already set; the basic-auth handler
        // is given an empty map.
        authTokenRequestUtil = new AuthTokenRequestUtil(metricsPublisher, new VidbBasicAuthHandler(new HashMap<>()));
    }

    private static final String QUERY_PARAM_ATTRIBUTE_NAME = "attribute";
    public static final String ATTRIBUTE_IS_VALID = "isValid";
    public static final String ATTRIBUTE_IS_REVOKED = "isRevoked";

    /**
     * Returns a future that completes once the response has been ended; the reply body is always
     * written through routingContext. Attribute matching is case-sensitive. A null attribute is
     * turned into the empty string before the switch, because switching on a null String throws
     * NullPointerException. It therefore reaches the default branch like any unknown value.
     */
    @GET
    @ResponseTimeMonitored(apiUseCase = ResponseTimeMonitored.ApiUseCase.VALIDATION_OR_REVOCATION_CHECK)
    @TokenValidationEnabled
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Validation and revocation check for session and access tokens. Token is sent in " +
            "Authorization header. This endpoint is for backward compatibility and will be deprecated soon.",
            deprecated = true, description = "New endpoint for token validation: POST /token/validator \n"
            + " New endpoint for revocation check: POST /token/tokens")
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "Successful"),
            @ApiResponse(responseCode = "400", description = "Bad request")})
    @Trace(useCase = "tokenRevocationCheck")
    public CompletableFuture<Void> validateOrCheckRevocation(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(description = "attribute value could be isValid or isRevoked", example = "isValid")
            @QueryParam(QUERY_PARAM_ATTRIBUTE_NAME) String attribute) {
        
        // dispatch on the requested attribute
        switch (attribute == null ? "" : attribute) {
            case ATTRIBUTE_IS_VALID:
                log.debug("Checking if the token is valid");
                // The answer is "true" when something stored an AuthToken under "token" in the
                // routing context and "false" otherwise; no further validation happens in this
                // branch.
                return runAsync(() -> {
                    AuthToken token = routingContext.get("token");
                    Optional<AuthToken> authToken = Optional.ofNullable(token);
                    Response.ok().data(String.valueOf(authToken.isPresent())).end(routingContext);
                }, executor);
            case ATTRIBUTE_IS_REVOKED:
                // getTokenFromRequest yields an Optional, and an empty one is answered below with
                // an empty body. A failure in any stage skips to exceptionally, where
                // WebApplicationException maps to 500.
                return supplyAsync(() -> authTokenRequestUtil.getTokenFromRequest(routingContext), executor)
                        .thenComposeAsync(authTokenAndSourceOptional -> {
                            if (authTokenAndSourceOptional.isPresent()) {
                                AuthToken authToken = authTokenAndSourceOptional.get().getAuthToken();
                                // The code treats getIssued as epoch seconds. With the default
                                // 300-second grace period, a token issued 100 seconds ago gives
                                // 100 < 300, so "false" is returned without touching the cache or
                                // the service.
                                if (System.currentTimeMillis() / 1000 - authToken.getIssued() <
                                        tokenRevocationCheckGracePeriodSeconds) {
                                    return completedFuture(FALSE.toString());
                                }
                                // On a cache hit the stored value is cast to String and returned
                                // as is. On a miss TokenService is asked, and its answer is turned
                                // into a string, written back under the same key for five minutes
                                // and returned.
                                return cacheClient
                                        .getQuietly(asTokenRevocationCheckStringKey(authToken.getTenantId(),
                                                authToken.getTokenId().toString()))
                                        .thenComposeAsync(cachedStateOpt -> cachedStateOpt
                                                .map(o -> completedFuture((String) o))
                                                .orElseGet(() -> tokenService.isRevoked(authToken.getTenantId(),
                                                        authToken.getTokenId().toString())
                                                        .thenApplyAsync(isRevoked -> {
                                                            // An empty service result becomes the empty string,
                                                            // which is cached too, so a later cache hit also
                                                            // returns an empty body.
                                                            String isRevokedString =
                                                                    isRevoked.map(Object::toString).orElse("");
                                                            // The future returned by setQuietly is not awaited,
                                                            // so the response does not wait for the cache write.
                                                            cacheClient.setQuietly(asTokenRevocationCheckStringKey(
                                                                    authToken.getTenantId(),
                                                                    authToken.getTokenId().toString()),
                                                                    EECACHE_TOKEN_REVOCATION_ENTRY_EXPIRATION_SECONDS,
                                                                    isRevokedString);
                                                            return isRevokedString;
                                                        }, executor)), executor);
                            }
                            log.debug("Could not check for token revocation, token not present in request header or " +
                                    "cookie");
                            // With no token found, the reply is 200 with an empty body, not an
                            // error.
                            return completedFuture("");
                        }, executor)
                        .thenAccept(revoked -> Response.ok().data(revoked).end(routingContext))
                        .exceptionally(Response
                                .failure(routingContext)
                                .withMapping(WebApplicationException.class,
                                        jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)::fail);
            default:
                // For an unknown or missing attribute, InvalidAttributeException is handed to the
                // failure mapper, which answers 400. Like the other branches, this runs on the
                // executor.
                return supplyAsync(() -> Response.failure(routingContext)
                        .withMapping(InvalidAttributeException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                        .fail(InvalidAttributeException.withAttributeValue(attribute)), executor);
        }
    }
}
