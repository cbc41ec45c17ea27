/*
 * Wraps every public method of LoginEventService in around advice that waits for the returned
 * login future and then records the outcome. A response without a success result saves the login
 * context. A success updates the password cache, deletes the context, counts the login and audits
 * it. A failure is classified: info-required exceptions save the context and are rethrown tagged
 * with its UUID, two request and disabled errors pass through unchanged, and the rest end the
 * login with audit, cache cleanup and metrics. Advised methods must take a RequestContext argument
 * and return a CompletableFuture<LoginResponse>, and each async stage runs on the one injected
 * executor.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.audit.AuditService;
import com.vmware.vidm.federation.audit.AuthMethodAuditParams;
import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginContextService;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.user.JitUserSavingException;
import com.vmware.vidm.federation.utils.CustomPrometheusMetrics;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Aspect
@EnableAspectJAutoProxy
@Configuration
public class LoginEventServiceAspect
{
    private Logger log = LoggerFactory.getLogger(LoginEventServiceAspect.class);
    public static final String AUDIT_MSG_LOCAL_ADMIN_USER_NOT_FOUND = "No local admin user found";
    /**
     * Package-visible lifetime in seconds, taken from the maximum login session duration constant.
     */
    static final long TTL_SECONDS_FOR_LOGIN_CONTEXT = ServiceConstants.MAX_LOGIN_SESSION_DURATION.toSeconds();

    private final AuditService auditService;
    private final AuthTypeResolver authTypeResolver;
    private final LoginContextService loginContextService;
    private final PasswordCacheUpdater passwordCacheUpdater;
    private final MessageSource messageSource;
    private final MetricsPublisherUtil metricsPublisherUtil;
    private final CustomPrometheusMetrics customPrometheusMetrics;
    /**
     * Executor injected by bean name; every async continuation in this class, including audit and
     * post-processing, is scheduled on it.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    LoginEventServiceAspect(AuditService auditService,
                            AuthTypeResolver authTypeResolver,
                            LoginContextService loginContextService,
                            PasswordCacheUpdater passwordCacheUpdater,
                            MetricsPublisherUtil metricsPublisherUtil,
                            CustomPrometheusMetrics customPrometheusMetrics,
                            MessageSource messageSource,
                            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.auditService = auditService;
        this.authTypeResolver = authTypeResolver;
        this.loginContextService = loginContextService;
        this.passwordCacheUpdater = passwordCacheUpdater;
        this.messageSource = messageSource;
        this.metricsPublisherUtil = metricsPublisherUtil;
        this.customPrometheusMetrics = customPrometheusMetrics;
        this.executor = executor;
    }

    /**
     * Matches the execution of any public method inside LoginEventService, whatever its return
     * type or arguments.
     */
    @Around("within(com.vmware.vidm.federation.login.LoginEventService) && execution(public * *.*(..))")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws  Throwable
    {
        // The first argument that is a RequestContext is taken; when none matches,
        // OptionalUtils.get receives an empty Optional together with this message.
        RequestContext requestContext = OptionalUtils.get(Stream.of(proceedingJoinPoint.getArgs())
                .filter(RequestContext.class::isInstance)
                .map(RequestContext.class::cast)
                .findFirst(),
                "Public method of login service does not have requestContext argument");

        // Runs the real service method; its result is only processed below, once the future it
        // returns settles.
        Object result = proceedingJoinPoint.proceed();

        // Unchecked cast: an advised method that returned something other than a CompletableFuture
        // would fail here with ClassCastException.
        CompletableFuture<LoginResponse> loginResponseCompletableFuture = (CompletableFuture<LoginResponse>) result;
        // handleAsync sees both success and failure, and every branch returns a future, so the
        // stage yields a nested future that the trailing thenCompose flattens into the login
        // result.
        return  loginResponseCompletableFuture.handleAsync((loginResponse, throwable) -> {
            if (throwable != null) {
                // handleException either returns a future or throws; a throw inside this lambda
                // completes the returned future exceptionally.
                return handleException(requestContext, throwable);
            }

            LoginContext loginContext = OptionalUtils.get(requestContext.getLoginContext(),
                    "login context should not be null when returning loginResponse");
            // With no success result, the login context is stored, and the same response is
            // returned only after storing completes.
            if (!loginResponse.getLoginSuccessResult().isPresent()) {
                return loginContextService.addLoginContext(loginContext).thenApplyAsync(none -> loginResponse, executor);
            }

            LoginSuccessResult loginSuccessResult = loginResponse.getLoginSuccessResult().get();
            // The tenant's success counter is bumped before post-processing, so it counts even if
            // that post-processing later fails.
            customPrometheusMetrics.incrementSuccessfulLogin(loginContext.getTenantId());
            // The caller's future completes only after password cache update and context removal
            // have run.
            return postProcessSuccessLogin(loginContext, loginSuccessResult).thenApply(none -> loginResponse);
        }, executor).thenCompose(i -> {
            log.debug("Done processing login event service aspect");
            return i;
        });
    }



    private <T> CompletableFuture<T> handleException(RequestContext requestContext, Throwable throwable)
    {
        log.debug("In login event service aspect, exception thrown", throwable);
        // Every type check below uses the cleansed throwable, not the raw one received from the
        // future.
        Throwable cause = ExceptionUtils.cleanseTop(throwable);

        // Without a login context nothing can be audited or stored, so the cause is wrapped in
        // UnexpectedRuntimeException and thrown.
        LoginContext loginContext = requestContext.getLoginContext().orElseThrow(() -> new UnexpectedRuntimeException(cause));
        // Info-required exceptions ask for more input rather than reject the login, so they are
        // left out of the failed-login counter.
        if (!(cause instanceof AbstractInfoRequiredException)) {
            customPrometheusMetrics.incrementFailedLogin(loginContext.getTenantId());
        }

        if (cause instanceof AbstractInfoRequiredException)
        {
            // Saves the context first, then fails the returned future with the exception carrying
            // the saved context UUID; CompletableFuture wraps that throw in a CompletionException.
            return loginContextService.addLoginContext(loginContext)
                    .thenApplyAsync(none -> {
                        throw ((AbstractInfoRequiredException) cause).withLoginContextId(loginContext.getContextUuid());
                    }, executor);
        }
        else if (cause instanceof InvalidLoginRequestException) {
            // These two exception types are rethrown as-is, with no audit, cache removal or
            // password cache deletion, so the stored context is left untouched.
            throw (InvalidLoginRequestException) cause;
        }
        else if (cause instanceof LoginDisabledException) {
            throw (LoginDisabledException) cause;
        }
        else {
            // Any other failure ends the login; that method always throws, so nothing is returned
            // from here.
            return handleExceptionAndEndLogin(loginContext, cause);
        }
    }


    /**
     * Never returns normally: every path throws, and the generic return type only lets callers use
     * it in return position. Context deletion, the audit (which runs asynchronously and is not
     * awaited) and cached password deletion all start before the exception is thrown.
     */
    protected <T> T handleExceptionAndEndLogin(LoginContext loginContext, Throwable cause)
    {
        removeFromCacheAsync(loginContext);
        auditLoginFailure(loginContext, cause);
        passwordCacheUpdater.deleteCachedPassword(loginContext);

        String causeAsString = cause.toString();
        // For example, a flagged context whose AccessDeniedException has AUTH_FAILED gives true,
        // so the failure metrics below are skipped while the audit and the throw still happen.
        boolean isRedirectedLoginFailure = shouldTreatAsRedirectedLoginFailure(loginContext, cause, causeAsString);
        // when authentication failure with Fail and redirect flow
        // skip increasing login failure metrics.
        if (!isRedirectedLoginFailure) {
            log.info("Failing login. contextUuid: {}, exception: {}", loginContext.getContextUuid(), causeAsString);
            // The general failure counter always rises; a per-reason counter is added for deny
            // codes, with invalid local credentials counted as AUTH_FAILED.
            metricsPublisherUtil.addLoginFailure();
    
            if (cause instanceof AccessDeniedException) {
                metricsPublisherUtil.addLoginFailure(((AccessDeniedException) cause).getDenyReasonCode().name());
            } else if (cause instanceof InvalidLocalUserCredentialsException) {
                metricsPublisherUtil.addLoginFailure(DenyReasonCode.AUTH_FAILED.name());
            }
        }

        // API calls get the cause itself; other flows get a LoginFailedException.
        if (loginContext.isApiCall()) {
            // Runtime exceptions reach API callers unchanged; checked throwables are wrapped in
            // UnexpectedRuntimeException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new UnexpectedRuntimeException(cause);
        } else {
            // A cause that is already a LoginFailedException is rethrown rather than wrapped a
            // second time.
            if (cause instanceof LoginFailedException) {
                throw (LoginFailedException) cause;
            }
            throw new LoginFailedException(loginContext, cause);
        }
    }
    
    /**
     * True only when the context asks for a failure response and the cause is an
     * AccessDeniedException with one of four deny codes; any other cause type gives false.
     */
    private boolean shouldTreatAsRedirectedLoginFailure(LoginContext loginContext, Throwable cause, String causeAsString) {
        // will fail directly, except failure login request has following flag.
        if (!loginContext.isReturnFailureResponse()) {
            return false;
        }
    
        if (cause instanceof AccessDeniedException) {
            DenyReasonCode denyReasonCode = ((AccessDeniedException) cause).getDenyReasonCode();
            log.info("Failure redirection is enabled. Login failure reason: {}, exception: {}",
                    denyReasonCode, causeAsString);
            return  (denyReasonCode == DenyReasonCode.AUTH_FAILED
                    || denyReasonCode == DenyReasonCode.USER_NOT_FOUND
                    || denyReasonCode == DenyReasonCode.NO_MATCHING_RULE
                    || denyReasonCode == DenyReasonCode.DENIED_BY_RULE);
        }
        return false;
    }

    private void auditLoginFailure(LoginContext loginContext, Throwable cause)
    {
        getAuthTypeNames(loginContext.getTenantId())
                .thenAcceptAsync(authTypeNameMap -> {
                    // Matches an AccessDeniedException thrown directly or wrapped one level deep,
                    // and audits it with that exception's own login context rather than the one
                    // passed in, marking it an error only when its deny code says so.
                    if (cause instanceof AccessDeniedException || cause.getCause() instanceof AccessDeniedException) {
                        AccessDeniedException ade = (cause instanceof AccessDeniedException) ? (AccessDeniedException) cause :
                                ((AccessDeniedException) cause.getCause());
                        auditService.auditLoginFailure(ade.getLoginContext(), authTypeNameMap,
                                getAccessDeniedAuditMessage(loginContext, ade.getDenyReasonCode()), ade.getDenyReasonCode().isError());
                    } else if (cause instanceof JitUserSavingException) {
                        auditService.auditLoginFailure(loginContext, authTypeNameMap, "Failed to save jit user", true);
                    } else if (cause instanceof JitDuplicateUserException ) {
                        JitDuplicateUserException duplicateUserCause
                                = new JitDuplicateUserException( ((JitDuplicateUserException) cause).getErrorMessage(), cause);
                        auditService.auditLoginFailure(loginContext, authTypeNameMap, duplicateUserCause.getErrorMessage(), true);
                    } else if (cause instanceof InvalidLocalUserDomainException || cause instanceof InvalidLocalUserCredentialsException) {
                        FormattableRuntimeException fre = (FormattableRuntimeException) cause;
                        auditService.auditLoginFailure(loginContext, authTypeNameMap, messageSource.getMessage(fre.getKey(),
                                fre.getParameters().values().toArray(), Locale.US), false);
                    } else if (cause instanceof FormattableRuntimeException){
                        // Other formattable exceptions fall back to "Unexpected error - " plus the
                        // exception text when the message key cannot be resolved.
                        FormattableRuntimeException fre = (FormattableRuntimeException) cause;
                        auditService.auditLoginFailure(loginContext, authTypeNameMap, messageSource.getMessage(fre.getKey(),
                                fre.getParameters().values().toArray(), "Unexpected error - " + fre, Locale.US), true);
                    } else {
                        // Any remaining type is logged with its stack trace and audited as an
                        // error with its toString text.
                        log.error("Unexpected exception, failing login. contextUuid: {}", loginContext.getContextUuid(), cause);
                        auditService.auditLoginFailure(loginContext, authTypeNameMap,
                                "Unexpected error : " + cause, true);
                    }
                }, executor)
                .exceptionally(ex -> {
                    log.warn("Error while performing post process of login failure (audit): {}", loginContext.getContextUuid(), ex);
                    metricsPublisherUtil.publicAuditingExceptionMetric();
                    return null;
                });
    }

    private String getAccessDeniedAuditMessage(LoginContext loginContext, DenyReasonCode denyReasonCode) {
        // A local admin login that finds no user gets a fixed audit message; every other case uses
        // the deny code's description.
        if (loginContext.isLocalAdminLogin() && denyReasonCode == DenyReasonCode.USER_NOT_FOUND) {
            return AUDIT_MSG_LOCAL_ADMIN_USER_NOT_FOUND;
        }

        return denyReasonCode.getDescription();
    }

    private CompletableFuture<Void> postProcessSuccessLogin(LoginContext loginContext,
                                                            LoginSuccessResult loginSuccessResult)
    {
        //There must be at least one successful authentication or token authenticator during login
        if (loginContext.getSuccessfulAuthContextList().isEmpty() && !loginContext.getTokenContext().isPresent()) {
            log.error("Login context has no successful authentications or token context and is marked as success: {}",
                    loginContext.getContextUuid());
            // A login marked successful with neither an auth context nor a token context is ended
            // as a failure; this call throws, which fails the surrounding handleAsync stage.
            handleExceptionAndEndLogin(loginContext, new IllegalStateException("No success auth or token context"));
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        // Password cache errors are logged and replaced with null, so context removal and the
        // success audit still run.
        return passwordCacheUpdater.updatePasswordCache(loginSuccessResult.getSessionToken(), loginContext)
                .exceptionally(ex -> {
                    log.error("Unexpected error updating password cache in login contextId: {}", loginContext.getContextUuid(), ExceptionUtils.cleanseTop(ex));
                    return null;
                })
                .thenAcceptAsync(none -> {
                    // The login context is deleted only after the password cache update has
                    // finished, whether it succeeded or not.
                    removeFromCacheAsync(loginContext);

                    if (!loginContext.getSuccessfulAuthContextList().isEmpty()) {  // if not. it has to return from token context flow.
                        log.info("Login successful for context: {} and username: {} domain: {}, resourceUuid: {}",
                                loginContext.getContextUuid(), loginContext.getUserContext()
                                .map(UserContext::getUsername), loginContext.getUserContext().map(UserContext::getDomain), loginContext.getResourceUuid());
                        // Token-only logins skip this log line, the success metric and the success
                        // audit.
                        metricsPublisherUtil.addSuccessLogin();

                        // The success audit runs fire-and-forget: the future returned to the
                        // caller does not wait for it, and audit errors are only counted and
                        // logged.
                        getAuthTypeNames(loginContext.getTenantId())
                                .thenAcceptAsync(authTypeNameMap -> auditService.auditLoginSuccess(loginContext,
                                        authTypeNameMap, loginSuccessResult.getSessionToken()), executor)
                                .exceptionally(ex -> {
                                    metricsPublisherUtil.publicAuditingExceptionMetric();
                                    log.error("Error while performing post process login success (audit): {}", loginContext.getContextUuid(), ex);
                                    return null;
                                });
                    }
                }, executor);
    }

    private CompletableFuture<Map<UUID, AuthMethodAuditParams>> getAuthTypeNames(String tenantId)
    {
        // supplyAsync moves the lookup onto the executor before resolving auth types; a failed
        // lookup becomes an empty map, so audits still run without auth type names.
        return CompletableFuture.supplyAsync(() -> tenantId, executor)
                .thenComposeAsync(t -> authTypeResolver.getAuthTypeNames(tenantId), executor)
                .exceptionally(ex -> {
                    log.warn("Failed to list all AuthTypes.", ex);
                    return Collections.emptyMap();
                });
    }

    public void removeFromCacheAsync(LoginContext loginContext)
    {
        // Deletes the stored context by tenant and context UUID; this runs when a login ends in
        // failure and after a successful login.
        loginContextService.deleteLoginContext(loginContext.getTenantId(), loginContext.getContextUuid());
    }
}
