/*
 * Turns a failure raised during login into an HTTP response on the Vert.x routing context: an
 * error page, a page that asks for more input, or a 302 redirect. handleFederationException first
 * detaches the failure from the context. It then unwraps a LoginFailedException, which clears
 * cookies and supplies the login context id, and sends an access denial during a valid test login
 * to the test-login callback. After that it dispatches on the exception type. Access denials go to
 * handleAccessDeniedException, which picks a config-error page, a no-cookies page, a custom denial
 * page, a failure redirect or the generic denied page. Any other type goes to
 * handleUnexpectedException, which puts the failure back on the context and renders a branded
 * error page whose status and message key depend on the type. The returned future completes once a
 * page is rendered or a redirect is ended.
 */
package com.vmware.vidm.federation.exception.handler;

import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.auth.common.UserIdentifierInputResolver;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.ui.AccessDeniedRenderer;
import com.vmware.vidm.common.ui.CustomAccessDeniedRenderer;
import com.vmware.vidm.common.ui.DetailedErrorRenderer;
import com.vmware.vidm.common.ui.DeviceDetectionFormRenderer;
import com.vmware.vidm.common.ui.FallbackAuthenticationUserPromptRenderer;
import com.vmware.vidm.common.ui.LoginDisclaimerRenderer;
import com.vmware.vidm.common.ui.model.AccessDeniedData;
import com.vmware.vidm.common.ui.model.CustomAccessDeniedData;
import com.vmware.vidm.common.ui.model.DetailedErrorData;
import com.vmware.vidm.common.ui.model.FallbackAuthenticationUserPromptData;
import com.vmware.vidm.common.ui.model.FormSubmitData;
import com.vmware.vidm.common.ui.model.LoginDisclaimerData;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.authenticator.AuthenticatorException;
import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.exception.InvalidTenantException;
import com.vmware.vidm.federation.exception.LoginDisclaimerAcceptanceRequiredException;
import com.vmware.vidm.federation.login.AccessDeniedException;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.FallbackAuthenticationUserPromptException;
import com.vmware.vidm.federation.login.FormattableLoginError;
import com.vmware.vidm.federation.login.JitDuplicateUserException;
import com.vmware.vidm.federation.login.JitUserDomainMissingException;
import com.vmware.vidm.federation.login.LoginFailedException;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginFailureContextManager;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.resource.util.LoginResponseHandler;
import com.vmware.vidm.federation.resource.util.UriHelper;
import com.vmware.vidm.federation.ruleset.AuthChoiceRequiredException;
import com.vmware.vidm.federation.ruleset.DeviceTypeInfoRequiredException;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.user.JitUserSavingException;
import com.vmware.vidm.federation.user.UserInfoRequiredException;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * This Exception Handler is responsible for handling any exceptions that are encountered
 * during the login flow.
 */
@Component
public class LoginExceptionHandler extends AbstractFederationExceptionHandler {
    /**
     * Message keys given to the renderers; ACCESS_DENIAL_HEADER_KEY and ACCESS_DENIAL_BODY_KEY are
     * format patterns whose %s is filled with an auth type UUID in handleAccessDeniedException.
     */
    public static final String NO_COOKIES_ERROR = "auth.login.no.cookies.error";
    public static final String UNEXPECTED_ERROR = "auth.login.unexpected.error";
    public static final String INVALID_THIRD_PARTY_IDP_CONFIG = "invalid.third.party.idp.config";
    public static final String AUTH_FAILED_DURING_FORCE_AUTH_MSG_KEY = "auth.login.access.forceauth.denied";
    public static final String AUTH_CONFIG_ERROR_MSG_KEY = "auth.login.config.error";
    public static final String ACCESS_DENIAL_HEADER_KEY = "access.denial.%s.header";
    public static final String ACCESS_DENIAL_BODY_KEY = "access.denial.%s.body";
    public static final String INVALID_TENANT_ERROR = "auth.login.invalid.tenant.error";

    public static final String PARAM_LOGIN_CONTEXT_ID = "contextId";

    /**
     * Passed to promptForUserIdentifier as its group-info flag when user info is required.
     */
    private static final boolean REQUIRES_GROUP_INFO = true;
    // Auth type ids whose denial is shown with a custom access denied page
    private static final Set<UUID> accessDeniedAuthTypeIdSet  =  new HashSet<>(
            Arrays.asList(ServiceConstants.LOGIN_RISK_SCORE_AUTH_ID));

    /**
     * Generic access-denied page, rendered only when loginFailureContextManager returns no failure
     * destination.
     */
    private final AccessDeniedRenderer accessDeniedRenderer;
    /**
     * Renders the page built from per-auth-type header and body keys for denials by an auth type
     * in accessDeniedAuthTypeIdSet.
     */
    private final CustomAccessDeniedRenderer customAccessDeniedRenderer;
    // Detailed error page with branding
    private final DetailedErrorRenderer detailedErrorRenderer;
    /**
     * Used here only for invalid tenants and also handed to the superclass; every other error page
     * in this class uses the branded renderer.
     */
    private final DetailedErrorRenderer detailedErrorRendererWithNoBranding;
    private final UserIdentifierInputResolver userIdentifierInputResolver;
    private final LoginDisclaimerRenderer loginDisclaimerRenderer;
    private final FallbackAuthenticationUserPromptRenderer fallbackAuthenticationUserPromptRenderer;
    /**
     * The Optional destination its future returns decides between a redirect and the generic
     * denied page.
     */
    private final LoginFailureContextManager loginFailureContextManager;
    /**
     * Also handed to the superclass; here it is used only to count invalid login requests.
     */
    private final MetricsPublisherUtil metricsPublisherUtil;
    private final DeviceDetectionFormRenderer deviceDetectionFormRenderer;
    /**
     * Builds tenant-qualified form action paths through getPathWithTenant.
     */
    private final UriHelper uriHelper;
    /**
     * Checks the tempLoginToken request parameter so that a denial during a test login redirects
     * to the test-login callback instead of showing a denied page.
     */
    private final TestLoginValidationService testLoginValidationService;

    /**
     * Spring injects two DetailedErrorRenderer beans told apart by qualifier; the unbranded one
     * goes both to the superclass and to a field.
     */
    @Autowired
    public LoginExceptionHandler(AccessDeniedRenderer accessDeniedRenderer,
                                 CustomAccessDeniedRenderer customAccessDeniedRenderer,
            @Qualifier("detailed-error-page-with-branding") DetailedErrorRenderer detailedErrorRenderer,
                                 UserIdentifierInputResolver userIdentifierInputResolver,
                                 LoginDisclaimerRenderer loginDisclaimerRenderer,
                                 DeviceDetectionFormRenderer deviceDetectionFormRenderer,
                                 LoginFailureContextManager loginFailureContextManager,
                                 FallbackAuthenticationUserPromptRenderer fallbackAuthenticationUserPromptRenderer,
                                 MetricsPublisherUtil metricsPublisherUtil,
                                 MessageSource messageSource,
                                 UriHelper uriHelper,
            @Qualifier("detailed-error-page-no-branding")
            DetailedErrorRenderer detailedErrorRendererWithNoBranding,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor,
                                 TestLoginValidationService testLoginValidationService) {
        super(messageSource, detailedErrorRendererWithNoBranding, metricsPublisherUtil, executor);
        this.accessDeniedRenderer = accessDeniedRenderer;
        this.customAccessDeniedRenderer = customAccessDeniedRenderer;
        this.detailedErrorRenderer = detailedErrorRenderer;
        this.userIdentifierInputResolver = userIdentifierInputResolver;
        this.loginDisclaimerRenderer = loginDisclaimerRenderer;
        this.deviceDetectionFormRenderer = deviceDetectionFormRenderer;
        this.loginFailureContextManager = loginFailureContextManager;
        this.fallbackAuthenticationUserPromptRenderer = fallbackAuthenticationUserPromptRenderer;
        this.metricsPublisherUtil = metricsPublisherUtil;
        this.uriHelper = uriHelper;
        this.detailedErrorRendererWithNoBranding = detailedErrorRendererWithNoBranding;
        this.testLoginValidationService = testLoginValidationService;
    }


    /**
     * Runs two stages on the executor: the first detaches the failure from the context, and the
     * second chooses the response. A failed renderer future makes the returned future fail as
     * well, since the stages are composed.
     */
    @Override
    protected CompletableFuture<Void> handleFederationException(RoutingContext routingContext, Throwable throwable) {
        return CompletableFuture.supplyAsync(() -> {
            // Remove the failure from the routing context.
            routingContext.remove(com.vmware.vidm.common.vertx.Response.Failure.VIDM_REST_FAILURE);
            // The throwable passes through unchanged so the next stage can reassign it after
            // unwrapping.
            return throwable;
        }, executor)
                .thenComposeAsync(federationException -> {
                    // An invalid tenant is rendered without branding.
                    if (federationException instanceof InvalidTenantException) {
                        return detailedErrorRendererWithNoBranding.render(routingContext,
                                new DetailedErrorData(Response.Status.BAD_REQUEST.getStatusCode(), INVALID_TENANT_ERROR,
                                        UUID.randomUUID().toString()));
                    }
                    // Default id for the unexpected-error page; a LoginFailedException replaces it
                    // with its own context UUID, and if it is still empty
                    // handleUnexpectedException uses a random UUID.
                    Optional<String> contextId = Optional.ofNullable(RequestContextThreadLocal.getAttribute("loginContextId"));
                    if (federationException instanceof LoginFailedException loginFailedException) {
                        // Always clear the auth state; the session only when there is no resource.
                        LoginResponseHandler.clearAuthStateCookie(routingContext);
                        if (!loginFailedException.getLoginContext().getResourceUuid().isPresent()) {
                            LoginResponseHandler.clearSessionCookie(routingContext);
                        }
                        contextId = Optional.of(loginFailedException.getLoginContext().getContextUuid().toString());
                        // Unwraps to the cause so the checks below dispatch on the real failure; a
                        // null cause matches no branch and ends in handleUnexpectedException as a
                        // 500 with the generic key.
                        federationException = loginFailedException.getCause();
                    }

                    // The test-login diversion happens only when a tempLoginToken is present and
                    // the validation service does not call it invalid; otherwise control falls
                    // through to the normal AccessDeniedException branch below.
                    if (federationException instanceof AccessDeniedException accessDeniedException) {
                        LoginContext loginContext = accessDeniedException.getLoginContext();
                        // The request parameters and request context may be null and are guarded
                        // with Optional, so authStateId can be null and then appears as the text
                        // null in the callback URL.
                        Optional<String> token = Optional.ofNullable(loginContext.getRequestParameters())
                          .map(params -> params.get("tempLoginToken"));
                        UUID authStateId = Optional.ofNullable(loginContext.getRequestContext())
                          .map(RequestContext::getAuthStateId)
                          .orElse(null);
                        if (token.isPresent() && !testLoginValidationService.isTokenInvalid(token.get())) {
                            // Records the deny reason code as a warning step on the login context
                            // before redirecting.
                            testLoginValidationService.addAuthorizationWarningStep(loginContext,
                              accessDeniedException.getDenyReasonCode().toString());
                            // The response is ended here directly, so an already-completed future
                            // is returned.
                            com.vmware.vidm.common.vertx.Response.create()
                                    .status(302)
                                    .header("Location", String.format("/vidb/ui/test-login/callback?state=%s",
                                      authStateId))
                                    .end(routingContext);
                            return CompletableFutures.COMPLETED_VOID_FUTURE;
                        }
                    }

                    // Each branch renders a page or ends a redirect; a type not matched here is
                    // treated as unexpected.
                    if (federationException instanceof AccessDeniedException accessDeniedException) {
                        return handleAccessDeniedException(routingContext, accessDeniedException);
                    } else if (federationException instanceof LoginDisclaimerAcceptanceRequiredException disclaimerAcceptanceRequiredException) {
                        // The disclaimer form posts to the tenant-qualified disclaimer path and
                        // carries the login context id and the disclaimer content.
                        return loginDisclaimerRenderer.render(routingContext,
                                new LoginDisclaimerData(getPathWithTenant(routingContext, "/federation/auth/login/disclaimer"),
                                        disclaimerAcceptanceRequiredException.getLoginContextId().toString(),
                                        disclaimerAcceptanceRequiredException.getDisclaimerContent()));
                    } else if (federationException instanceof FallbackAuthenticationUserPromptException fallbackAuthenticationUserPromptException) {
                        // Unlike the disclaimer and device-type forms, this action path is not
                        // passed through getPathWithTenant; String.valueOf turns any null id into
                        // the text null rather than throwing.
                        return fallbackAuthenticationUserPromptRenderer.render(routingContext,
                                new FallbackAuthenticationUserPromptData("/federation/auth/login/fallback-auth-prompt",
                                        String.valueOf(fallbackAuthenticationUserPromptException.getFailedAuthTypeId()),
                                        String.valueOf(fallbackAuthenticationUserPromptException.getFallbackAuthTypeId()),
                                        String.valueOf(fallbackAuthenticationUserPromptException.getLoginContextId())));
                    } else if (federationException instanceof UserInfoRequiredException userInfoRequiredException) {
                        // The login context id is passed twice, once as a string and once as a
                        // UUID, and the tenant comes from the thread-local request context.
                        UUID loginContextId = userInfoRequiredException.getLoginContextId();
                        return userIdentifierInputResolver.promptForUserIdentifier(routingContext,
                                RequestContextThreadLocal.getTenantId(),
                                loginContextId.toString(),
                                REQUIRES_GROUP_INFO, loginContextId);
                    } else if (federationException instanceof DeviceTypeInfoRequiredException deviceTypeInfoRequiredException) {
                        // The device-type form posts to the tenant-qualified input/devicetype path
                        // with the login context id.
                        FormSubmitData deviceTypeData = new FormSubmitData(
                                getPathWithTenant(routingContext, "/federation/auth/login/input/devicetype"),
                                deviceTypeInfoRequiredException.getLoginContextId().toString()
                        );
                        return deviceDetectionFormRenderer.render(routingContext, deviceTypeData);
                    } else if (federationException instanceof AuthChoiceRequiredException authChoiceRequiredException) {
                        // Redirects to the auth-type choice page with the id in the contextId
                        // query parameter, for example
                        // /federation/auth/login/input/authtype?contextId= followed by the UUID.
                        com.vmware.vidm.common.vertx.Response.create()
                                .status(302)
                                .header("Location", "/federation/auth/login/input/authtype?contextId="
                                        +
                                        authChoiceRequiredException.getLoginContextId().toString())
                                .end(routingContext);
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    } else {
                        // contextId is the thread-local value, or the LoginFailedException's
                        // context UUID if one was unwrapped.
                        return handleUnexpectedException(contextId, routingContext, federationException);
                    }
                }, executor);
    }


    /**
     * Puts the failure back on the routing context, maps its type to a status code and message
     * key, and renders the branded detailed error page. The defaults are 500 and UNEXPECTED_ERROR.
     * JIT save errors, JIT domain errors and invalid requests give 400, and a JIT duplicate gives
     * 409.
     */
    private CompletableFuture<Void> handleUnexpectedException(Optional<String> contextId,
            RoutingContext routingContext,
            Throwable federationException) {
        return CompletableFuture.runAsync(() -> {
            // Put the failure back on the routing context
            routingContext.put(com.vmware.vidm.common.vertx.Response.Failure.VIDM_REST_FAILURE, federationException);
        }, executor)
                .thenComposeAsync((none) -> {
                    // String.valueOf yields the text null for a null throwable instead of
                    // throwing.
                    String exceptionToString = String.valueOf(federationException);
                    String messageKey = UNEXPECTED_ERROR;
                    int statusCode = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
                    // The first matching branch wins, so this order decides the status and key for
                    // a throwable that is of more than one of these types.
                    if (federationException instanceof JitUserSavingException jitUserSavingException) {
                        // The exception's localized message is used as the page's message key.
                        messageKey = jitUserSavingException.getLocalizedMessage();
                        log.warn("JIT user save failed: {}", exceptionToString);
                        statusCode = Response.Status.BAD_REQUEST.getStatusCode();
                    } else if (federationException instanceof JitUserDomainMissingException jitUserDomainMissingException) {
                        messageKey = jitUserDomainMissingException.getLocalizedMessage();
                        log.warn("JIT user domain is missing: {}", exceptionToString);
                        statusCode = Response.Status.BAD_REQUEST.getStatusCode();
                    } else if (federationException instanceof JitDuplicateUserException jitDuplicateUserException) {
                        messageKey = jitDuplicateUserException.getKey();
                        log.error("JIT duplicate user found: {}", jitDuplicateUserException.getErrorMessage());
                        statusCode = Response.Status.CONFLICT.getStatusCode();
                    } else if (federationException instanceof FormattableLoginError) {
                        messageKey = ((FormattableLoginError) federationException).getKey();
                        log.error("Unexpected FormattableLoginError during login: {} {}",
                                federationException.getClass().getSimpleName(), messageKey);
                    } else if (federationException instanceof AuthenticatorException) {
                        // Keeps status 500 with a fixed key; the exception itself is not logged.
                        messageKey = INVALID_THIRD_PARTY_IDP_CONFIG;
                        log.error("Invalid third party idp json config.");
                    } else if (federationException instanceof InvalidLoginRequestException) {
                        messageKey = "auth.login.invalid.request.error";
                        log.warn("Invalid login request ignored. {}", exceptionToString);
                        // This is the only branch that publishes a metric.
                        metricsPublisherUtil.publishInvalidRequestExceptionMetric();
                        statusCode = Response.Status.BAD_REQUEST.getStatusCode();
                    } else {
                        log.error("Unexpected exception during login", federationException);
                    }

                    // Example: an InvalidLoginRequestException with no context id gives status
                    // 400, the key auth.login.invalid.request.error and a fresh random UUID as the
                    // page's id.
                    DetailedErrorData detailedErrorData = new DetailedErrorData(statusCode,
                            messageKey,
                            contextId.orElse(UUID.randomUUID().toString()));
                    return detailedErrorRenderer.render(routingContext, detailedErrorData);
                }, executor);
    }

    /**
     * Picks the denial response by deny reason. CONFIG_ERROR gives a 409 config-error page,
     * NO_COOKIES_RECEIVED gives a 400 no-cookies page, and AUTH_DENIED by an auth type in
     * accessDeniedAuthTypeIdSet gives a custom page. All other cases build AccessDeniedData and
     * either redirect to a failure destination or render the generic denied page.
     */
    private CompletableFuture<Void> handleAccessDeniedException(RoutingContext routingContext,
                                                                AccessDeniedException accessDeniedException) {
        LoginContext loginContext = accessDeniedException.getLoginContext();
        log.info("Access denied for login context: {}", loginContext.getContextUuid());
        if (DenyReasonCode.CONFIG_ERROR.equals(accessDeniedException.getDenyReasonCode())) {
            // Lists the auth type of every failed auth context to help find the misconfigured
            // method.
            log.error("All auth methods failed with configuration error for loginContext: {}, failed auth types: {}",
                      loginContext.getContextUuid(),
                      loginContext.getFailedAuthContextList().stream()
                              .map(AuthContext::getAuthType)
                              .collect(Collectors.toList()));
            return detailedErrorRenderer.render(routingContext,
                    new DetailedErrorData(Response.Status.CONFLICT.getStatusCode(),
                            AUTH_CONFIG_ERROR_MSG_KEY,
                            loginContext.getContextUuid().toString()));
        }

        if (DenyReasonCode.NO_COOKIES_RECEIVED.equals(accessDeniedException.getDenyReasonCode())) {
            log.warn("Auth failed due to no cookies received: {}", loginContext.getContextUuid());
            return detailedErrorRenderer.render(routingContext,
                    new DetailedErrorData(Response.Status.BAD_REQUEST.getStatusCode(),
                            NO_COOKIES_ERROR,
                            loginContext.getContextUuid().toString()));
        }

        if (DenyReasonCode.AUTH_DENIED.equals(accessDeniedException.getDenyReasonCode())) {
            // Only the first failed context with AUTHENTICATION_DENIED is considered; if its auth
            // type id is not in the set, the Optional is empty and the generic path below runs,
            // even when a later context would match.
            Optional<UUID> failedAuthUuidOptional = loginContext.getFailedAuthContextList().stream()
                    .filter(failedAuthContext -> failedAuthContext.getFailureCode().equals(AuthFailureCode.AUTHENTICATION_DENIED))
                    .findFirst()
                    .map(AuthContext::getAuthType)
                    .map(AuthType::getAuthTypeId)
                    .filter(accessDeniedAuthTypeIdSet::contains);
            if (failedAuthUuidOptional.isPresent()) {
                UUID failedAuthUuid = OptionalUtils.get(failedAuthUuidOptional, "Failed Auth Type Id cannot be null");
                // Example: for auth type id U the keys become access.denial.U.header and
                // access.denial.U.body.
                return customAccessDeniedRenderer.render(routingContext,
                        new CustomAccessDeniedData(String.format(ACCESS_DENIAL_HEADER_KEY, failedAuthUuid),
                                String.format(ACCESS_DENIAL_BODY_KEY, failedAuthUuid),
                                loginContext.getContextUuid().toString()));
            }
        }

        // Page data is built step by step; its custom message text is also passed to the failure
        // context manager below.
        AccessDeniedData accessDeniedData = new AccessDeniedData().withContextId(loginContext.getContextUuid().toString());

        // Force-auth logins get a distinct subheading key.
        if (loginContext.isForceAuth()) {
            accessDeniedData.withCustomSubheadingMessageKey(AUTH_FAILED_DURING_FORCE_AUTH_MSG_KEY);
        }

        // A custom error on the exception, when present, supplies the message text, link URL and
        // link text.
        accessDeniedException.getCustomError().ifPresent(customError ->
                accessDeniedData.withCustomMessageText(customError.getMessage())
                    .withCustomErrorLinkUrl(customError.getLinkUrl())
                    .withCustomErrorLinkText(customError.getLinkText()));

        // A returned destination gets a 302 Found redirect, and an empty Optional renders the
        // generic denied page. This stage is composed without an executor, unlike the stages in
        // handleFederationException.
        return loginFailureContextManager.prepareFailureDestinationAndCacheContext(RequestContextThreadLocal.getTenantId(),
                accessDeniedException.getDenyReasonCode(),
                loginContext,
                accessDeniedData.getCustomMessageText())
                .thenCompose(trustedDestinationOptional ->
                        trustedDestinationOptional.map((trustedDestination) -> {
                            log.info("Redirecting with failed login context id: {}", trustedDestination);
                            com.vmware.vidm.common.vertx.Response.create()
                                    .status(Response.Status.FOUND)
                                    .location(trustedDestination)
                                    .end(routingContext);
                            return CompletableFutures.COMPLETED_VOID_FUTURE;
                        })
                                .orElseGet(() -> accessDeniedRenderer.render(routingContext, accessDeniedData))
                );
    }

    /**
     * Only the path of the built URI is returned, so any scheme, host or query the builder adds is
     * dropped.
     */
    private String getPathWithTenant(RoutingContext routingContext, String path) {
        return uriHelper.createVidmUriBuilder(routingContext)
                .withPath(path)
                .build().getPath();
    }
}
