/*
 * Runs an OIDC login against an identity provider in two phases. generateRequest asks the
 * authentication service for an authorize URL, adds a login hint and, when forced, prompt=login,
 * and returns it as a redirect. processResponse takes the IdP's reply and redeems tokens, either
 * from an authorization code or from a token exchange response. It then validates those tokens and
 * maps the ID token claims into a successful or failed authentication response. Async stages hop
 * onto the injected executor, and each phase records test-login validation steps against the login
 * context.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.google.common.collect.Maps;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.authenticator.AuthenticationRequest;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.authenticator.Authenticator;
import com.vmware.vidm.federation.authenticator.AuthenticatorException;
import com.vmware.vidm.federation.cds.GlobalConfigProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.utils.LoginHintResolverService;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
@TraceSubsegment
public class OidcAuthenticator implements Authenticator {

    private static final Logger log = LoggerFactory.getLogger(OidcAuthenticator.class);
    /**
     * Parameter names read from the URL-encoded authorize response;
     * validateAuthorizeResponseAndGetCode checks the error key before the code key.
     */
    private static final String AUTHORIZE_RESPONSE_KEY_ERROR = "error";
    private static final String AUTHORIZE_RESPONSE_KEY_ERROR_DESCRIPTION = "error_description";
    private static final String AUTHORIZE_RESPONSE_KEY_CODE = "code";
    /**
     * Callback path the IdP redirects back to; getRedirectUri turns it into the absolute URI sent
     * both in the authorize request and in the code redemption, so the two values match.
     */
    private static final String AUTHORIZE_REDIRECT_URI_PATH = "/federation/auth/response/oauth2";

    protected static final UUID READONLY_ADMIN_RULESET_ID =
        UUID.fromString("4059b5ba-6e77-4826-9b26-874ebe5daae4");
    /**
     * Request parameter whose value, if any, is forwarded to authorize as an optional org id.
     */
    static final String QUERY_PARAM_ORG_ID = "orgId";
    /**
     * Key under User.attributes() that holds the ID token claims as a JsonObject.
     */
    static final String ID_TOKEN_ATTR = "idToken";
    private static final String EMPTY_CLUSTER_ID = "";
    /**
     * Key under User.principal() that holds the raw access token, passed on to group lookup when
     * present.
     */
    private static final String ACCESS_TOKEN_PRINCIPAL = "access_token";
    
    /**
     * Executor every async stage in this class runs on; the constructor receives it under the
     * business-operations qualifier.
     */
    protected ContextPassingExecutor executor;
    private OidcAuthenticationService oidcAuthenticationService;
    protected MetricsPublisherUtil metricsPublisherUtil;
    private OidcAuthenticationValidator oidcAuthenticationValidator;
    private GlobalConfigProvider globalConfigProvider;
    private LoginHintResolverService loginHintResolverService;
    private OidcIdTokenService oidcIdTokenService;
    private final TestLoginValidationService testLoginValidationService;

    @Autowired
    public OidcAuthenticator(
        @Qualifier("businessOperationsExecutorFederation")
        ContextPassingExecutor executor,
        OidcAuthenticationService oidcAuthenticationService,
        MetricsPublisherUtil metricsPublisherUtil,
        OidcAuthenticationValidator oidcAuthenticationValidator,
        GlobalConfigProvider globalConfigProvider, LoginHintResolverService loginHintResolverService,
        OidcIdTokenService oidcIdTokenService,
        final TestLoginValidationService testLoginValidationService) {
        this.executor = executor;
        this.oidcAuthenticationService = oidcAuthenticationService;
        this.metricsPublisherUtil = metricsPublisherUtil;
        this.oidcAuthenticationValidator = oidcAuthenticationValidator;
        this.globalConfigProvider = globalConfigProvider;
        this.loginHintResolverService = loginHintResolverService;
        this.oidcIdTokenService = oidcIdTokenService;
        this.testLoginValidationService = testLoginValidationService;

    }

    /**
     * Fails fast when there is no IdP or the IdP has no OIDC profile. Otherwise it passes the
     * login context UUID, the callback URI and the optional orgId to authorize. Then, on the
     * executor, it decorates the returned URL and wraps it as a redirect request keyed by that
     * same UUID.
     */
    @Override
    public CompletableFuture<AuthenticationRequest> generateRequest(LoginContext loginContext,
        Optional<IdentityProvider> optionalIdentityProvider,
        UUID authTypeId) {
        log.debug("Generating OIDC authentication request for authTypeId {}", authTypeId);

        if (!optionalIdentityProvider.isPresent() || optionalIdentityProvider.get().getIdpOidcProfile() == null) {
            return CompletableFutures.failed(new AuthenticatorException("Missing IdentityProvider or OIDC Profile"));
        }

        // Ties the login context to the IdP's hashCode so test-login steps recorded while
        // authorizing can be matched to it; the whenComplete stage below removes the mapping
        // whether the chain succeeded or failed.
        testLoginValidationService.putKeyMapping(loginContext, optionalIdentityProvider.get().hashCode());
        return oidcAuthenticationService.authorize(optionalIdentityProvider.get(),
            loginContext.getContextUuid().toString(),
            getRedirectUri(loginContext.getRequestContext().getAbsoluteUriFactory()),
            Optional.ofNullable(loginContext.getRequestParameters().get(QUERY_PARAM_ORG_ID)))
            .thenApplyAsync(authorizeUrl -> {
                // A malformed URL makes URI.create throw IllegalArgumentException, which fails the
                // future and reaches the exceptionally handler below.
                URI authUri = URI.create(authorizeUrl);
                Optional<String> loginHint = loginHintResolverService
                    .createLoginHintParameter(loginContext.getUserIdentifier(), loginContext.getDomainHint());
                // An empty loginHint is passed through as well; getUriWithLoginHint decides what
                // to do with it.
                authUri = loginHintResolverService.getUriWithLoginHint(authUri, loginHint);
                authUri = getUriWithPromptLogin(authUri, loginContext.isForceAuth());
                log.debug("OIDC authorize URL {} for loginContextId {}", authUri, loginContext.getContextUuid());
                testLoginValidationService.addStepByLoginContext(loginContext, TestLoginValidationStepType.OIDC_AUTHORIZATION_REQUEST,
                        TestLoginValidationStepStatus.SUCCESS, Map.of("redirectUrl", authUri.toString()));
                return AuthenticationRequest.newRedirectAuthenticationRequest(authUri,
                    loginContext.getContextUuid().toString());
            }, executor)
            .whenComplete((result, ex) -> testLoginValidationService.clearKeyMapping(optionalIdentityProvider.get().hashCode()))
            .exceptionally(ex -> {
                // Throwing inside exceptionally keeps the returned future failed, now as an
                // OidcAuthenticationException wrapping the cleansed cause.
                Throwable cause = ExceptionUtils.cleanseTop(ex);
                log.error("Failed to create authorize endpoint with cause: ", cause);
                throw new OidcAuthenticationException("Failed to create authorize endpoint", cause);
            });
    }

    /**
     * A cluster id is fetched from global config only when the request carries a vcsauth
     * parameter, whatever its value. All other requests complete at once with EMPTY_CLUSTER_ID,
     * which is still passed to validateVcsAccessTokenJwt.
     */
    private CompletableFuture<String> getClusterIdForVcsAuth(
            final LoginContext loginContext) {
        final boolean isVcsAuth = loginContext.getRequestParameters().containsKey(
                "vcsauth");
        if (isVcsAuth) {
            return globalConfigProvider.getClusterId();
        }
        return CompletableFuture.completedFuture(EMPTY_CLUSTER_ID);
    }

    private URI getUriWithPromptLogin(URI authUri, boolean forceAuth) {
        URI authUriWithPrompt = authUri;
        if (forceAuth) {
            try {
                authUriWithPrompt = new URIBuilder(authUri)
                    .addParameter("prompt", "login")
                    .build();
            } catch (URISyntaxException uriSyntaxException) {
                log.warn("Appending prompt=login to URI failed.", uriSyntaxException);
            }
        }
        return authUriWithPrompt;
    }

    /**
     * The context, IdP and matching IdpAuthType are looked up before the future chain exists, so
     * anything those lookups throw is not turned into a FailedAuthContext by the handler at the
     * end.
     */
    @Override
    public CompletableFuture<AuthenticationResponse> processResponse(
        LoginContext loginContext,
        Optional<AuthenticationContext> currentAuthenticationContextOptional,
        String responseString) {

        AuthenticationContext authenticationContext = OptionalUtils
            .get(currentAuthenticationContextOptional, "Authentication context is missing");
        IdentityProvider identityProvider = OptionalUtils
            .get(authenticationContext.getIdentityProvider(),
                "Identity Provider missing for " + authenticationContext.getIdentityProviderUuid());
        IdpAuthType idpAuthType = OptionalUtils
            .get(getIdpAuthType(authenticationContext.getAuthType(), identityProvider),
                "IDP Auth type missing " + authenticationContext.getAuthType().getAuthTypeId());

        // Stage order: redeem tokens, validateOAuth2Result, then on the executor fetch the cluster
        // id, check the VCS access token, record and validate the ID token, and map the claims in
        // resolve. An exception in any stage skips straight to exceptionally.
        return redeemOidcTokens(loginContext, identityProvider, responseString)
            .thenCompose(oidcTokens -> oidcAuthenticationValidator.validateOAuth2Result(oidcTokens)).thenComposeAsync(
                oidcTokens -> {
                return getClusterIdForVcsAuth(
                    loginContext).thenComposeAsync(clusterId -> {
                // Computed before ID token validation; when present, this set replaces the IdP's
                // own JIT ruleset in resolveAdminRulesetIds.
                Optional<Set<UUID>> vcsAdminRulesetIds = oidcAuthenticationValidator
                    .validateVcsAccessTokenJwt(oidcTokens,
                        identityProvider.getIdpOidcProfile(),
                    clusterId, loginContext.getTenantId());
                JsonObject idToken = oidcTokens.attributes().getJsonObject(ID_TOKEN_ATTR);
                final Optional<String> accessTokenOpt = Optional
                    .ofNullable(oidcTokens.principal().getString(ACCESS_TOKEN_PRINCIPAL));
                // The exchange step is recorded as SUCCESS, with the raw claims, before
                // validateIDToken runs, so a rejected token still shows a successful exchange
                // followed by a failed validation step.
                testLoginValidationService.addStepByLoginContext(loginContext, TestLoginValidationStepType.OIDC_ID_TOKEN_EXCHANGE,
                        TestLoginValidationStepStatus.SUCCESS, Map.of("idTokenJson", idToken.toString()));
                // Its return value is unused, so only an exception thrown from it can stop the
                // login here.
                oidcAuthenticationValidator.validateIDToken(idToken, identityProvider.getIdpOidcProfile(),
                    loginContext.getContextUuid().toString(), loginContext.isTokenExchange(),
                        loginContext.getRequestParameters().containsKey("vcsauth"));
                testLoginValidationService.addStepByLoginContext(loginContext, TestLoginValidationStepType.OIDC_ID_TOKEN_VALIDATION,
                        TestLoginValidationStepStatus.SUCCESS, Maps.newHashMap());
                return resolve(accessTokenOpt, idToken, vcsAdminRulesetIds, identityProvider,
                    idpAuthType,
                    authenticationContext.getAuthType());
                }, executor);
            }, executor).thenApplyAsync(oidcUserIdentityResolution -> {
                // The success metric is counted only after resolve has produced an identity.
                metricsPublisherUtil.addOidcAuthenticationSuccess();
                return asSuccessfulAuthResponse(oidcUserIdentityResolution);
            }, executor).exceptionally(ex -> {
                // Sorts failures by the cleansed exception. OidcAuthenticationException and
                // OidcTokenValidationException count as login failures with AUTHENTICATION_FAILURE
                // and failure metrics; anything else becomes UNEXPECTED_FAILURE_DURING_PROCESSING.
                // Either way the future completes normally with a FailedAuthContext.
                if (ExceptionUtils.cleanseTop(ex) instanceof OidcAuthenticationException ||
                    ExceptionUtils.cleanseTop(ex) instanceof OidcTokenValidationException) {
                    log.warn("Exception occurred while retrieving oidc tokens", ex.getCause());
                    metricsPublisherUtil.publishOidcResponseProcessingExceptionMetric();
                    metricsPublisherUtil.addOidcAuthenticationFailure();
                    // Token validation failures are recorded as an ID token validation step. Other
                    // OidcAuthenticationExceptions, such as an authorize error, a missing code or
                    // a missing nameId claim, are recorded as attribute mapping failures.
                    if (ExceptionUtils.cleanseTop(ex) instanceof OidcTokenValidationException) {
                        testLoginValidationService.addStepByLoginContext(loginContext, TestLoginValidationStepType.OIDC_ID_TOKEN_VALIDATION,
                                TestLoginValidationStepStatus.FAILURE, Map.of("error", ex.getMessage()));
                    } else {
                        testLoginValidationService.addStepByLoginContext(loginContext, TestLoginValidationStepType.OIDC_ATTRIBUTE_MAPPING,
                                TestLoginValidationStepStatus.FAILURE, Map.of("error", ex.getCause().getMessage()));
                    }
                    // The reported reason is the cleansed exception's message, e.g. "Missing
                    // authorization code from authorize request".
                    return new AuthenticationResponse(new FailedAuthContext(
                        authenticationContext.getAuthType(),
                        idpAuthType.getSamlAuthNContext(),
                        LocalDateTime.now(Clock.systemUTC()),
                        AuthFailureCode.AUTHENTICATION_FAILURE,
                        Optional.ofNullable(ExceptionUtils.cleanseTop(ex).getMessage()),
                        Optional.empty(),
                        Optional.empty()));
                } else {
                    // No failure metrics are published in this branch, and the test-login step is
                    // always recorded against the token exchange.
                    log.error("Unexpected exception occurred while retrieving oidc tokens", ex.getCause());
                    testLoginValidationService.addStepByLoginContext(loginContext, TestLoginValidationStepType.OIDC_ID_TOKEN_EXCHANGE,
                            TestLoginValidationStepStatus.FAILURE, Map.of("error", ex.getMessage()));
                    return new AuthenticationResponse(new FailedAuthContext(
                        authenticationContext.getAuthType(),
                        idpAuthType.getSamlAuthNContext(),
                        LocalDateTime.now(Clock.systemUTC()),
                        AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING,
                        Optional.ofNullable(ExceptionUtils.cleanseTop(ex).getMessage()),
                        Optional.empty(),
                        Optional.empty()));
                }
            });
    }

    /**
     * The flow is chosen by loginContext.isTokenExchange(). For the authorization code flow,
     * responseString is a URL-encoded query such as code=abc&state=xyz, decoded into name/value
     * pairs as UTF-8.
     */
    private CompletableFuture<User> redeemOidcTokens(LoginContext loginContext,
        IdentityProvider identityProvider, String responseString) {

        if (loginContext.isTokenExchange()) {
            // Token exchange flow: the tokens are redeemed from the token exchange response
            return oidcAuthenticationService
                .redeemOidcTokensFromTokenExchangeResponse(identityProvider, responseString);
        }

        // Authorization code flow: parse the authorize response, check for an error or a missing code and get the authorization code
        List<NameValuePair> authorizeResponseStringPairs =
            URLEncodedUtils.parse(responseString, StandardCharsets.UTF_8);
        // The code is redeemed with the same callback URI that generateRequest sent in the
        // authorize request.
        return validateAuthorizeResponseAndGetCode(authorizeResponseStringPairs)
            // Use Code to get ID token
            .thenComposeAsync(authorizationCode ->
                    oidcAuthenticationService.redeemOidcTokensWithAuthorizationCode(authorizationCode,
                        identityProvider,
                        getRedirectUri(loginContext.getRequestContext().getAbsoluteUriFactory())),
                executor);

    }

    /**
     * The error key is checked first, so a response carrying both error and code fails, and only
     * the first occurrence of each key counts. Example:
     * error=access_denied&error_description=User+cancelled fails with "Authorize request failed
     * with error access_denied:User cancelled". Without error_description the text after the error
     * code is empty.
     */
    private CompletableFuture<String> validateAuthorizeResponseAndGetCode(
        List<NameValuePair> nameValuePairs) {

        // The scan runs on the executor; throwing inside the composed stage fails the returned
        // future with the OidcAuthenticationException.
        return CompletableFuture.supplyAsync(() -> nameValuePairs.stream()
            .filter(nameValuePair -> nameValuePair.getName().equals(AUTHORIZE_RESPONSE_KEY_ERROR))
            .findFirst().map(NameValuePair::getValue), executor).thenComposeAsync(optionalError -> {
            if (optionalError.isPresent()) {
                log.error("Authorize request failed with error {}", optionalError.get());
                String errorCode = optionalError.get();
                String errorDescription = nameValuePairs.stream().filter(
                    nameValuePair -> nameValuePair.getName()
                        .equals(AUTHORIZE_RESPONSE_KEY_ERROR_DESCRIPTION)).findFirst()
                    .map(nameValuePair -> ":" + nameValuePair.getValue()).orElse("");
                throw new OidcAuthenticationException(
                    "Authorize request failed with error " + errorCode + errorDescription);
            }

            Optional<String> optionalCode = nameValuePairs.stream()
                .filter(nameValuePair -> nameValuePair.getName().equals(AUTHORIZE_RESPONSE_KEY_CODE))
                .findFirst().map(NameValuePair::getValue);

            if (optionalCode.isEmpty()) {
                throw new OidcAuthenticationException(
                    "Missing authorization code from authorize request");
            }
            return CompletableFuture.completedFuture(optionalCode.get());
        }, executor);
    }


    /**
     * Matches the context's auth type id against the IdP's auth types by UUID; the first match
     * wins, and the result is empty when none match.
     */
    protected Optional<IdpAuthType> getIdpAuthType(AuthType authType,
        IdentityProvider identityProvider) {
        return identityProvider.getIdpAuthTypes().stream()
            .filter(idpAuthType -> idpAuthType.getAuthTypeUuid().equals(authType.getAuthTypeId()))
            .findFirst();
    }

    protected CompletableFuture<OidcUserIdentityResolution> resolve(Optional<String> accessToken, JsonObject idToken,
                                                                    Optional<Set<UUID>> vcsAdminRulesetIds,
                                                                    IdentityProvider identityProvider,
        IdpAuthType idpAuthType,
        AuthType authType) {

        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();

        Optional<String> nameIdOptional = Optional
            .ofNullable(idToken.getString(idpOidcProfile.getOpenIdUserIdentifierAttribute()));

        if (nameIdOptional.isEmpty()) {
            throw new OidcAuthenticationException(
                "ID Token did not return expected nameId claim " + idpOidcProfile
                    .getOpenIdUserIdentifierAttribute());
        }
        // fetch auth time
        LocalDateTime authTime = LocalDateTime.now(Clock.systemUTC());

        // fetch user attributes
        Map<String, String> userAttributes = OidcIdTokenClaimsParser
            .createUserAttributesFromTokenClaims(idToken, idpOidcProfile);

        //fetch pass through claims
        Map<String, Object> passThroughClaims = OidcIdTokenClaimsParser
            .fetchPassThroughClaims(idToken, idpOidcProfile);

        //fetch group membership info
        List<String> groupMembership = oidcIdTokenService.getGroups(accessToken, idToken, identityProvider);

        return CompletableFuture.completedFuture(
            new OidcUserIdentityResolution(
                nameIdOptional.get(),
                idpOidcProfile.getInternalUserIdentifierAttribute(),
                authTime,
                authType)
                .withSamlAuthNContext(idpAuthType.getSamlAuthNContext())
                .withUserAttributes(userAttributes)
                .withPassThroughClaims(passThroughClaims)
                .withGroupMembership(groupMembership)
                .withJitAdminRulesetIds(resolveAdminRulesetIds(idpOidcProfile, vcsAdminRulesetIds))
                .withDefaultDomain(identityProvider.getJitDefaultDomain()));
    }

    /**
     * Returns null when the profile has no JIT user ruleset id, whatever the VCS ids are.
     * Otherwise it returns the VCS-derived set if present, else a singleton of the profile's id.
     * E.g. profile id R with VCS ids {A,B} gives {A,B}; profile id R with no VCS ids gives {R}.
     */
    private Set<UUID> resolveAdminRulesetIds(IdpOidcProfile idpOidcProfile,
            Optional<Set<UUID>> vcsAdminRulesetIds) {
        return Optional.ofNullable(idpOidcProfile.getJitUserRuleSetId())
                .map(
                        jitRuleSetIdInIdp -> vcsAdminRulesetIds
                                .orElseGet(() -> Collections.singleton(jitRuleSetIdInIdp)))
                .orElse(null);
    }

    /**
     * Resolution fields are copied into a SuccessAuthContext; pass-through claims and groups are
     * set on the context, while the default domain and JIT ruleset ids are set on the response
     * itself.
     */
    protected AuthenticationResponse asSuccessfulAuthResponse(
        OidcUserIdentityResolution oidcUserIdentityResolution) {
        return new AuthenticationResponse(new SuccessAuthContext(
            oidcUserIdentityResolution.authType,
            oidcUserIdentityResolution.samlAuthNContext,
            oidcUserIdentityResolution.authTime,
            oidcUserIdentityResolution.nameId,
            oidcUserIdentityResolution.nameIdUserAttributeName,
            oidcUserIdentityResolution.userAttributes)
            .withPassThroughClaims(oidcUserIdentityResolution.passThroughClaims)
            .withGroupMembership(oidcUserIdentityResolution.groupMembership))
            .withDefaultDomain(oidcUserIdentityResolution.defaultDomain)
            .withJitAdminRulesetIds(oidcUserIdentityResolution.jitAdminRulesetIds);
    }

    /**
     * Built from the request's own AbsoluteUriFactory, so the callback points back at the host the
     * request used.
     */
    private String getRedirectUri(AbsoluteUriFactory absoluteUriFactory) {
        return absoluteUriFactory.create(AUTHORIZE_REDIRECT_URI_PATH).toString();
    }

    /**
     * Encapsulates result of OIDC identity resolution.
     */
    static class OidcUserIdentityResolution {
        String samlAuthNContext;

        String nameId;

        String nameIdUserAttributeName;

        LocalDateTime authTime;

        AuthType authType;

        Map<String, String> userAttributes;

        Map<String, Object> passThroughClaims;

        List<String> groupMembership;

        String defaultDomain;

        /**
         * Null when the IdP's OIDC profile has no JIT user ruleset id.
         */
        Set<UUID> jitAdminRulesetIds;

        /**
         * Only the required fields are set here. The with* setters change this instance and return
         * it, so resolve fills one instance per call and asSuccessfulAuthResponse then reads its
         * fields directly.
         */
        OidcUserIdentityResolution(String nameId, String nameIdUserAttributeName,
            LocalDateTime authTime,
            AuthType authType) {
            this.nameId = nameId;
            this.nameIdUserAttributeName = nameIdUserAttributeName;
            this.authTime = authTime;
            this.authType = authType;
        }

        OidcUserIdentityResolution withSamlAuthNContext(String samlAuthNContext) {
            this.samlAuthNContext = samlAuthNContext;
            return this;
        }

        OidcUserIdentityResolution withUserAttributes(Map<String, String> userAttributes) {
            this.userAttributes = userAttributes;
            return this;
        }

        OidcUserIdentityResolution withPassThroughClaims(Map<String, Object> passThroughClaims) {
            this.passThroughClaims = passThroughClaims;
            return this;
        }

        OidcUserIdentityResolution withGroupMembership(List<String> groupMembership) {
            this.groupMembership = groupMembership;
            return this;
        }

        OidcUserIdentityResolution withDefaultDomain(String defaultDomain) {
            this.defaultDomain = defaultDomain;
            return this;
        }

        OidcUserIdentityResolution withJitAdminRulesetIds(Set<UUID> jitAdminRulesetIds) {
            this.jitAdminRulesetIds = jitAdminRulesetIds;
            return this;
        }

    }

}
