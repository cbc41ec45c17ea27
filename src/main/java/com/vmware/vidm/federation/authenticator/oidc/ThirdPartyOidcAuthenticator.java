/*
 * Authenticates a user who presents an access token issued by a third-party OIDC IdP.
 * processResponse uses that token to fetch userinfo claims from the IdP, which is the only token
 * check made in this class. It then hands the claims to the inherited resolve step on the shared
 * executor and turns the result or any failure into an AuthenticationResponse. generateRequest is
 * not supported. Metrics are recorded through the inherited metricsPublisherUtil.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.authenticator.AuthenticationRequest;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.cds.GlobalConfigProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.oidc.OidcIdpConfigurationException;
import com.vmware.vidm.federation.oidc.OidcUserInfoService;
import com.vmware.vidm.federation.utils.LoginHintResolverService;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;

import io.vertx.core.json.JsonObject;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
@TraceSubsegment
public class ThirdPartyOidcAuthenticator extends OidcAuthenticator {

    private static final Logger log = LoggerFactory
            .getLogger(ThirdPartyOidcAuthenticator.class);
    /**
     * Held here as well as inside OidcIdTokenService because validateTokenAndGetClaimsFromIdp
     * calls it directly.
     */
    private OidcUserInfoService oidcUserInfoService;

    @Autowired
    public ThirdPartyOidcAuthenticator(
        @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor,
        OidcAuthenticationService oidcAuthenticationService,
        MetricsPublisherUtil metricsPublisherUtil,
        OidcAuthenticationValidator oidcAuthenticationValidator,
        GlobalConfigProvider globalConfigProvider,
        LoginHintResolverService loginHintResolverService,
        OidcUserInfoService oidcUserInfoService,
        OidcIdTokenService oidcIdTokenService,
        final TestLoginValidationService testLoginValidationService)
    {
        // The executor and metrics helper passed up are used below through inherited fields.
        super(executor, oidcAuthenticationService,
            metricsPublisherUtil, oidcAuthenticationValidator,
            globalConfigProvider, loginHintResolverService, oidcIdTokenService, testLoginValidationService);
        this.oidcUserInfoService = oidcUserInfoService;
    }

    @Override
    public CompletableFuture<AuthenticationRequest> generateRequest(LoginContext loginContext,
                                                                          Optional<IdentityProvider> identityProvider,
                                                                          UUID authTypeId) {
        // Throws synchronously instead of returning a failed future, so callers see the exception
        // at the call itself.
        log.error("Third party authenticator does not support authentication request generation");
        throw new UnsupportedOperationException("Third party authenticator does not support authentication request generation");
    }

    @Override
    public CompletableFuture<AuthenticationResponse> processResponse(
            LoginContext loginContext,
            Optional<AuthenticationContext> currentAuthenticationContextOptional,
            String idpAccessToken) {

        // The context, its identity provider and the IdP auth type for the context's auth type are
        // looked up before any async work. Each lookup passes OptionalUtils.get a message naming
        // what is missing.
        final AuthenticationContext authenticationContext = OptionalUtils.get(currentAuthenticationContextOptional, "Authentication context is missing");
        final IdentityProvider identityProvider = OptionalUtils.get(authenticationContext.getIdentityProvider(), "Identity Provider missing for "+ authenticationContext.getIdentityProviderUuid());
        final IdpAuthType idpAuthType = OptionalUtils
          .get(getIdpAuthType(authenticationContext.getAuthType(), identityProvider),
            "IDP Auth type missing " + authenticationContext.getAuthType().getAuthTypeId());

        // Stages: fetch userinfo with the access token, then call resolve with that token, the
        // userinfo claims and an empty third argument. Both later stages run on the executor. The
        // success metric is recorded only after resolve completes without error.
        return validateTokenAndGetClaimsFromIdp(identityProvider, idpAccessToken)
                .thenComposeAsync(userInfoClaims -> resolve(Optional.of(idpAccessToken), userInfoClaims, Optional.empty(),
                        identityProvider, idpAuthType, authenticationContext.getAuthType()), executor)
                .thenApplyAsync(oidcUserIdentityResolution -> {
                    metricsPublisherUtil.addOidcAuthenticationSuccess();
                    return asSuccessfulAuthResponse(oidcUserIdentityResolution);
                }, executor).exceptionally(ex -> {
                    // IdP configuration errors count as ordinary authentication failures and
                    // update both the processing-exception and failure metrics. Every other error
                    // is reported as an unexpected processing failure with no metric. In both
                    // branches the cleansed exception's message becomes the failure detail, and
                    // the failure time is taken in UTC.
                    if (ExceptionUtils.cleanseTop(ex) instanceof OidcIdpConfigurationException) {
                        log.warn("Exception occurred while authenticating third party IDP access token at IDP and retrieving userinfo claims", ex.getCause());
                        metricsPublisherUtil.publishOidcResponseProcessingExceptionMetric();
                        metricsPublisherUtil.addOidcAuthenticationFailure();
                        return new AuthenticationResponse(new FailedAuthContext(authenticationContext.getAuthType(),
                                idpAuthType.getSamlAuthNContext(),
                                LocalDateTime.now(Clock.systemUTC()),
                                AuthFailureCode.AUTHENTICATION_FAILURE,
                                Optional.ofNullable(ExceptionUtils.cleanseTop(ex).getMessage()),
                                Optional.empty(), Optional.empty()));
                    } else {
                        log.error("Unexpected exception while retrieving userinfo claims from IDP", ex.getCause());
                        return new AuthenticationResponse(new FailedAuthContext(authenticationContext.getAuthType(),
                                idpAuthType.getSamlAuthNContext(),
                                LocalDateTime.now(Clock.systemUTC()),
                                AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING,
                                Optional.ofNullable(ExceptionUtils.cleanseTop(ex).getMessage()),
                                Optional.empty(), Optional.empty()));
                    }
                });

    }

    /**
     * Fetches userinfo claims with the given access token and wraps the returned map in a Vert.x
     * JsonObject for resolve.
     */
    private CompletableFuture<JsonObject> validateTokenAndGetClaimsFromIdp(final IdentityProvider identityProvider,
                                                                             final String idpAccessToken) {
        return oidcUserInfoService.fetchOidcUserInfoClaims(identityProvider, idpAccessToken)
                .thenApply(JsonObject::new);
    }
}
