/*
 * Serves the login endpoints: one GET that wipes stored user input, one GET that turns a long list
 * of query parameters into a LoginRequestMedia, and one POST that receives the same media as a
 * JSON body. Both login entry points converge on login, which validates the tenant, URL-decodes
 * and checks the token, and builds a RequestContext. It then either clears user information,
 * resumes with a relay state, or assembles a new LoginRequest enriched with domain and user hints
 * from cookies. Every branch hands its LoginResponse to loginResponseHandler, and each async stage
 * runs on the inherited executor.
 */
package com.vmware.vidm.federation.resource;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.ui.DomainSelectionRenderer;
import com.vmware.vidm.common.ui.UserNameFormRenderer;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.OTAToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.LoginRequestMedia;
import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.destination.DestinationInfo;
import com.vmware.vidm.federation.login.LoginRequest;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.resource.util.CookieHelper;
import com.vmware.vidm.federation.resource.util.ValidationUtil;
import com.vmware.vidm.federation.utils.ParamUtils;
import com.vmware.vidm.federation.validations.FederationValidationRunner;
import com.vmware.vidm.federation.validations.RelayStateConstraint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Login resource implementation using Vertx framework.
 */
@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/auth/login")
@Tag(name = "login", description = "Login endpoints")
@Validated
public class LoginResource extends AbstractLoginResource {

    private static final Logger log = LoggerFactory.getLogger(LoginResource.class);
    /**
     * Only '&' is passed as a separator when the raw query is parsed for the destination, so a ';'
     * inside the query stays part of a value.
     */
    private final static char QP_SEP_A = '&';

    /**
     * Supplies a domain name from a cookie, used only when the request brought no domain hint.
     */
    @Autowired
    private DomainSelectionRenderer domainSelectionRenderer;

    /**
     * Supplies a user name from a cookie, used only when the request brought no login prompt,
     * username or email hint.
     */
    @Autowired
    private UserNameFormRenderer userNameFormRenderer;

    /**
     * Used here only to filter the enrollment status cookie value; cookie clearing goes through
     * the static CookieHelper.clearCookies instead.
     */
    @Autowired
    private CookieHelper cookieHelper;

    /**
     * Filters the username, email and domain hints, and splits the destination into an accepted
     * value and an encoded invalid one.
     */
    @Autowired
    private ValidationUtil validationUtil;

    @Autowired
    private FederationValidationRunner validationRunner;

    /**
     * Clears the remember-me cookies, then asks loginEventService to drop user information and
     * auth context for the given login context and relay state, and renders the resulting
     * response. The tenant alias is resolved before the chain starts, so every stage uses the
     * resolved id. A blank relay state is passed on as null. Any failure in the chain is passed to
     * handleResourceException, whose result completes the returned future.
     */
    @GET
    @Path(value = "/input/clear")
    @ResponseTimeMonitored(apiUseCase = "login")
    @RateLimited(useCase = "login")
    @Operation(summary = "Endpoint to clear cached user input")
    @Trace(useCase = "login")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "If user input is cleared and prompt to collect user "
                    + "identifier or domain information"),
            @ApiResponse(responseCode = "302", description = "If user input is cleared and user is redirected to "
                    + "perform authentication") })
    public CompletableFuture<Void> clearUserInput(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(name = "loginContextId", description = "login context UUID referencing ongoing login session")
            @QueryParam("loginContextId") final UUID contextUuid,
            @Parameter(name = "relayState", description = "relay state UUID which combines legacy uuid and login "
                    + "context UUID if loginContextUuid is present")
            @QueryParam("relayState") @RelayStateConstraint final String relayState) {
        final String resolvedTenantId = getTenantIdByAlias(tenantId);
        return tenantValidationService.validateTenant(resolvedTenantId)
                .thenApplyAsync(none -> {
                    // Cookies are cleared on every call to this endpoint, unlike login, where
                    // clearing depends on the clearuserstore flag.
                    clearRememberMeCookies(routingContext);
                    return requestContextHelper.getRequestContextBuilder(routingContext).build();
                }, executor)
                .thenComposeAsync(requestContext -> loginEventService
                        .clearUserInformationAndAuthContext(resolvedTenantId, requestContext, contextUuid,
                                ParamUtils.blankAsNull(relayState)), executor)
                .thenComposeAsync(loginResponse -> loginResponseHandler.handle(routingContext, loginResponse),
                        executor)
                .exceptionally(exception -> handleResourceException(exception, routingContext));
    }


    /**
     * Collects the query parameters into a LoginRequestMedia, validates it and hands it to login,
     * the same path loginPost takes. Null Boolean flags stay null here; login treats null the same
     * as false.
     */
    @GET
    @OTAToken
    @ResponseTimeMonitored(apiUseCase = "login")
    @Operation(summary = "Endpoint to start login flow")
    @Trace(useCase = "login")
    @RateLimited(useCase = "login")
    @ApiResponses({
            @ApiResponse(responseCode = "302",
                    description = "User is redirected to perform authentication or to destination once login succeeds"),
            @ApiResponse(responseCode = "200", description = "If user is prompted for more information or if user "
                    + "is displayed a message in case of errors") })
    public CompletableFuture<Void> loginGet(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(name = "u", description = "User name hint, passed in if the user trying to login is known")
            @QueryParam("u") final String legacyUsernameHint,
            @Parameter(name = "email", description = "Email hint, passed in if email is used as identifier and if the "
                    + "user trying to login is known. If email hint presents, username hint will be ignored")
            @QueryParam("email") final String legacyEmailHint,
            @Parameter(name = "domain", description = "User domain hint, passed in if the domain of user trying to "
                    + "login in known")
            @QueryParam("domain") final String domainHint,
            @Parameter(name = "loginContextId", description = "login context UUID referencing ongoing login session")
            @QueryParam("loginContextId") final UUID contextUuid,
            @Parameter(name = "RelayState", deprecated = true,
                    description = "Redirect destination or relay state uuid referencing cached authentication "
                            + "information")
            @QueryParam("RelayState") final String relayState,
            @Parameter(name = "clearuserstore", description = "Whether to clear user domain selection & auth methods "
                    + "from request and cookie")
            @QueryParam("clearuserstore") final Boolean isClearUserDomainSelection,
            @Parameter(name = "skipOptionalVidmCheck", description = "If vIDM is not enabled (workspace is in MDM_ONLY "
                    + "mode), request with skipOptionalVidmCheck=true will allow admin login through vIDM")
            @QueryParam("skipOptionalVidmCheck") final Boolean skipOptionalVidmCheck,
            @Parameter(name = "forceNewAuthentication", description = "Whether to force re-authenticate")
            @QueryParam("forceNewAuthentication") final Boolean forceNewAuthentication,
            @Parameter(name = "forceAuthRequestedAuthnContext", description = "Auth info requested for re-authenticate")
            @QueryParam("forceAuthRequestedAuthnContext") final String forceAuthRequestedAuthInfo,
            @Parameter(name = "dest", description = "Request destination, only trusted destinations are allowed")
            @QueryParam("dest") final String destinationQueryParamDoNotUse,
            @Parameter(name = "resourceUuid", description = "Resource UUID")
            @QueryParam("resourceUuid") final UUID resourceUuid,
            @Parameter(name = "isWindows10EnrollmentFlow", description = "Whether request is part of "
                    + "Windows 10 enrollment flow")
            @QueryParam("isWindows10EnrollmentFlow") final Boolean isWindows10Enrollment,
            @Parameter(name = "token", description = "Use TokenAuth auth type with specified token")
            @QueryParam("token") final String token,
            @Parameter(name = "returnFailureResponse", description = "Indicates to redirect to destination if login "
                    + "fails (ignored if destination is missing)")
            @QueryParam("returnFailureResponse") final Boolean returnFailureResponse,
            @QueryParam("loginprompt") final String loginPrompt,
            @Parameter(name = "vcsauth", description = "Use VCS auth auth type when vcsauth=true")
            @QueryParam("vcsauth") final Boolean isVcsAuth,
            @Parameter(name = "orgId", description = "CSP org ID of the user")
            @QueryParam("orgId") final String orgId,
            @Parameter(name = "isDeviceEnrollmentFlow", description = "Whether request is device enrollment")
            @QueryParam("isDeviceEnrollmentFlow") final Boolean deviceEnrollment,
            @Parameter(name = "strictHints", description = "Whether user and domain hints should be enforced strictly "
                    + "when present and valid")
            @QueryParam("strictHints") final Boolean strictHints,
            @Parameter(name = "fido2Enrollment", description = "Whether request is for FIDO enrollment")
            @QueryParam("fido2Enrollment") final Boolean fido2Enrollment,
            @Parameter(name = "hubEnrollment", description = "Whether request is for HUB MFA enrollment")
            @QueryParam("hubEnrollment") final Boolean hubEnrollment,
            @Parameter(name = "udid", description = "udid of the device")
            @QueryParam("udid") final String deviceUdid,
            @Parameter(name = "uemOta", description = "UEM OTA for token Auth")
            @QueryParam("uemOta") final String uemOta,
            @Parameter(name = "ws1support", description = "Whether ws1-support-idp should be used")
            @QueryParam("ws1support") final Boolean isWs1SupportAuth) {

        // The destination is read from the raw query string with UTF-8 decoding. Names match
        // case-insensitively and the first match wins, so the query "Dest=x&dest=y" yields "x".
        // With no dest parameter at all the destination stays null.
        final String destination = URLEncodedUtils.parse(routingContext.request().query(), StandardCharsets.UTF_8,
            QP_SEP_A)
            .stream()
            .filter(nm -> nm.getName().equalsIgnoreCase("dest"))
            .map(nvp -> ParamUtils.nullAsEmpty(nvp.getValue()))
            .findFirst()
            .orElse(null);

        final String resolvedTenantId = getTenantIdByAlias(tenantId);
        // The username hint and login prompt have control characters removed and a blank email
        // hint becomes null, while the other fields are copied as received. Validation runs on the
        // executor, so if validate throws, this future completes exceptionally and login is never
        // entered.
        return CompletableFuture.supplyAsync(() -> (LoginRequestMedia) validationRunner.validate(
                        new LoginRequestMedia().withLegacyUsernameHint(ParamUtils.trimControlChars(legacyUsernameHint))
                                .withLegacyEmailHint(ParamUtils.blankAsNull(legacyEmailHint))
                                .withDomainHint(domainHint)
                                .withContextUuid(contextUuid)
                                .withRelayState(relayState)
                                .withClearUserDomainSelection(isClearUserDomainSelection)
                                .withForceNewAuthentication(forceNewAuthentication)
                                .withForceAuthRequestedAuthInfo(forceAuthRequestedAuthInfo)
                                .withResourceUuid(resourceUuid)
                                .withWindows10Enrollment(isWindows10Enrollment)
                                .withToken(token)
                                .withReturnFailureResponse(returnFailureResponse)
                                .withLoginPrompt(ParamUtils.trimControlChars(loginPrompt))
                                .withVcsAuth(isVcsAuth)
                                .withOrgId(orgId)
                                .withDeviceEnrollment(deviceEnrollment)
                                .withStrictHints(strictHints)
                                .withFido2Enrollment(fido2Enrollment)
                                .withHubEnrollment(hubEnrollment)
                                .withDeviceUdid(deviceUdid)
                                .withUemOta(uemOta)
                                .withDestination(destination)
                                .withSkipOptionalVidmCheck(skipOptionalVidmCheck)
                                .withWs1SupportAuth(isWs1SupportAuth)),
                executor)
                .thenCompose(loginRequestMedia -> login(routingContext, resolvedTenantId, loginRequestMedia));
    }

    /**
     * Shared by loginGet and loginPost. Stages run strictly in order: tenant validation, token
     * decoding and checking, optional cookie clearing, request context, the three-way branch, then
     * response handling. A failure in any of them skips the remaining stages and reaches the final
     * exceptionally handler.
     */
    protected CompletableFuture<Void> login(
            final RoutingContext routingContext,
            final String tenantId,
            final LoginRequestMedia loginRequestMedia) {

        // The token is URL-decoded before the base64 check, so an encoded value such as "ab%3D%3D"
        // is checked as "ab==". The check's return value is discarded; only a thrown error stops
        // the chain.
        return tenantValidationService.validateTenant(tenantId)
            .thenApplyAsync((none) -> validationRunner.validateBase64Token(
                    getUrlDecodedToken(loginRequestMedia.getToken())), executor)
            .thenApplyAsync((none) -> {
                // A null flag counts as false, so cookies are cleared only on an explicit true.
                if (Boolean.TRUE.equals(loginRequestMedia.getClearUserDomainSelection())) {
                    clearRememberMeCookies(routingContext);
                }

                return requestContextHelper
                    .getRequestContextBuilder(routingContext)
                    .build();
            }, executor)
            .thenComposeAsync(
            (RequestContext requestContext) -> {
                // The clear flag takes precedence over the relay state. With clearuserstore=true
                // and RelayState=abc, the clearing path runs and receives "abc", while a blank
                // relay state there is passed as null. Only when the flag is not true does a
                // non-blank relay state resume the login, and it is trimmed first.
                if (Boolean.TRUE.equals(loginRequestMedia.getClearUserDomainSelection())) {
                    return loginEventService
                        .clearUserInformationAndAuthContext(tenantId, requestContext,
                            loginRequestMedia.getContextUuid(),
                            ParamUtils.blankAsNull(loginRequestMedia.getRelayState()));
                } else if (StringUtils.isNotBlank(loginRequestMedia.getRelayState())) {
                    return loginEventService.loginWithRelayState(
                        tenantId, requestContext, loginRequestMedia.getRelayState().trim());
                } else {
                    // With neither the flag nor a relay state, a new LoginRequest is built on the
                    // executor. The domain cookie hint is applied first and the user cookie hint
                    // second, and then beginNewLogin starts a fresh login with the result.
                    return CompletableFuture.supplyAsync(
                        () -> {
                            // The destination is split into an accepted value and an encoded
                            // invalid one; either may be absent, and each is stored as null when
                            // absent or blank.
                            final DestinationInfo destinationInfo =
                                    validationUtil.getDestinationAndEncodedInvalidDestination(
                                            loginRequestMedia.getDestination());

                            // Boolean flags default to false when null, and hints pass through
                            // validationUtil's filters before blank values become null.
                            // tempLoginToken is not a field of the media object, so it is read
                            // from the request parameters for both GET and POST. The enrollment
                            // status comes from the ENROLLMENT_STATUS cookie.
                            return new LoginRequest()
                                .withRequestParameters(getParametersMap(loginRequestMedia.getToken(),
                                        loginRequestMedia.getVcsAuth(), loginRequestMedia.getOrgId(),
                                        loginRequestMedia.getDeviceEnrollment(),
                                        loginRequestMedia.getStrictHints(),
                                        loginRequestMedia.getFido2Enrollment(),
                                        loginRequestMedia.getHubEnrollment(),
                                        loginRequestMedia.getUemOta(),
                                        loginRequestMedia.getDeviceUdid(),
                                        loginRequestMedia.getWs1SupportAuth(),
                                        routingContext.request().getParam("tempLoginToken")))
                                .withUserIdentifierHint(ParamUtils.blankAsNull(loginRequestMedia.getLoginPrompt()))
                                .withLegacyUsernameHint(
                                    ParamUtils.blankAsNull(
                                        validationUtil.filterLegacyUsernameHint(
                                            loginRequestMedia.getLegacyUsernameHint()
                                        )
                                    )
                                )
                                .withLegacyEmailHint(
                                        ParamUtils.blankAsNull(
                                                validationUtil.filterLegacyEmailHint(
                                                        loginRequestMedia.getLegacyEmailHint()
                                                )
                                        )
                                )
                                .withDomainHint(ParamUtils.blankAsNull(
                                    validationUtil.filterDomainHint(loginRequestMedia.getDomainHint())))
                                .withResourceUuid(loginRequestMedia.getResourceUuid())
                                .withForceNewAuthentication(
                                    Optional.ofNullable(
                                        loginRequestMedia.getForceNewAuthentication()).orElse(false)
                                )
                                .withForceAuthRequestContext(
                                    ParamUtils.blankAsNull(
                                        loginRequestMedia.getForceAuthRequestedAuthInfo()
                                    )
                                )
                                .withDestination(
                                        ParamUtils.blankAsNull(destinationInfo.getDestination().orElse(null))
                                )
                                .withEncodedInvalidDestination(ParamUtils.blankAsNull(destinationInfo
                                        .getEncodedInvalidDestination().orElse(null)))
                                .withIsWindows10Enrollment(
                                    Optional.ofNullable(
                                        loginRequestMedia.getWindows10Enrollment())
                                        .orElse(false))
                                .withReturnFailureResponse(
                                        Optional.ofNullable(
                                                loginRequestMedia.getReturnFailureResponse())
                                                .orElse(false)
                                )
                                .withEnrollmentStatus(getEnrollmentStatusFromCookie(routingContext));
                        }, executor)
                    .thenComposeAsync(
                            (LoginRequest loginRequest) -> setDomainFromCookieIfPresent(routingContext, loginRequest),
                            executor)
                    .thenComposeAsync(loginRequest -> setUserHintFromCookieIfPresent(routingContext, loginRequest),
                            executor)
                    .thenCompose(loginRequest -> loginEventService.beginNewLogin(tenantId, loginRequest, requestContext));
                }
            }, executor)
                .thenComposeAsync((loginResponse) -> loginResponseHandler.handle(routingContext, loginResponse),
                        executor)
                .exceptionally(exception -> {
                    // The exception is cleansed before it is passed to routingContext.fail.
                    // Returning null completes the returned future normally, so failures surface
                    // only through the routing context.
                    exception = ExceptionUtils.cleanse(exception);
                    routingContext.fail(exception);
                    return null;
                });
    }

    /**
     * Returns null when no ENROLLMENT_STATUS cookie is sent; otherwise it returns whatever
     * cookieHelper yields after checking the cookie value against the routing context.
     */
    @Nullable
    private String getEnrollmentStatusFromCookie(final RoutingContext routingContext) {
        return Optional.ofNullable(routingContext.request().getCookie("ENROLLMENT_STATUS"))
            .map(cookie -> cookieHelper.filterInvalidEnrollmentStatusCookie(cookie.getValue(), routingContext))
            .orElse(null);
    }

    @POST
    @Consumes("application/vnd.vmware.vidm.federation.login+json")
    @Operation(summary = "Post endpoint to start login flow")
    @Trace(useCase = "login")
    @RateLimited(useCase = "login")
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = LoginRequestMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "302",
                    description = "Login succeeds or fails, and redirect to a certain URL"),
            @ApiResponse(responseCode = "200", description = "If user is prompted for more information or if user "
                    + "is displayed a message in case of errors"),
            @ApiResponse(responseCode = "400",
                    description = "Request contains invalid information or misses minimum information for "
                            + "authentication") })
    public CompletableFuture<Void> loginPost(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Valid final LoginRequestMedia loginRequestMedia) {
        return CompletableFuture.supplyAsync(() -> getTenantIdByAlias(tenantId), executor)
                .thenCompose((String resolvedTenantId) -> {
                // Logs the tenant id as received, before alias resolution.
                log.debug("Going login with POST endpoint for tenant: {}", tenantId);
                return login(routingContext, resolvedTenantId, loginRequestMedia);
        });
    }

    /**
     * Clears the cookies named DN, UIN and UN through the static helper. clearUserInput calls this
     * every time; login calls it only when clearuserstore is true.
     */
    private void clearRememberMeCookies(final RoutingContext routingContext) {
        log.debug("Clearing remember me cookies");
        CookieHelper.clearCookies(
                routingContext,
                "DN",
                "UIN",
                "UN");
    }

    /**
     * Fills the domain hint from a cookie only when the request has none. The lookup runs on the
     * executor, and the same LoginRequest instance is mutated and returned, so later stages see
     * the change.
     */
    private CompletableFuture<LoginRequest> setDomainFromCookieIfPresent(
            final RoutingContext routingContext,
            final LoginRequest loginRequest) {
        // isEmpty treats both null and "" as missing; a non-empty hint always wins over the
        // cookie.
        if (StringUtils.isEmpty(loginRequest.getDomainHint())) {
            return CompletableFuture.supplyAsync(
                () -> domainSelectionRenderer.getDomainNameFromCookie(routingContext), executor)
                    .thenAccept(optionalDomain -> optionalDomain.ifPresent((domainName) -> {
                        log.debug("Domain hint from cookie: {}", domainName);
                        loginRequest.withDomainHint(domainName);
                    }))
                    .thenApply(ignored -> loginRequest);
        } else {
            return CompletableFuture.completedFuture(loginRequest);
        }
    }

    /**
     * Fills the user identifier hint from a cookie only when the identifier, legacy username and
     * legacy email hints are all blank, so any explicit hint suppresses the cookie. The cookie
     * value is stored as the identifier hint, never as a legacy hint. The same instance is mutated
     * and returned, as in the domain step that runs before this one.
     */
    private CompletableFuture<LoginRequest> setUserHintFromCookieIfPresent(
            final RoutingContext routingContext,
            final LoginRequest loginRequest) {
        if ((StringUtils.isBlank(loginRequest.getUserIdentifierHint()))
                && (StringUtils.isBlank(loginRequest.getLegacyUsernameHint()))
                && (StringUtils.isBlank(loginRequest.getLegacyEmailHint()))) {

            return CompletableFuture.supplyAsync(
                    () -> userNameFormRenderer.getUserNameFromCookie(routingContext), executor)
                    .thenAccept(optionalUserName -> optionalUserName.ifPresent((userName) -> {
                        log.debug("User identifier hint from cookie: {}", userName);
                        loginRequest.withUserIdentifierHint(userName);
                    }))
                    .thenApply(ignored -> loginRequest);
        } else {
            return CompletableFuture.completedFuture(loginRequest);
        }
    }

    /**
     * Turns a Boolean into a map value. TRUE gives "true", while FALSE and null both give null, so
     * a flag sent as false cannot be told apart from an absent one.
     */
    private String getBooleanParameterValue(Boolean parameterKey) {
        if (parameterKey != null && parameterKey) {
            return parameterKey.toString();
        } else {
            return null;
        }
    }

    /**
     * Blank input, including null, is returned unchanged. Otherwise the token is decoded as UTF-8
     * form encoding, so "a%2Bb" becomes "a+b" and a literal "+" becomes a space. The checked
     * UnsupportedEncodingException is rethrown as InvalidLoginRequestException. A malformed escape
     * such as "%zz" makes URLDecoder throw IllegalArgumentException, which propagates unchanged.
     */
    @VisibleForTesting
    protected String getUrlDecodedToken(final String urlEncodedToken) {
        if (StringUtils.isBlank(urlEncodedToken)) {
            return urlEncodedToken;
        } else {
            try {
                return URLDecoder.decode(urlEncodedToken, StandardCharsets.UTF_8.name());
            } catch (final UnsupportedEncodingException e) {
                log.error("Token could not be url decoded");
                throw new InvalidLoginRequestException("Token could not be url decoded");
            }
        }
    }

    /**
     * Builds the request parameter map for the new LoginRequest. The ten keys from token through
     * ws1support are always present, holding null for absent strings and for flags that are not
     * true. For example, vcsauth=true with nothing else gives vcsauth "true" and nine null
     * entries.
     */
    private Map<String, String> getParametersMap(
            String token,
            Boolean isVcsAuth,
            String orgId,
            Boolean deviceEnrollment,
            Boolean strictHints,
            Boolean fido2Enrollment,
            Boolean hubEnrollment,
            String uemOta,
            String deviceUdid,
            Boolean isWs1SupportAuth,
            String tempLoginToken) {

        final Map<String, String> parameters = new HashMap<>();

        parameters.put("token", token);
        parameters.put("vcsauth", getBooleanParameterValue(isVcsAuth));
        parameters.put("orgId", orgId);
        parameters.put("isDeviceEnrollmentFlow", getBooleanParameterValue(deviceEnrollment));
        parameters.put("strictHints", getBooleanParameterValue(strictHints));
        parameters.put("fido2Enrollment", getBooleanParameterValue(fido2Enrollment));
        parameters.put("hubEnrollment", getBooleanParameterValue(hubEnrollment));
        parameters.put("udid", deviceUdid);
        parameters.put("uemOta", uemOta);
        parameters.put("ws1support", getBooleanParameterValue(isWs1SupportAuth));

        // An absent or empty temp login token leaves the key out entirely, unlike the other
        // parameters, which are present even when null.
        if (Strings.isNotEmpty(tempLoginToken)) {
            parameters.put("tempLoginToken", tempLoginToken);
        }

        return parameters;
    }

}
