/*
 * Handles the OAuth 2.0 authorize request: it turns the validated query parameters and headers
 * into an AuthorizeRequest, passes it with a request context to the authorization service, and
 * answers with a redirect. Work moves through one CompletableFuture chain. On the executor, the
 * chain resolves the tenant name and builds the request. It then runs the optional test-login
 * token check, builds the request context and calls the service. After that it starts the
 * test-login final step and writes a 302 when a redirect is returned. The routing context is
 * shared state throughout: the chain stores the request and use case in it, reads the
 * tempLoginToken parameter from it twice, and hands any failure to it. The two test-login helpers
 * must keep their order around the service call: validation runs before authorization, and the
 * final step starts after it.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.AuthorizeService;
import com.vmware.vidm.accesscontrol.TenantAliasService;
import com.vmware.vidm.accesscontrol.auth.AuthConstants;
import com.vmware.vidm.accesscontrol.exceptions.TestLoginTokenExpiredException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.metrics.ApiUseCase;
import com.vmware.vidm.accesscontrol.metrics.ResponseTimeMonitored;
import com.vmware.vidm.accesscontrol.model.AuthorizationResult;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.CodeChallengeMethod;
import com.vmware.vidm.accesscontrol.model.OAuth2Prompt;
import com.vmware.vidm.accesscontrol.model.validator.EnumValue;
import com.vmware.vidm.accesscontrol.model.validator.RedirectUrl;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.accesscontrol.util.OAuth2FlowUtil;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.validation.ResponseTypeConstraint;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.OTAToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.core.http.HttpHeaders;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * AuthorizationResource corresponds to the 'authorize' endpoint used in the OAuth 2.0
 * authorization code grant flow.
 */
@Validated
@Profile("authz")
@Component
@Path("/acs/authorize")
@Tags({@Tag(name = "Authentication", description = "Identity Broker API endpoints used in authentication flows"),
        @Tag(name = "oauth2", description = "Endpoints defined by OAuth 2.0. For more information, check the specification: https://www.rfc-editor.org/rfc/rfc6749.")})
@Trace(useCase = "oauth2")
@RateLimited(useCase = "authorize")
public class AuthorizationResource extends AbstractBaseResource {

    // One logger for the class. The two debug guards in authorize check its level so that toString
    // output is built only when debug logging is on.
    private static final Logger log = LoggerFactory.getLogger(AuthorizationResource.class);
    // Same name as the @HeaderParam on requestId. It is used only as the label in the debug log,
    // so keep the two in step.
    private static final String CUSTOM_REQUEST_ID_HEADER = "vidm-request-id";

    // Called once per request, after the test-login check and the context build. The left side of
    // the pair it returns decides whether authorize writes a 302 or leaves the response alone.
    @Autowired
    private AuthorizeService authorizeService;
    // Used only to build a tenant URI normalizer from the current routing context. The normalizer
    // is attached to each AuthorizeRequest before it is stored in the context.
    @Autowired
    AccessControlUriHelper uriHelper;
    // Turns the tenantId from the path into the tenant name that the request carries. The lookup
    // runs inside the executor stage, so anything it throws reaches the exceptionally handler
    // rather than the caller.
    @Autowired
    TenantAliasService tenantAliasService;
    // Used on both sides of the service call. Before it, the service validates the token and
    // records a step for an expired one. After it, the service looks the token up again and adds a
    // final step. Neither use can fail the authorize chain.
    @Autowired
    private TestLoginValidationService testLoginValidationService;

    // Entry point of the authorization code flow. The parameter annotations are checked before the
    // body runs. The body then resolves the tenant and builds the request, applies any test-login
    // token, builds the request context and calls authorizeService. It answers with a 302 only
    // when the service returns a non-blank redirect. Any failure along the chain ends in
    // routingContext.fail.
    @CsrfProtectionDisabled
    @GET
    @Produces("application/json")
    @OTAToken
    @Operation(
            summary = "The OAuth 2.0 authorization endpoint",
            description = "This is the starting point of the OAuth 2.0 flow to authenticate end users from your application." +
                    "This authorization endpoint complies with the OAuth 2.0 specifications and must be" +
                    " used by clients to authenticate users and obtain an authorization code." +
                    " To use this endpoint, your application must be registered as an OAuth 2.0 client in Identity Broker and have the" +
                    " 'authorization_code' grant type enabled."
    )
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "The authorization request was successful.",
                    content = @Content(
                            schema = @Schema(implementation = com.vmware.vidm.common.vertx.Response.class)
                    )

            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The authorization request failed. The error can be any of those: no client_id has been specified," +
                            " the client_id does not exist, the redirect_uri has not been specified or does not match." +
                            " The error message will contain 'error' and 'error_description' fields. See the OAuth2.0 spec for further details."
            )
    })
    @TokenValidationEnabled
    @ResponseTimeMonitored
    public CompletableFuture<Void> authorize(@Parameter(hidden = true) final RoutingContext routingContext,
                                             @Parameter(description = "Specifies the callback endpoint in your application that will receive the authorization code." +
                                                     " It must match the redirect_uri defined in your OAuth2.0 client registration in Identity Broker." +
                                                     " When sending the redirect_uri as a URL parameter it has to be URL encoded.",
                                                     example = "https://example-app.com/redirect?auth%3Doauth",
                                                     required = true)
                                             @QueryParam("redirect_uri") @Valid
                                             @NotBlank(message = "oauth2.request.invalid.redirecturl")
                                             @Size(max = AuthConstants.REDIRECT_URI_MAX_LENGTH, message = "oauth2.request.invalid.redirecturl")
                                             @RedirectUrl(message = "oauth2.request.invalid.redirecturl")
                                             final String redirectUri,
                                             @Parameter(
                                                     description = "This is the identifier of the OAuth 2.0 client that was registered in Identity Broker.",
                                                     example = "Example_AppID",
                                                     required = true)
                                             @QueryParam("client_id") @Valid
                                             @NotBlank(message = "oauth2.required.client.id")
                                             @AllowedCharConstraint(max = 256,
                                                     allowedCharPattern = "a-zA-Z0-9\\-_.@",
                                                     message = "oauth2.client.invalid.id",
                                                     flag = "inputValidationFeatureFlag")
                                             final String clientId,
                                             @Parameter(
                                                     description = "Specifies how the application should receive the " +
                                                             "authorization response. Supported response_type: 'code', 'id_token', 'id_token token', 'code id_token', " +
                                                             "'code token', 'code id_token token'.",
                                                     example = "code id_token",
                                                     required = true)
                                             @QueryParam("response_type") @ResponseTypeConstraint
                                             final String responseType,
                                             @Parameter(
                                                     description = "A random string that your application generates and that will be sent back as a parameter" +
                                                             " during the URI redirection.",
                                                     example = "5aPY-C1JSeyTiUPWV_DLDw"
                                             )
                                             @QueryParam("state") @Valid
                                             @Size(max = 2048, message = "state.invalid.length")
                                             final String state,
                                             @Parameter(
                                                     description = "Optional list of scopes separated by a space and is URL encoded. The scopes must be equivalent or a subset of the scopes defined in the OAuth2.0 client." +
                                                             " Scopes that doesn't match any of the scopes defined in the OAuth2.0 client will be ignored. If omitted or empty," +
                                                             " the scopes defined in the OAuth2.0 client will be used.",
                                                     example = "openid+profile+email+user"
                                             )
                                             @QueryParam("scope")
                                             @AllowedCharConstraint(max = AuthConstants.SCOPE_MAX_LENGTH,
                                                     allowedCharPattern = "a-zA-Z0-9\\-\":\\s_.+",
                                                     message = "oauth2.invalid.scope",
                                                     flag = "inputValidationFeatureFlag")
                                             final String scope,
                                             @Parameter(
                                                     description = "Specifies the user's domain. If this parameter is specified, the login screen will skip the" +
                                                             " domain selection page. This can be used when it is known that a single domain is used or the domain information" +
                                                             " can be inferred automatically (from the username for example). This is a Identity Broker optional parameter and is not " +
                                                             "in the OAuth 2.0 specification. ",
                                                     example = "example.com"
                                             )
                                             @QueryParam("domain") @AllowedCharConstraint(max = 256,
                                                     allowedCharPattern = "a-zA-Z0-9+\\-_.@\\s",
                                                     message = "domain.invalid",
                                                     flag = "inputValidationFeatureFlag")
                                             final String domain,
                                             @Parameter(
                                                     description = "Specifies the user's login. In case your application already knows what user is going to login," +
                                                             " and Identity Broker will have to pass this user to a third-party IdP, then adding this" +
                                                             " parameter will send the username as part of the SAML request. This is a Identity Broker optional " +
                                                             "parameter and is not in the OAuth 2.0 specification."
                                             )
                                             @QueryParam("u")
                                             @UserIdentifierConstraint(max = 150,
                                                     message = "username.invalid",
                                                     flag = "inputValidationFeatureFlag")
                                             final String username,
                                             @Parameter(
                                                     description = "Hint to the Authorization Server about the login identifier the End-User might use to log in " +
                                                             "(if necessary). This hint can be used by an RP if it first asks the End-User for their e-mail address (or other identifier) " +
                                                             "and then wants to pass that value as a hint to the discovered authorization service. This is a optional" +
                                                             " parameter prescribed in OpenID Connect specification."
                                             )
                                             @QueryParam("login_hint") @AllowedCharConstraint(max = 256,
                                                     allowedCharPattern = "\\p{L}0-9\\-_.@\\'\\s&#!",
                                                     message = "login.hint.invalid",
                                                     flag = "inputValidationFeatureFlag")
                                             final String loginHint,
                                             @Parameter(
                                                     description = "String value used to associate a Client session with an ID Token, and to mitigate replay attacks." +
                                                             " The value is passed through unmodified from the Authentication Request to the ID Token." +
                                                             " If present in the ID Token, Clients MUST verify that the nonce Claim Value is equal to the value of the nonce parameter" +
                                                             " sent in the Authentication Request. If present in the Authentication Request, Authorization Servers MUST include a nonce" +
                                                             " Claim in the ID Token with the Claim Value being the nonce value sent in the Authentication Request." +
                                                             " Authorization Servers SHOULD perform no other processing on nonce values used. The nonce value is a case sensitive string."
                                             )
                                             @QueryParam("nonce") @Valid
                                             @Size(max = 1024, message = "nonce.invalid.length")
                                             final String nonce,
                                             @Parameter(
                                                     description = "Specifies whether to prompt the user for re-authentication or consent. Supported prompt values:" +
                                                             "'login' - Redirects the user to authenticate regardless if they have already authenticated or not." +
                                                             " 'none' - Returns a response with error code 'login_required' when the user is not authenticated.",
                                                     example = "login"
                                             )
                                             @QueryParam("prompt")
                                             @EnumValue(enumClass = OAuth2Prompt.class, message = "prompt.invalid")
                                             final String prompt,
                                             @Parameter(
                                                     description = "Maximum Authentication Age. Specifies the allowable elapsed time in seconds since the last" +
                                                             " time the End-User was actively authenticated."
                                             )
                                             @QueryParam("max_age") @Valid @PositiveOrZero(message = "max.age.invalid")
                                             final Long maxAge,
                                             @Parameter(
                                                     description = "Space-separated string that specifies the acr values that the Authorization Server is being requested to use" +
                                                             " for processing this Authentication Request, with the values appearing in order of preference." +
                                                             " On Identity Broker currently we support only single authentication method and if multiple" +
                                                             " authentication methods are provided, only the first one will be considered, others will be rejected."
                                             )
                                             @QueryParam("acr_values") @AllowedCharConstraint(max = 500, allowedCharPattern = "a-zA-Z0-9\\-_.:@\\s",
                                                     message = "acr.values.invalid", flag = "inputValidationFeatureFlag")
                                             final String acrValues,
                                             @Parameter(description = "The failure context id of the request")
                                             @QueryParam("failureContextId")
                                             final UUID failureContextId,
                                             @Parameter(
                                                     description = "Specifies the code_challenge to be associated with the authorization code.",
                                                     example = "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM"
                                             )
                                             @QueryParam("code_challenge") @AllowedCharConstraint(max = 128,
                                                     allowedCharPattern = "a-zA-Z0-9\\-_.~", message = "code.challenge.invalid")
                                             final String codeChallenge,
                                             @Parameter(
                                                     description = "The method used to transform the code_verifier to code_challenge. Currently, only S256 is supported by the authorization server.",
                                                     example = "S256"
                                             )
                                             @QueryParam("code_challenge_method") @EnumValue(enumClass = CodeChallengeMethod.class,
                                                     message = "code.challenge.method.invalid")
                                             final String codeChallengeMethod,
                                             @Parameter(hidden = true, description = "Skip adding token to Token Service")
                                             @HeaderParam("vidm-skip-add-token") final boolean skipAddToken,
                                             @Parameter(hidden = true, description = "The request ID used for generating authorization code.")
                                             @HeaderParam("vidm-request-id") final UUID requestId,
                                             @Parameter(hidden = true) @HeaderParam("user-agent") final String userAgent,
                                             @Parameter(hidden = true) @TenantId String tenantId) {
        // Runs on the calling thread before any work goes to the executor, so these values are
        // logged even when tenant resolution or a later stage fails.
        log.info("redirect url : {}, client id : {}, response type : {}, scope : {}, domain : {}," +
                        " u : {}, login_hint : {}, acr values : {}", redirectUri, clientId, responseType, scope,
                domain, username, loginHint, acrValues);
        // Runs on the calling thread with the raw user-agent header before the chain starts, so it
        // runs even when tenant lookup later fails. The same raw value is passed on to
        // buildRequestContext further down.
        logUserAgentPostSanitization(userAgent);
        // Tenant lookup and request building run on executor. An exception thrown in this lambda
        // completes the chain exceptionally and reaches the exceptionally handler below.
        return CompletableFuture.supplyAsync(() -> {
            // The resolved name, not the raw tenantId from the path, is what the AuthorizeRequest
            // carries.
            final String resolvedTenantId = tenantAliasService.fetchTenantName(tenantId);
            // response_type is split on spaces, so "code id_token" becomes the list [code,
            // id_token].
            AuthorizeRequest authorizeRequest =
                    new AuthorizeRequest(resolvedTenantId, clientId, OAuth2Util.parseSpaceSeparatedString(responseType), redirectUri);

            // Only the first acr value is used. For "urn:a urn:b" only "urn:a" is forwarded. An
            // empty list yields an empty string, not null.
            List<String> acr = OAuth2Util.parseSpaceSeparatedString(acrValues);

            // state and nonce are stored in encoded form, while scope is stored as a list split on
            // spaces. maxAge, prompt, codeChallenge and codeChallengeMethod are passed as
            // received, so they may be null when absent.
            authorizeRequest.
                    withPrompt(prompt).
                    withScope(OAuth2Util.parseSpaceSeparatedString(scope)).
                    withEncodedState(OAuth2FlowUtil.getEncodedString(state)).
                    withMaxAge(maxAge).
                    withDomain(domain).
                    withUsername(username).
                    withLoginHint(loginHint).
                    withEncodedNonce(OAuth2FlowUtil.getEncodedString(nonce)).
                    withAcrValues(acr.isEmpty() ? "" : acr.get(0)).
                    withTenantUriNormalizer(uriHelper.aTenantUriNormalizer(routingContext)).
                    withFailureContextId(failureContextId).
                    withCodeChallenge(codeChallenge).
                    withCodeChallengeMethod(codeChallengeMethod);

            // These key strings are how anything else handling this context finds the request and
            // use case. Renaming them breaks any code that reads them.
            routingContext.put("AuthorizeRequest", authorizeRequest);
            // Both keys are written inside the first stage, so they stay in the context when a
            // later stage fails. They are missing only if tenant lookup or request building throws
            // first.
            routingContext.put("ApiUseCase", ApiUseCase.AUTHORIZE);
            // Added only after the request is built, so a failing tenant lookup leaves no clientId
            // logging attribute. The value is the raw client_id query parameter.
            addLoggingAttribute("clientId", clientId);
            // The guard skips building toString() and the header string when debug logging is off.
            if (log.isDebugEnabled()) {
                // Null when the vidm-request-id header is absent, and it is logged as null.
                String customRequestIdHeader = getCustomRequestIdHeader(requestId);
                // Logged after every builder call, so the output shows the final request,
                // including the first acr value and the attached normalizer, as AuthorizeRequest's
                // own toString renders them.
                log.debug(authorizeRequest.toString());
                // The label comes from the constant, so the line reads as the header name, a colon
                // and the UUID. When the header is missing it reads as the header name followed by
                // null.
                log.debug("{}: {}", CUSTOM_REQUEST_ID_HEADER, customRequestIdHeader);
            }
            // The next stage applies the test-login token before the request context is built.
            // That check never fails the chain, so authorization always proceeds past it.
            return authorizeRequest;
        }, executor).thenCompose(authorizeRequest -> checkForTestLoginToken(routingContext, authorizeRequest))
                .thenComposeAsync(authorizeRequest -> buildRequestContext(routingContext, skipAddToken, requestId, userAgent)
                        .thenComposeAsync(authorizeRequestContext -> {
                            // The context is built from the skip-add-token flag, the request id
                            // and the user-agent taken from the headers. It is logged before the
                            // service call, so it still appears when authorize fails.
                            if (log.isDebugEnabled()) {
                                log.debug(authorizeRequestContext.toString());
                            }
                            // The result is a pair whose left side is the redirect URI used below.
                            // The right side is not read here.
                            return authorizeService.authorize(authorizeRequestContext, authorizeRequest);
                        }, executor)
                        .thenApply(authorizationResultPair -> checkForTestLoginTokenAndAddFinalValidationStep(routingContext, authorizationResultPair))
                        .thenAccept(authorizationResultPair -> {
                            // Read after the test-login final step has been started but not
                            // awaited. The 302 can therefore go out before addFinalStep has
                            // finished.
                            String authorizeRedirectUri = authorizationResultPair.getLeft();
                            // With a blank or null redirect, nothing is written and the response
                            // is not ended here. The response is then left to whatever
                            // authorizeService did.
                            if (StringUtils.isNotBlank(authorizeRedirectUri)) {
                                // Writes the status, a single Location header and ends the
                                // response. Once it returns, the future completes normally with no
                                // value and the exceptionally handler does not run.
                                routingContext.response()
                                        .setStatusCode(302)
                                        .putHeader(HttpHeaders.LOCATION, authorizeRedirectUri)
                                        .end();
                            }
                        }), executor)
                .exceptionally(e -> {
                    // The cleansed throwable only chooses how the failure is logged. The original
                    // e is what goes to routingContext.fail.
                    final Throwable throwable = ExceptionUtils.cleanse(e);
                    // An invalid token is logged without a stack trace, while other failures log
                    // the full exception.
                    if (throwable instanceof InvalidTokenException) {
                        // This branch logs only a fixed message. The token failure's stack trace
                        // and message do not reach the log, while the failure itself still goes to
                        // routingContext.fail below.
                        log.warn("failed during authorize due to invalid token");
                    } else {
                        // Logs e rather than the cleansed throwable, so the trace includes
                        // whatever wrapper the chain put around the underlying failure.
                        log.warn("failed during authorize", e);
                    }
                    // The failure is handed to the routing context's failure handling. This
                    // handler writes no response itself, whatever the cause was.
                    routingContext.fail(e);
                    // The future is CompletableFuture<Void>, so null is the only value to return
                    // once the failure is handed over.
                    return null;
                });
    }

    // Fire-and-forget. The token lookup and addFinalStep are not awaited, and their failures are
    // swallowed by exceptionally(ex -> null). The method always returns the given pair unchanged.
    private Pair<String, AuthorizationResult> checkForTestLoginTokenAndAddFinalValidationStep(RoutingContext routingContext, Pair<String, AuthorizationResult> authorizationResultPair) {
        // Reads the same tempLoginToken parameter that checkForTestLoginToken read before
        // authorization, so the two helpers act on the same value.
        Optional<String> tokenInRequest = getTempLoginTokenFromContext(routingContext);
        // Uses the plain lookup, not the validating one, and passes true to addFinalStep. This
        // runs only after authorizeService has produced a result, so requests that failed earlier
        // never reach this step.
        tokenInRequest.ifPresent(token -> testLoginValidationService.getTestLoginToken(token)
                .thenAccept(testLoginToken -> testLoginValidationService.addFinalStep(testLoginToken, true))
                .exceptionally(ex -> null));
        // The pair passes through untouched, so the next stage reads the same redirect URI that
        // authorizeService produced.
        return authorizationResultPair;
    }

    // Completes at once with the same request when no tempLoginToken parameter is present. When
    // one is present, validation failure never fails the chain. The same AuthorizeRequest is
    // returned either way.
    @NotNull
    private CompletableFuture<AuthorizeRequest> checkForTestLoginToken(RoutingContext routingContext, AuthorizeRequest authorizeRequest) {
        // When this is empty, no call is made to the validation service and the request goes
        // straight on to the context build.
        Optional<String> tokenInRequest = getTempLoginTokenFromContext(routingContext);
        // Optional.map turns a present token into the validation future. orElseGet supplies an
        // already completed future for the no-token case, so the thenCompose in authorize does not
        // wait in that case.
        return tokenInRequest
                .map(token -> testLoginValidationService.validateAndGetTestLoginToken(token)
                .exceptionally((throwable) -> {
                    // The expired case is recognised only on the throwable's cause. Only an
                    // expired-token cause records a step, and every other failure is dropped.
                    Throwable cause = throwable.getCause();
                    // For example, a failure whose cause is a TestLoginTokenExpiredException
                    // records a step. An exception with no cause gives null from getCause, and
                    // instanceof on null is false, so nothing is recorded.
                    if (cause instanceof TestLoginTokenExpiredException expiredException) {
                        // Runs inside the exceptionally handler, so the step is recorded before
                        // thenApply hands the request to the next stage.
                        testLoginValidationService.addExpiredTokenStep(expiredException);
                    }
                    // Null stands in for the missing token. The thenApply after it ignores its
                    // argument and returns the original AuthorizeRequest, so the chain completes
                    // normally.
                    return null;
                })
                .thenApply(testLoginToken -> authorizeRequest)
                ).orElseGet(() -> CompletableFuture.completedFuture(authorizeRequest));
    }

    // Returns null when the header was absent, so callers must accept a null string.
    private String getCustomRequestIdHeader(UUID requestId) {
        // A present UUID becomes its standard 36-character hyphenated text, the same form that
        // UUID.toString gives anywhere else.
        return requestId != null ? requestId.toString() : null;
    }

    // An empty Optional when the request has no tempLoginToken parameter. Any value present, even
    // an empty one, counts as a token.
    private static Optional<String> getTempLoginTokenFromContext(RoutingContext routingContext) {
        // getParam returns null when the parameter is absent, and ofNullable turns that into an
        // empty Optional. Being static and reading only the request, it gives both test-login
        // helpers the same answer for one request.
        return Optional.ofNullable(routingContext.request().getParam("tempLoginToken"));
    }

}
