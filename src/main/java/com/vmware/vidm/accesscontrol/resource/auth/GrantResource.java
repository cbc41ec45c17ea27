/*
 * Handles the form POST that completes an OAuth 2.0 authorization. It decodes a Base64 JSON
 * authorize request and rejects it if the user did not grant consent. It then builds a request
 * context from the caller's token, checks that the token's tenant matches the request's tenant,
 * and asks AuthorizeService to authorize. On success it answers with a 302 to the URL in the left
 * side of the result pair; on failure it fails the routing context and sends no redirect. Along
 * the way it stores the decoded request under "AuthorizeRequest" and the metrics use case under
 * "ApiUseCase" on the routing context, and fills the audit context from the token.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.AuthorizeService;
import com.vmware.vidm.accesscontrol.Base64Utils;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UserDeniedAuthorizationException;
import com.vmware.vidm.accesscontrol.metrics.ApiUseCase;
import com.vmware.vidm.accesscontrol.metrics.ResponseTimeMonitored;
import com.vmware.vidm.accesscontrol.model.AuthorizationResult;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequestContext;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Class to provide resource handling of token grant
 */
@Profile("authz")
@Component
@Path("/acs/grant")
@Trace(useCase = "oauth2")
public class GrantResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(GrantResource.class);
    /**
     * A token that carries this scope marks the audited actor as an operator.
     */
    private static final String SCOPE_OPERATOR = "operator";

    /**
     * Supplies the tenant URI normalizer attached to the decoded authorize request.
     */
    @Autowired
    private AccessControlUriHelper uriHelper;
    /**
     * Produces the pair of redirect URL and authorization result for a granted request.
     */
    @Autowired
    private AuthorizeService authorizeService;

    /**
     * CSRF protection is disabled and token validation is enabled for this endpoint. isGranted
     * carries the user's consent. skipAddToken, requestId and userAgent are forwarded unchanged to
     * buildRequestContext.
     */
    @POST
    @CsrfProtectionDisabled
    @Consumes("application/x-www-form-urlencoded")
    @Operation(summary = "OAuth 2.0 grant endpoint",
            hidden = true)
    @ApiResponse(responseCode = "302",
            description = "Token grant successful.",
            content = @Content(mediaType = "*/*"))
    @TokenValidationEnabled
    @ResponseTimeMonitored
    public CompletableFuture<Void> post(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @FormParam("isGranted") final boolean isGranted,
            @FormParam("requestState") final String requestState,
            @FormParam("authorizeRequestStr") final String authorizeRequestStr,
            @Parameter(description = "Skip adding token to Token Service", hidden = true)
            @HeaderParam("vidm-skip-add-token") final boolean skipAddToken,
            @Parameter(description = "Request Id used for generating authorization code.", hidden = true)
            @HeaderParam("vidm-request-id") final UUID requestId,
            @Parameter(hidden = true)
            @HeaderParam("user-agent") final String userAgent
    ) {
        // The user agent is logged before the request body is decoded, so it is recorded even for
        // malformed requests.
        logUserAgentPostSanitization(userAgent);
        // fetchAuthorizeRequest runs synchronously while the first stage is built. A malformed
        // request therefore throws out of post itself instead of reaching the exceptionally
        // handler below.
        return CompletableFuture.completedFuture(fetchAuthorizeRequest(routingContext, authorizeRequestStr))
                .thenApplyAsync(authorizeRequest -> {
                    // The consent check runs after decoding, so a denied request still needs a
                    // decodable authorizeRequestStr to reach UserDeniedAuthorizationException.
                    if (!isGranted) {
                        throw new UserDeniedAuthorizationException();
                    }
                    return authorizeRequest;
                }, executor)
                .thenComposeAsync(
                        (authorizeRequest) -> buildRequestContextAndAuthorize(routingContext, authorizeRequest, skipAddToken, requestId, userAgent),
                        executor)
                .exceptionally((e) -> {
                    // Failures from the consent check, the context build, the tenant check or
                    // authorization all arrive here, typically wrapped in a CompletionException by
                    // the async stages.
                    log.error("Failed during authorize response generation", e);

                    // Fail the request and complete with null so that no redirect is sent.
                    routingContext.fail(e);

                    return null;
                })
                .thenAccept(authorizeResult -> {
                    // A null result after a failure, or a blank URL, sends nothing from this
                    // stage. Otherwise the response is a 302 whose Location is the left side of
                    // the pair. The right side is not used here.
                    if (authorizeResult != null && StringUtils.isNotBlank(authorizeResult.getLeft())) {
                        routingContext
                                .response()
                                .setStatusCode(302)
                                .putHeader(HttpHeaders.LOCATION, authorizeResult.getLeft())
                                .end();
                    }
                });
    }

    /**
     * Metrics, the granted flag, the audit context and the clientId logging attribute are all set
     * before the tenant check. They are therefore in place even when that check rejects the
     * request. authorize runs on the executor, and only after the tenant check has passed.
     */
    private CompletableFuture<Pair<String, AuthorizationResult>> buildRequestContextAndAuthorize(final RoutingContext routingContext,
                                                                                                 final AuthorizeRequest authorizeRequest,
                                                                                                 final boolean skipAddToken,
                                                                                                 final UUID requestId,
                                                                                                 final String userAgent) {
        return buildRequestContext(routingContext, skipAddToken, requestId, userAgent)
                .thenApply(authorizeRequestContext -> {
                        setCustomMetricsUseCase(routingContext);
                        // This is reached only after post has confirmed isGranted, so marking the
                        // request granted reflects the user's submitted consent.
                        authorizeRequest.setGranted(true);
                        setAuditContext(authorizeRequestContext.getToken());
                        addLoggingAttribute("clientId", authorizeRequest.getClientId());
                        return authorizeRequestContext;
                })
                .thenCompose(authorizeRequestContext -> validateTenantIdInRequestWithToken(authorizeRequestContext,
                    authorizeRequest)
                )
                .thenComposeAsync(authorizeRequestContext ->
                                authorizeService.authorize(authorizeRequestContext, authorizeRequest),
                        executor
                );
    }

    /**
     * Rejects the request with OAuth2ClientNotFoundException when the context has no token, or
     * when the token's tenant id differs from the request's tenant id ignoring case. For example,
     * "tenantA" and "TENANTA" pass. The exception is thrown inside the caller's thenCompose
     * function, so it fails the composed future rather than returning a failed one.
     */
    private CompletableFuture<AuthorizeRequestContext> validateTenantIdInRequestWithToken(
            AuthorizeRequestContext authorizeRequestContext,
            AuthorizeRequest authorizeRequest
    ) {
        if (authorizeRequestContext.getToken() == null
            || !authorizeRequestContext.getToken()
                .getTenantId()
                .equalsIgnoreCase(authorizeRequest.getTenantId())
        ) {
            log.warn("TenantId present in token is different from the one coming in request body.");
            throw OAuth2ClientNotFoundException.forClientId(authorizeRequest.getClientId());
        }
        return CompletableFuture.completedFuture(authorizeRequestContext);
    }

    /**
     * Copies the caller's identity from the token into the current audit context: tenant, user
     * name, subject, domain, operator flag, client, device and workspace.
     */
    private void setAuditContext(AuthToken authToken) {
        AuditContext auditContext = AuditContext.getOrCreate();
        auditContext
                .withTenantId(authToken.getTenantId())
                .withUserName(authToken.getUserName())
                .withUserUUID(authToken.getSubject())
                .withUserDomain(authToken.getDomain())
                .withActorOperator(authToken.hasScope(SCOPE_OPERATOR))
                .withClientId(authToken.getClientId())
                .withDeviceId(authToken.getDeviceId())
                .withWorkspaceId(authToken.getWorkspaceId());
    }

    /**
     * Decodes Base64 first and then parses the JSON into AuthorizeRequest. Only a Json
     * DecodeException is converted to a 400 WebApplicationException. Anything thrown by
     * Base64Utils.decode happens outside the try and is not converted.
     */
    private AuthorizeRequest fetchAuthorizeRequest(RoutingContext routingContext,
                                                   String authorizeRequestStr) {
        final String decodedAuthorizeRequestStr = Base64Utils.decode(authorizeRequestStr);
        try {
            AuthorizeRequest authorizeRequest = Json.decodeValue(decodedAuthorizeRequestStr, AuthorizeRequest.class);
            // The value stored on the routing context is whatever withTenantUriNormalizer returns,
            // while the method returns authorizeRequest itself.
            routingContext.put("AuthorizeRequest",
                               authorizeRequest.withTenantUriNormalizer(uriHelper.aTenantUriNormalizer(routingContext)));
            return authorizeRequest;
        } catch (DecodeException exception) {
            log.warn("Malformed grant request received.", exception);
            throw new WebApplicationException(Response.Status.BAD_REQUEST, exception);
        }
    }

    /**
     * Records the AUTHORIZE use case on the routing context for the response-time metrics.
     */
    private void setCustomMetricsUseCase(RoutingContext routingContext) {
        routingContext.put("ApiUseCase", ApiUseCase.AUTHORIZE);
    }

}
