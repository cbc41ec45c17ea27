/*
 * Turns an authenticator's response into an updated login context, with each asynchronous step
 * running on the federation business-operations executor. For an unsuccessful response it records
 * the failure and resolves the user identifier so failed logins can be audited. It then fails the
 * future with AccessDeniedException when the failure code is AUTHENTICATION_DENIED. For a
 * successful response it chooses a domain through SubjectDomainProcessor, checks it against the
 * domains of the response's directories, resolves the user context, keeps only the group
 * memberships those domains allow, and records the successful auth context. Failures on the
 * success path are turned into a recorded failed auth context by the handler, which rethrows only
 * access-denied.
 */
package com.vmware.vidm.federation.login.processor;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.internal.UserIdentifierTO;
import com.vmware.vidm.federation.login.AccessDeniedException;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginContextManager;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.utils.OptionalUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@TraceSubsegment
public class AuthenticationResponseProcessor {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationResponseProcessor.class);

    private final LoginContextManager loginContextManager;
    private final AuthResponseUserResolver authResponseUserResolver;
    private final ContextPassingExecutor executor;
    private final SubjectDomainProcessor subjectDomainProcessor;

    @Autowired
    public AuthenticationResponseProcessor(LoginContextManager loginContextManager, AuthResponseUserResolver authResponseUserResolver,
            SubjectDomainProcessor subjectDomainProcessor,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.loginContextManager = loginContextManager;
        this.authResponseUserResolver = authResponseUserResolver;
        this.subjectDomainProcessor = subjectDomainProcessor;
        this.executor = executor;
    }

    /**
     * Given an AuthenticationResponse, perform validation and user resolution and update the
     * login context accordingly.
     * If an access denied condition is determined, an AccessDeniedException is thrown to fail the login.
     */
    public CompletableFuture<LoginContext> processAuthenticationResponse(String tenantId, LoginContext loginContext,
            AuthenticationResponse authenticationResponse) {
        // An unsuccessful response must carry a FailedAuthContext; if it is missing, the
        // IllegalStateException is thrown directly by this call rather than through the returned
        // future.
        if (!authenticationResponse.isSuccessful()) {
            // Add failed auth context and resolve user, to be included in audits for failed logins
            FailedAuthContext failedAuthContext = authenticationResponse.getFailedAuthContext()
                    .orElseThrow(() -> new IllegalStateException("Unsuccessful AuthenticationResponse must have a FailedAuthContext."));
            // The failure is recorded first so that the user resolver works on the updated
            // context.
            return CompletableFuture.supplyAsync(() -> loginContextManager
                    .addFailedAuthContext(loginContext, failedAuthContext), executor)
                    .thenComposeAsync(
                            updatedLoginContext -> authResponseUserResolver.resolveAndUpdateUserIdentifier(updatedLoginContext, failedAuthContext),
                            executor)
                    .thenApply(updatedLoginContext -> {
                        // The denial check runs only after recording and user resolution, so the
                        // exception carries the context with the resolved user. Any other failure
                        // code completes normally with the updated context.
                        if (AuthFailureCode.AUTHENTICATION_DENIED.equals(failedAuthContext.getFailureCode())) {
                            throw new AccessDeniedException(DenyReasonCode.AUTH_DENIED, updatedLoginContext);
                        }
                        return updatedLoginContext;
                    });
        }
        // The success context is read outside the future chain so the exception handler below can
        // reuse it to build a failed auth context.
        SuccessAuthContext successAuthContext = OptionalUtils.get(authenticationResponse.getSuccessfulAuthContext(), "missing SuccessfulAuthContext");
        // Resolved from the response's received domain, else the "domain" user attribute, else the
        // response's default domain; blank values are dropped and the rest trimmed. When present,
        // user resolution is limited to this single domain; otherwise it searches every directory
        // domain.
        Optional<String> domainFromResponseOpt = subjectDomainProcessor.resolveDefaultDomain(authenticationResponse);
        // If received domain is provided, validate and use that, else use the default domain
        return subjectDomainProcessor.fetchDomainsForAuthResponseAndValidateDesiredDomain(tenantId, authenticationResponse, domainFromResponseOpt)
                .thenCompose(domainsFromAuthResponse ->
                        authResponseUserResolver.resolveUserContextForResponse(loginContext, successAuthContext,
                                domainFromResponseOpt.map(Collections::singleton).orElse(domainsFromAuthResponse),
                                authenticationResponse.getJitSettings(), authenticationResponse.getJitAdminRulesetIds())
                        .thenApply(userContext -> {
                            // The user may have no domain, and null is then passed on, which the
                            // group filter treats as no authenticated domain.
                            String userAuthenticatedDomain = userContext.getDomain().orElse(null);
                            // Filtering uses the full directory domain set rather than the single
                            // chosen domain. Example: with two trusted domains and no resolved
                            // domain, a group without a domain is kept only if the user's own
                            // domain is one of the two, while a domain-qualified group is kept if
                            // its domain matches either.
                            List<String> validGroupMemberships = subjectDomainProcessor.selectValidGroupMemberships(
                                    domainsFromAuthResponse, successAuthContext.getGroupMembership(), domainFromResponseOpt.orElse(null),
                                    userAuthenticatedDomain);
                            // The filtered list replaces the memberships from the response, so the
                            // stored success context never holds groups from untrusted domains.
                            userContext = userContext.withGroupMembership(validGroupMemberships);
                            // Add successful auth context to include user and related info such as JIT ID etc
                            return loginContextManager.addSuccessfulAuthContext(loginContext, userContext, successAuthContext);
                        }))
                .exceptionally(e -> handleProcessAuthenticationException(e, loginContext, successAuthContext,
                        authenticationResponse.getDomainReceivedInResponse()));
    }

    /**
     * Maps any failure from domain validation, user resolution or recording to an AuthFailureCode
     * using the cleansed throwable. AuthenticationFailureException keeps its own code, for example
     * DOMAIN_RECEIVED_MISMATCHES_CONFIG from domain validation.
     */
    private LoginContext handleProcessAuthenticationException(Throwable e, LoginContext loginContext,
            SuccessAuthContext successAuthContext, Optional<String> domainOpt) {
        final Throwable t = ExceptionUtils.cleanse(e);
        AuthFailureCode authFailureCode;
        // A failure message is set only for unexpected exceptions; known failure types are
        // described by their code alone.
        Optional<String> failureMessage = Optional.empty();
        if (t instanceof AccessDeniedException) {
            authFailureCode = AuthFailureCode.AUTHENTICATION_DENIED;
            log.debug("Access denied based on auth response");
        } else if (t instanceof AuthenticationFailureException) {
            authFailureCode = ((AuthenticationFailureException) t).getAuthFailureCode();
            log.debug("Authentication failure when processing authentication response for login context {}, authFailureCode {} ",
                    loginContext.getContextUuid(), authFailureCode);
        } else {
            // In case of unexpected exception, store in failure message so this can be helpful for customer
            authFailureCode = AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING;
            log.error("Authentication failure when processing authentication response for login context {} ", loginContext.getContextUuid(), t);
            // toString gives the exception class name and message, so the stored text identifies
            // the failure without a stack trace.
            failureMessage = Optional.of(t.toString());
        }
        // The failed context copies auth type, SAML AuthN context and auth time from the success
        // context. Its domain is the domain received in the response, else the "domain" user
        // attribute; the default domain used on the success path is not consulted. The user is
        // identified by the NameID attribute name and the NameID value.
        loginContextManager.addFailedAuthContext(loginContext,
                new FailedAuthContext(successAuthContext.getAuthType(), successAuthContext.getSamlAuthNContext(),
                        successAuthContext.getAuthTime(), authFailureCode, failureMessage, Optional.ofNullable(domainOpt.orElse(successAuthContext.getUserAttributes().get(
                        "domain"))),
                        Optional.of(new UserIdentifierTO(successAuthContext.getNameIdUserAttributeName(), successAuthContext.getNameId()))));

        // Rethrowing after the failure is recorded keeps the denial failing the returned future.
        // Every other failure completes normally with the login context.
        if (t instanceof AccessDeniedException) {
            throw (AccessDeniedException) t;
        }
        return loginContext;
    }
}
