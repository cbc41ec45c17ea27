/*
 * Resolves authentication rulesets and fetches login failure contexts for a tenant, translating
 * between media objects and the internal ruleset and login types. resolveRuleSet first turns the
 * request media into an AuthRulesetResolveRequest by parsing and tenant-checking the user token.
 * It then resolves the ruleset and maps the result back into response media, running these stages
 * on the qualified executor. Failures become Sc*Exception types: token problems become a bad
 * request and a missing failure context becomes not found. Anything else becomes an internal
 * server error.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScInternalServerErrorException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.crypto.DummyResponse;
import com.vmware.vidm.federation.FailedAuthTO;
import com.vmware.vidm.federation.IFederationService;
import com.vmware.vidm.federation.LoginFailureContextMedia;
import com.vmware.vidm.federation.internal.AuthResolutionRequestMedia;
import com.vmware.vidm.federation.internal.AuthResolutionResponseMedia;
import com.vmware.vidm.federation.internal.CustomErrorTO;
import com.vmware.vidm.federation.internal.ResolutionActionTO;
import com.vmware.vidm.federation.internal.TokenAuthContextTO;
import com.vmware.vidm.federation.login.AuthRulesetResolveRequest;
import com.vmware.vidm.federation.login.AuthRulesetResolveResponse;
import com.vmware.vidm.federation.login.InvalidUserTokenStateException;
import com.vmware.vidm.federation.login.LoginEventService;
import com.vmware.vidm.federation.login.context.LoginContextNotFoundException;
import com.vmware.vidm.federation.login.context.LoginFailureContextManager;
import com.vmware.vidm.federation.mapper.mapstruct.OidcTokenExchangeMapper;
import com.vmware.vidm.federation.resource.internal.BadAuthTokenException;
import com.vmware.vidm.federation.resource.util.ValidationUtil;
import com.vmware.vidm.federation.ruleset.AuthRulesetResolutionService;
import com.vmware.vidm.federation.utils.ParamUtils;

import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FederationService implements IFederationService {
    /**
     * Executor on which the async stages of this class run.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;

    @Autowired
    private AuthRulesetResolutionService authRulesetResolutionService;

    @Autowired
    private LoginFailureContextManager loginFailureContextManager;

    @Autowired
    protected OidcTokenExchangeMapper oidcTokenExchangeMapper;

    @Autowired
    protected LoginEventService loginEventService;

    private static final Logger log = LoggerFactory.getLogger(FederationService.class);

    @Override
    public CompletableFuture<AuthResolutionResponseMedia> resolveRuleSet(String tenantId,
            AuthResolutionRequestMedia resolutionRequestMedia) {
        // asRequest itself returns a future, so supplyAsync yields a future of a future.
        // thenCompose(Function.identity()) flattens it so the next stage receives the
        // AuthRulesetResolveRequest directly.
        return CompletableFuture.supplyAsync(() -> asRequest(resolutionRequestMedia, tenantId), executor)
                .thenCompose(Function.identity())
                .thenComposeAsync(
                        authResolutionRequest -> authRulesetResolutionService.resolveAuthRuleset(tenantId,
                                authResolutionRequest), executor)
                .thenApplyAsync(this::asResponseMedia, executor)
                .exceptionally(e -> {
                         // Failures from earlier stages arrive wrapped in a CompletionException,
                         // so the cause is tested. A BadAuthTokenException from asRequest's
                         // handler becomes a bad request, and any other failure, including one
                         // from ruleset resolution, becomes an internal server error. Throwing
                         // here fails the returned future with that exception.
                         if (e.getCause() instanceof BadAuthTokenException) {
                             throw new ScBadRequestException(
                                     new DummyResponse(),
                                     e);
                         } else {
                             throw new ScInternalServerErrorException(
                                     new DummyResponse(),
                                     e);
                         }
                     }
                );
    }

    /**
     * Builds response media from the resolution. The action is looked up through
     * ResolutionActionTO.fromValue using the enum constant's name, and times become epoch seconds
     * read in UTC. An absent authTime or custom error becomes null. Each token auth context must
     * carry an auth time, because it is converted without a null check. For example, a time 90
     * seconds past the epoch in UTC is sent as 90.
     */
    private AuthResolutionResponseMedia asResponseMedia(AuthRulesetResolveResponse authResolutionResponse) {
        return new AuthResolutionResponseMedia(
                ResolutionActionTO.fromValue(authResolutionResponse.getResolutionAction().name()),
                Optional
                        .ofNullable(authResolutionResponse.getAuthTime())
                        .map(x -> x.toEpochSecond(ZoneOffset.UTC))
                        .orElse(null),
                authResolutionResponse
                        .getTokenAuthContext()
                        .stream()
                        .map(authContext -> new TokenAuthContextTO(authContext.getSamlAuthNContext(),
                                authContext.getAuthTime().toEpochSecond(ZoneOffset.UTC)))
                        .collect(Collectors.toList()),
                authResolutionResponse
                        .getCustomError()
                        .map(customError -> new CustomErrorTO(
                                customError.getMessage(),
                                customError.getLinkText(),
                                customError.getLinkUrl()))
                        .orElse(null));
    }

    /**
     * Builds the internal request inside its own async stage so that token parsing and tenant
     * validation errors surface through the exceptionally below. The user token string is parsed
     * into an AuthToken and checked against tenantId before any other field is read.
     */
    private CompletableFuture<AuthRulesetResolveRequest> asRequest(AuthResolutionRequestMedia resolutionRequestMedia,
            String tenantId) {
        return CompletableFuture.supplyAsync(() -> {
                    AuthToken token = new AuthToken(resolutionRequestMedia.getUserToken());
                    ValidationUtil.validateTenantFromToken(
                            tenantId,
                            token);
                    // resourceUuid is wrapped with Optional.ofNullable, so a missing UUID becomes
                    // an empty Optional. The forced authn context goes through
                    // ParamUtils.blankAsNull first and then into an Optional the same way. The
                    // enrollment flags and status are copied over unchanged.
                    return new AuthRulesetResolveRequest(token)
                            .withResourceUuid(
                                    Optional.ofNullable(resolutionRequestMedia.getResourceUuid()))
                            .withIsWindows10Enrollment(
                                    resolutionRequestMedia.isWindows10Enrollment())
                            .withForceAuthRequestedAuthnContext(
                                    Optional.ofNullable(ParamUtils.blankAsNull(resolutionRequestMedia
                                            .getForceAuthRequestedAuthnContext())))
                            .withIsDeviceEnrollmentFlow(
                                    resolutionRequestMedia.isDeviceEnrollmentFlow())
                            .withFido2Enrollment(
                                    resolutionRequestMedia.isFido2Enrollment())
                            .withHubEnrollment(
                                    resolutionRequestMedia.isHubEnrollment())
                            .withEnrollmentStatus(
                                    resolutionRequestMedia
                                            .getEnrollmentStatus());
                }, executor
        ).exceptionally(ex -> {
            // The instanceof checks below test the Throwable returned by
            // ExceptionUtils.cleanseTop, not ex itself.
            Throwable cause = ExceptionUtils.cleanseTop(ex);
            // A token that cannot be parsed into an AuthToken is logged and reported as
            // BadAuthTokenException with the key auth.ruleset.resolution.bad.token, which
            // resolveRuleSet maps to a bad request.
            if (cause instanceof AuthTokenException) {
                log.warn(
                        "The auth token provided in the request could not be converted into a valid AuthToken object");
                throw new BadAuthTokenException("auth.ruleset.resolution.bad.token");
            } else if (cause instanceof InvalidUserTokenStateException) {
                // An invalid user token state gets the same key and mapping, but no log line.
                throw new BadAuthTokenException("auth.ruleset.resolution.bad.token");
            } else {
                // Any other cause is rethrown inside a CompletionException, so resolveRuleSet
                // treats it as a non-token failure and reports an internal server error.
                throw new CompletionException(cause);
            }
        });
    }

    @Override
    public CompletableFuture<LoginFailureContextMedia> getLoginFailureContext(String tenantId,
            UUID failureContextId) {
        // Loads the stored failure context, then converts it into media on executor.
        return loginFailureContextManager.getLoginFailureContext(tenantId, failureContextId)
                .thenApplyAsync(loginFailureContext -> {
                    // Each failed auth context becomes a FailedAuthTO. It holds the auth type id,
                    // the owner and failure code as strings, the SAML authn context and the auth
                    // time as UTC epoch seconds.
                    List<FailedAuthTO> failedAuthTOs = loginFailureContext.getFailedAuthContexts()
                            .stream()
                            .map(failedAuthContext -> new FailedAuthTO(
                                    failedAuthContext.getAuthType().getAuthTypeId(),
                                    failedAuthContext.getAuthType().getOwner().toString(),
                                    failedAuthContext.getSamlAuthNContext(),
                                    failedAuthContext.getAuthTime().toEpochSecond(ZoneOffset.UTC),
                                    failedAuthContext.getFailureCode().toString()
                            ))
                            .collect(Collectors.toList());
                    // The media carries the context id, the converted list, and the stored custom
                    // error message and deny reason code.
                    return new LoginFailureContextMedia(loginFailureContext.getId(),
                            failedAuthTOs,
                            loginFailureContext.getCustomErrorMessage(),
                            loginFailureContext.getDenyReasonCode());
                }, executor)
                .exceptionally(e -> {
                    // The cause of the wrapped failure decides the status:
                    // LoginContextNotFoundException becomes not found, and anything else becomes
                    // an internal server error. In both cases the cause, not the wrapper, is
                    // attached to the new exception.
                    if (e.getCause() instanceof LoginContextNotFoundException) {
                        throw new ScNotFoundException(
                                new DummyResponse(), e.getCause());
                    } else {
                        throw new ScInternalServerErrorException(
                                new DummyResponse(), e.getCause());
                    }
                });
    }
}
