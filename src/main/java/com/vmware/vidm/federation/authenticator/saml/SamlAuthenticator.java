/*
 * Acts as the SAML service-provider side of federated login. generateRequest reads the IdP's
 * metadata and builds an AuthnRequest, sent with either the redirect or the POST binding.
 * processResponse decodes an incoming SAMLResponse, rejects replayed response IDs and verifies the
 * response, then turns it into a success or failure AuthenticationResponse. A response that
 * arrives with an authentication context is checked against that context's IdP; a response without
 * one is tried against each active SAML IdP of the tenant in turn. Verification checks the
 * signature, InResponseTo, Recipient and Audience, and the user identity then comes from a
 * configured assertion attribute or from the subject NameID. Both flows run their async stages on
 * the injected executor, record test-login validation steps, and send failures through
 * onRequestException or onResponseException.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.accesscontrol.util.TestLoginStepsDebugUtils;
import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.audit.AuditService;
import com.vmware.vidm.federation.authenticator.AuthenticationRequest;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.authenticator.Authenticator;
import com.vmware.vidm.federation.authenticator.AuthenticatorException;
import com.vmware.vidm.federation.authenticator.NoMatchingAuthTypeFoundException;
import com.vmware.vidm.federation.authenticator.NoMatchingAuthTypeIdFoundException;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.idp.ActiveIdentityProviders;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.DanglingSamlResponseException;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginContextManager;
import com.vmware.vidm.federation.login.context.SamlSloContext;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.user.UserFetcher;
import com.vmware.vidm.federation.user.UserIdentifier;
import com.vmware.vidm.federation.utils.FederationUtils;
import com.vmware.vidm.federation.utils.LoginHintResolverService;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;
import com.vmware.vidm.federation.utils.saml.SamlException;
import com.vmware.vidm.federation.utils.saml.SamlMessageBuilder;
import com.vmware.vidm.federation.utils.saml.SamlMessageParser;
import com.vmware.vidm.federation.utils.saml.SamlMetadata;
import com.vmware.vidm.federation.utils.saml.SamlRequestBuilder;
import com.vmware.vidm.federation.utils.saml.SamlResponse;
import com.vmware.vidm.federation.utils.saml.signing.SigningService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.opensaml.saml.saml2.core.NameIDType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * SAML Authenticator
 *
 * This class performs the below two tasks:
 * 1. Generate SAML request and provide IDPs the POST url, method and parameters
 * 2. Parse the response of the IDP(s) to verify authentication status and derive
 *    the NameId out of the response content returned.
 */
@Component
@ParametersAreNonnullByDefault
@TraceSubsegment
public class SamlAuthenticator implements Authenticator {
    private static final Logger log = LoggerFactory.getLogger(SamlAuthenticator.class);

    /**
     * Parameter name for the encoded AuthnRequest. Both bindings in generateRequest use this name
     * and RELAY_STATE_PARAM, as query parameters for redirect and as form fields for POST.
     */
    public static final String SAML_REQUEST_PARAM = "SAMLRequest";
    public static final String RELAY_STATE_PARAM = "RelayState";
    /**
     * Redirect binding URI. getBinding picks it when the IdP profile names no preferred binding
     * and the IdP metadata lists it as supported.
     */
    static final String DEFAULT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    /**
     * Passed where no AuthnRequest ID exists, for example when unsolicited responses are tried
     * against IdPs. verifyWithIdp skips the InResponseTo check when it receives this null.
     */
    private static final String NO_REQUEST_ID = null;

    /**
     * AuthnContext class URIs that getIdpAuthTypeFromIdp treats as interchangeable password logins
     * when no IdP auth type matches the response context exactly.
     */
    private static final List<String> SAML_AUTHN_CONTEXTS_FOR_PASSWORD = Arrays.asList("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport",
            "urn:oasis:names:tc:SAML:2.0:ac:classes:Password");

    /**
     * State ID placed on authentication contexts that asAuthenticationContext builds for
     * unsolicited responses, where no request state exists.
     */
    private static final UUID NO_STATE_ID = null;
    /**
     * Key under which the raw response body is added to the test-login debug info for the
     * response-parsing step.
     */
    public static final String RAW_BODY = "rawBody";

    @Autowired
    private SigningService signingService;
    @Autowired
    private CryptoOperationsEncryptionService encryptionService;
    @Autowired
    private IdPMetaDataManager idPMetaDataManager;
    /**
     * Records response IDs that have already been seen, per tenant and with a TTL taken from the
     * response. checkSamlReplay reads this cache and writes to it.
     */
    @Autowired
    private CacheService<CachedSamlResponseReplay> samlReplayCache;
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;
    @Autowired
    private IdentityProviderService identityProviderService;
    @Autowired
    private LoginContextManager loginContextManager;
    @Autowired
    private AuditService auditService;
    @Autowired
    private MetricsPublisherUtil metricsPublisherUtil;
    @Autowired
    private UserFetcher userFetcher;
    @Autowired
    private SamlUserDataResolver samlUserDataResolver;
    @Autowired
    private TenantConfigProvider tenantConfigProvider;
    @Autowired
    private LoginHintResolverService loginHintResolverService;
    @Autowired
    private TestLoginValidationService testLoginValidationService;

    /**
     * {@inheritDoc}
     * This method is performed as following:
     * - A federation context is passed along with the {@link IdentityProvider}
     * - The request identifier created for the context transaction
     * - It looks for the IdpSamlProfile attribute in the IdentityProvider
     *     to extract the external IDP configuration for the request
     * - Then it generates the SAML request url and HTTP method
     * (POST / GET) to access the external IdP for authentication
     * - Depending on the binding, it will generate a redirect or post
     * AuthenticationRequest
     */
    @Override
    public CompletableFuture<AuthenticationRequest> generateRequest(LoginContext loginContext, Optional<IdentityProvider> identityProviderOptional, UUID authTypeId) {
        // Without an IdP there is no metadata or auth type to build a request from. The method
        // returns a failed future instead of throwing, so callers handle this case the same way as
        // later failures.
        if (!identityProviderOptional.isPresent()) {
            return CompletableFutures.failed(new AuthenticatorException("missing IdentityProvider"));
        }

        IdentityProvider identityProvider = identityProviderOptional.get();
        IdpSamlProfile samlProfile = identityProvider.getIdpSamlProfile();
        // RelayState is 'ctx_' followed by the login context UUID. Under SAML rules the IdP
        // returns it unchanged with its response, and it is sent with either binding.
        String relayState = "ctx_" + loginContext.getContextUuid().toString();
        // Registers the login context under the IdP's hash code so test-login steps can be
        // recorded. The whenComplete stage further down removes the mapping whether the request
        // succeeds or fails.
        testLoginValidationService.putKeyMapping(loginContext, identityProvider.hashCode());

        // Metadata is fetched asynchronously, and the rest of the request is built on the
        // executor. An exception thrown inside this lambda fails the future and reaches
        // onRequestException.
        return idPMetaDataManager
                .retrieve(identityProvider)
                .thenComposeAsync(idpMetadata -> {
                    // Binding choice decides both the SSO URL taken from metadata and which branch
                    // of the switch below builds the request.
                    String binding = getBinding(samlProfile, idpMetadata);
                    // A blank profile value falls back to the SAML 1.1 unspecified format. This
                    // format also decides which user attribute is sent as the subject.
                    String nameIdFormat = StringUtils.defaultIfBlank(samlProfile.getRequestNameIdFormatType(),
                                                                     "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
                    // The requested auth type must be configured on this IdP. If it is not,
                    // NoMatchingAuthTypeIdFoundException fails the request before anything is
                    // sent.
                    String samlAuthnContext = getSamlAuthnContextFromAuthType(identityProvider, authTypeId).
                            orElseThrow(() -> new NoMatchingAuthTypeIdFoundException(authTypeId));
                    String idpSsoUrl = idpMetadata.getSsoUrl(binding);
                    // Generated once so the ID in the signed request and the ID in the returned
                    // AuthenticationRequest are identical, and can later be compared with the
                    // response's InResponseTo.
                    final String requestId = generateRequestId(loginContext.getContextUuid());

                    // The subject NameID is optional. An empty result leaves the request without a
                    // NameID, because null is passed to withNameId.
                    CompletableFuture<String> samlRequestFuture = getNameIdForSamlRequest(loginContext,
                                                                                          nameIdFormat,
                                                                                          samlProfile.getSendSubjectInRequest(),
                                                                                          samlProfile.getSendSubjectWithMapping(),
                                                                                          samlProfile.getSamlNameIdUserAttributeMapping())
                            .thenApply(nameIdOptional -> {
                                // Logs the Optional holding the NameID value, or Optional.empty
                                // when no subject is sent.
                                log.info("Sending nameId with value {} in request", nameIdOptional);
                                return new SamlRequestBuilder(loginContext.getTenantId(), signingService, executor)
                                        .withRequestId(requestId)
                                        .withForceAuthn(loginContext.isForceAuth())
                                        .withAuthMethods(Collections.singletonList(samlAuthnContext))
                                        .withProtocolBinding(binding)
                                        .withPostUrl(idpSsoUrl)
                                        .withNameIdFormat(nameIdFormat)
                                        .withNameId(nameIdOptional.orElse(null))
                                        .withIssuerUri(loginContext.getRequestContext().getAbsoluteUriFactory().create("/federation/broker/saml-sp-metadata/xml").toString())
                                        .withAcsUrl(loginContext.getRequestContext().getAbsoluteUriFactory().create("/federation/auth/response/saml").toString())
                                        .withWantSigned(idpMetadata.getWantAuthnRequestsSigned());
                            })
                            .thenCompose(SamlMessageBuilder::buildAsString);

                    // The login hint is added to the SSO URL before any binding-specific
                    // parameters, when one can be built from the user identifier or the domain
                    // hint.
                    URI authUri = URI.create(idpSsoUrl);
                    Optional<String> loginHint = loginHintResolverService.createLoginHintParameter(loginContext.getUserIdentifier(), loginContext.getDomainHint());
                    authUri = loginHintResolverService.getUriWithLoginHint(authUri, loginHint);
                    UriBuilder uriBuilder = UriBuilder.fromUri(authUri);
                    // A switch on a String compares with equals. Only these two exact,
                    // case-sensitive binding URIs produce a request.
                    switch (binding) {
                        case ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"):
                            // Redirect binding: RelayState and the encoded request are added as
                            // query parameters to the SSO URL, which already holds any login hint.
                            return samlRequestFuture.thenApply(samlRequest -> {
                                AuthenticationRequest authenticationRequest = AuthenticationRequest.newRedirectAuthenticationRequest(
                                        uriBuilder.queryParam(RELAY_STATE_PARAM, relayState)
                                                .queryParam(SAML_REQUEST_PARAM, samlRequest)
                                                .build(),
                                        requestId
                                );
                                // The debug map is passed as a supplier, and it records the full
                                // redirect URI including the encoded request.
                                testLoginValidationService.addStepByLoginContext(
                                        loginContext,
                                        TestLoginValidationStepType.SAML_AUTHN_REQUEST,
                                        TestLoginValidationStepStatus.SUCCESS,
                                        () -> Map.of("samlBinding", binding, "samlRequest", authenticationRequest.getAuthenticationUri().toString())
                                );
                                return authenticationRequest;
                            });
                        case ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"):
                            // POST binding: the URL carries only what it already had, such as the
                            // login hint, and RelayState and SAMLRequest travel as form fields.
                            return samlRequestFuture.thenApply(samlRequest -> {
                                AuthenticationRequest authenticationRequest = AuthenticationRequest.newPostAuthenticationRequest(
                                        uriBuilder.build(),
                                        requestId
                                )
                                        .withFormField(RELAY_STATE_PARAM, relayState)
                                        .withFormField(SAML_REQUEST_PARAM, samlRequest);
                                testLoginValidationService.addStepByLoginContext(
                                        loginContext,
                                        TestLoginValidationStepType.SAML_AUTHN_REQUEST,
                                        TestLoginValidationStepStatus.SUCCESS,
                                        () -> Map.of("samlBinding", binding, "samlRequestUri", authenticationRequest.getAuthenticationUri().toString(),
                                                "samlRequestFormFields", authenticationRequest.getFormFields().toString())
                                );
                                return authenticationRequest;
                            });
                    }
                    // Any other binding fails the future asynchronously with
                    // AuthenticatorException. onRequestException rethrows that exception
                    // unchanged.
                    return CompletableFuture.supplyAsync(() -> {
                        throw new AuthenticatorException("invalid binding: " + binding);
                    }, executor);
                }, executor)
                .whenComplete((result, ex) -> testLoginValidationService.clearKeyMapping(identityProvider.hashCode()))
                .exceptionally(ex -> onRequestException(loginContext, ex));
    }

    /**
     * The ID is '_' plus the context UUID plus '_' plus a random int, for example '_' + UUID +
     * '_1234'. The leading underscore keeps the ID from starting with a digit, which SAML's xsd:ID
     * type forbids and which a UUID can do.
     */
    private String generateRequestId(UUID contextUuid) {
        // Appends a random number so that each request gets a distinct ID.
        return String.format("_%s_%d", contextUuid, RandomUtils.secure().randomInt());
    }

    /**
     * {@inheritDoc}
     * This method is performed as following:
     * - A federation context is passed along with an optional authentication context
     * and the base64 encoded SAML response.
     * - A SAMLResponse is constructed which is verified against with the
     * {@link IdentityProvider} metadata
     * - If the response is signed, then verifies the validity of the signed part
     * of the response.
     * - If the SAMLResponse is successful it returns an AuthenticationResponse
     * with a {@link SuccessAuthContext} holding the resolved user identity and attributes
     */
    @Override
    public CompletableFuture<AuthenticationResponse> processResponse(LoginContext loginContext,
                                                                     Optional<AuthenticationContext> authenticationContextOpt,
                                                                     String responseBody) {
        // A new parser is built for each call, using the tenant's encryption service and the
        // shared executor.
        SamlMessageParser samlMessageParser = new SamlMessageParser(encryptionService.forTenant(loginContext.getTenantId()), executor);

        // The replay check runs on the decoded response before the status check or any
        // verification. A reused response ID is therefore rejected even if the response would fail
        // anyway.
        return samlMessageParser.decodeBase64Response(responseBody)
                .thenCompose(samlResponse -> checkSamlReplay(loginContext, samlResponse))
                .thenCompose(samlResponse -> {
                    // Null when there is no authentication context or the context holds no IdP.
                    // Auditing and failure handling accept the null.
                    IdentityProvider identityProvider = authenticationContextOpt
                            .map(AuthenticationContext::getIdentityProvider).flatMap(i -> i).orElse(null);
                    // A non-success status becomes a failed response straight away, without
                    // signature checks. asFailedAuthResponse throws DanglingSamlResponseException
                    // if the login context has no current auth context.
                    if (!samlResponse.isStatusSuccess()) {
                        testLoginValidationService.addStepByLoginContext(
                                loginContext,
                                TestLoginValidationStepType.SAML_RESPONSE_PARSING,
                                TestLoginValidationStepStatus.FAILURE,
                                () -> TestLoginStepsDebugUtils.extractSamlResponseDebugInfo(RAW_BODY, responseBody, samlResponse)
                        );
                        return CompletableFuture.completedFuture(asFailedAuthResponse(loginContext, identityProvider, samlResponse,
                                String.format("SAML response failure status is %s", samlResponse.getStatusCode())));
                    }

                    // With an authentication context, the response answers a request we sent: it
                    // is verified against that context's IdP, auth type and request ID. Without
                    // one it is unsolicited, and each active SAML IdP is tried.
                    return authenticationContextOpt
                            .map(authenticationContext -> verifyWithIdp(
                                    loginContext, identityProvider,
                                    Optional.of(authenticationContext.getAuthType()),
                                    samlResponse,
                                    authenticationContext.getRequestId()
                            ))
                            .orElseGet(() -> tryVerifyWithAllIdps(loginContext, samlResponse)
                                    .thenApply(idpAuthTypePair -> {
                                        // Stores the discovered IdP and auth type on the login
                                        // context. asSuccessfulAuthResponse reads the current auth
                                        // context and cannot build a result without one.
                                        loginContextManager.updateAuthenticationContext(
                                                loginContext,
                                                asAuthenticationContext(idpAuthTypePair.getLeft(),
                                                        idpAuthTypePair.getRight()));
                                        return idpAuthTypePair;
                                    }))
                            .thenApply(idpAuthTypePair -> {
                                // Recorded only after verification and auth-type matching succeed.
                                // A verification failure skips this stage and reaches the
                                // exceptionally handlers instead.
                                testLoginValidationService.addStepByLoginContext(
                                        loginContext,
                                        TestLoginValidationStepType.SAML_RESPONSE_PARSING,
                                        TestLoginValidationStepStatus.SUCCESS,
                                        () -> TestLoginStepsDebugUtils.extractSamlResponseDebugInfo(RAW_BODY, responseBody, samlResponse)
                                );
                                return idpAuthTypePair;
                            })
                            .thenCompose(idpAuthTypePair -> asSuccessfulAuthResponse(loginContext, idpAuthTypePair.getLeft(), samlResponse))
                            .exceptionally(e -> rethrowWithResponse(e, samlResponse));
                })
                .exceptionally(e -> onResponseException(e, loginContext));
    }

    /**
     * Builds the authentication context for an unsolicited response with a THIRDPARTY-owned auth
     * type. It has no request ID or state ID, since no AuthnRequest was sent.
     */
    private AuthenticationContext asAuthenticationContext(IdentityProvider identityProvider, IdpAuthType idpAuthType) {
        return new AuthenticationContext(
                new AuthType(idpAuthType.getAuthTypeUuid(), AuthTypeOwner.THIRDPARTY),
                Optional.ofNullable(identityProvider.getIdpId()),
                NO_REQUEST_ID, NO_STATE_ID
        ).withIdentityProvider(identityProvider);
    }

    /**
     * Attaches the parsed response to a SamlException so that onResponseException can audit it and
     * add it to debug info, then rethrows. It has a return type only so it fits inside
     * exceptionally.
     */
    private AuthenticationResponse rethrowWithResponse(Throwable exception, SamlResponse samlResponse) {
        exception = ExceptionUtils.cleanse(exception);
        if (exception instanceof SamlException) {
            ((SamlException) exception).setSamlResponse(samlResponse);
        }
        throw toRuntimeException(exception);
    }

    // Verify samlResponse with IdP, related to idpAuthType if present, and return pair of IdP and IdpAuthType.
    private CompletableFuture<Pair<IdentityProvider, IdpAuthType>> verifyWithIdp(
            LoginContext loginContext,
            IdentityProvider identityProvider,
            Optional<AuthType> authTypeInRequestOpt,
            SamlResponse samlResponse,
            @Nullable String requestId
    ) {
        // The checks run in this order and each throws on failure: signature against the
        // metadata's signing certificates, InResponseTo when a request ID is known, Recipient,
        // then Audience. The auth type is matched only after all of them pass.
        return idPMetaDataManager.retrieve(identityProvider)
                .thenApplyAsync(idpMetaData -> {
                    samlResponse.verify(idpMetaData.extractSigningCerts());
                    // Null for unsolicited responses, because there is no request to compare the
                    // response against.
                    if (requestId != null) {
                        verifyResponseContextId(requestId, samlResponse);
                    }
                    verifyRecipient(loginContext, identityProvider, samlResponse);
                    verifyAudience(loginContext, identityProvider, samlResponse);
                    return Pair.of(identityProvider, getMatchingAuthType(samlResponse, identityProvider, authTypeInRequestOpt));
                }, executor);
    }

    // Find IdpAuthType for given samlResponse's authnContext and identityProvider. Falls back to the first auth type of the IdP.
    private IdpAuthType getMatchingAuthType(
            SamlResponse samlResponse,
            IdentityProvider identityProvider,
            Optional<AuthType> authTypeInRequestOpt
    ) {
        // Example: the IdP has auth types for contexts X and Y, the response says X, and the
        // request asked for Y. The X type is returned, and the mismatch is only logged.
        final String authnContextInResponse = samlResponse.getAuthnContext();
        final Optional<IdpAuthType> matchedAuthType = getIdpAuthTypeFromIdp(identityProvider, authnContextInResponse);
        if (matchedAuthType.isPresent()) {
            if (authTypeInRequestOpt.isPresent()
                    && !matchedAuthType.get().getAuthTypeUuid().equals(authTypeInRequestOpt.get().getAuthTypeId())) {
                log.info("SAML AuthNContext on response: {} does not match request {}", authnContextInResponse, authTypeInRequestOpt);
            }
            return matchedAuthType.get();
        }
        // When neither an exact match nor a password match exists, the method logs and uses the
        // first configured auth type. An IdP with no auth types makes it throw
        // IllegalStateException, which fails verification.
        if (identityProvider.getIdpAuthTypes().isEmpty()) {
            log.error("No auth types configured on IDP: {}", identityProvider.getIdpName());
        } else {
            log.info("SAML AuthNContext on response: {} does not match any auth type on IDP {}. Using first auth on IDP.",
                    authnContextInResponse, identityProvider.getIdpName());
        }
        return identityProvider.getIdpAuthTypes().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("No auth types configured on IDP"));
    }

    /*
     For idpProvider initiated flow lets find in all active idps, which idp matches this SAML response.
     Approach taken here is to iterate over idps and stop at first matching idp.
     */
    private CompletableFuture<Pair<IdentityProvider, IdpAuthType>> tryVerifyWithAllIdps(LoginContext loginContext,
                                                                                        SamlResponse samlResponse) {
        // Only reached when processResponse has no authentication context. The active IdP list is
        // loaded per tenant for each call.
        return identityProviderService.getActiveIdentityProviders(loginContext.getTenantId())
                .thenCompose(activeIdentityProviders ->
                        findMatchingIdpAndAuthTypeForSamlResponse(
                                loginContext,
                                samlResponse,
                                new ArrayDeque<>(getSamlIdentityProviders(activeIdentityProviders))
                        ))
                .thenApply(idpAuthTypePairOpt ->
                        idpAuthTypePairOpt.orElseThrow((() -> {
                            // The audit names no IdP. The thrown DanglingSamlResponseException is
                            // later excluded from the processing-exception metric in
                            // onResponseException.
                            auditService.auditSamlValidation(loginContext, Optional.empty(), samlResponse, false,
                                    "No matching IDP for SAML response without relay State.");
                            return new DanglingSamlResponseException();
                        }))
                );
    }

    private List<IdentityProvider> getSamlIdentityProviders(ActiveIdentityProviders activeIdentityProviders) {
        return activeIdentityProviders.getIdentityProviders().stream()
                .filter(identityProvider -> IdpType.SAML.equals(identityProvider.getIdpType()))
                .collect(Collectors.toList());
    }

    private CompletableFuture<Optional<Pair<IdentityProvider, IdpAuthType>>> findMatchingIdpAndAuthTypeForSamlResponse(
            LoginContext loginContext,
            SamlResponse samlResponse,
            Queue<IdentityProvider> identityProviders
    ) {
        // Base case, reached when no IdPs remain: every candidate failed verification, or there
        // were none.
        if (identityProviders.isEmpty()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // poll removes the head of the queue, so the recursive call below continues with the
        // remaining IdPs.
        IdentityProvider idp = identityProviders.poll();

        // Success is wrapped into an already-completed future of Optional. On failure,
        // exceptionally returns the future for the next IdP instead, and thenCompose(identity)
        // flattens both cases. IdPs are therefore tried one after another, and the first that
        // verifies wins.
        return verifyWithIdp(loginContext, idp, Optional.empty(), samlResponse, NO_REQUEST_ID)
                .thenApply(Optional::of).thenApply(CompletableFuture::completedFuture)
                .exceptionally(e -> {
                    // IdPs that did not issue the response are expected to fail verification, so
                    // each failure is logged at debug level and then skipped.
                    log.debug("failed to verify SAML response with idp {}", idp.getIdpName(), e);
                    return findMatchingIdpAndAuthTypeForSamlResponse(loginContext, samlResponse, identityProviders);
                })
                .thenCompose(Function.identity());
    }

    private CompletableFuture<AuthenticationResponse> asSuccessfulAuthResponse(
            LoginContext loginContext, IdentityProvider identityProvider, SamlResponse samlResp)
    {
        // Requires a current auth context. For unsolicited responses, processResponse sets it just
        // before calling this method.
        AuthenticationContext authenticationContext = OptionalUtils.get(loginContext.getCurrentAuthContext(),
                                                                        "missing CurrentAuthContext");
        // Assertion attributes are read once and shared between JIT user-data resolution and
        // pass-through claims.
        return samlResp.getUserAttributes().thenComposeAsync(samlAssertionAttributes -> {
            // The left side holds group memberships and the right side holds user attributes. Both
            // are empty when JIT is disabled on the IdP.
            final var membershipsAttributesPair = resolveSamlUserData(samlAssertionAttributes, identityProvider);
            // Identity resolution and the tenant's pass-through flag are awaited together and
            // combined on the executor.
            return resolve(identityProvider, samlResp)
                .thenCombineAsync(tenantConfigProvider.isSamlPassThroughClaimsEnabledForIdpInTenant(loginContext.getTenantId()),
                    (resolution, isSamlPassThroughClaimsEnabledEnabled) -> {
                        String authnContext = samlResp.getAuthnContext();
                        // The authentication time is the current UTC time, not a time read from
                        // the assertion.
                        LocalDateTime authTime = LocalDateTime.now(Clock.systemUTC());
                        SuccessAuthContext successAuthContext =
                            new SuccessAuthContext(
                                authenticationContext.getAuthType(), authnContext, authTime,
                                resolution.nameId, resolution.userIdAttribute, membershipsAttributesPair.getRight())
                                .withNameIdFormat(resolution.nameIdFormat)
                                .withNameIdQualifier(samlResp.getSubjectSpNameQualifier())
                                .withGroupMembership(membershipsAttributesPair.getLeft());
                        // A SLO context holding the assertion's session index is added only when
                        // the IdP profile has a single-logout configuration.
                        if (identityProvider.getIdpSamlProfile().getSamlSloConfiguration() != null) {
                            successAuthContext.withSamlSloContextAndIdpId(
                                    new SamlSloContext(samlResp.getSessionIndex()),
                                    authenticationContext.getIdentityProviderUuid().orElse(null));
                        }
                        // Pass-through claims need both the tenant flag and at least one
                        // configured claim name. Boolean.TRUE.equals treats a null flag as
                        // disabled.
                        if (Boolean.TRUE.equals(isSamlPassThroughClaimsEnabledEnabled)
                                && CollectionUtils.isNotEmpty(identityProvider.getIdpSamlProfile()
                                        .getSamlPassThroughClaimNames())) {
                            successAuthContext.withPassThroughClaims(getSamlPassThroughClaims(identityProvider,
                                    samlAssertionAttributes));
                        }
                        // The success audit names the resolved lookup attribute and value, for
                        // example 'email: value'.
                        auditService.auditSamlValidation(loginContext, Optional.of(identityProvider), samlResp, true,
                                String.format("SAML validation successful for user (%s: %s).",
                                        resolution.userIdAttribute, resolution.nameId));
                        metricsPublisherUtil.addSamlAuthenticationSuccess();
                        testLoginValidationService.addStepByLoginContext(
                                loginContext,
                                TestLoginValidationStepType.SAML_ATTRIBUTE_MAPPING,
                                TestLoginValidationStepStatus.SUCCESS,
                                () -> Map.of("attributes", TestLoginStepsDebugUtils.toJson(successAuthContext))
                        );
                        // The IdP's JIT default domain is attached to the response together with
                        // the success context.
                        return new AuthenticationResponse(successAuthContext)
                            .withDefaultDomain(identityProvider.getJitDefaultDomain());
                    }, executor
                );
        }, executor);
    }

    /**
     * Keeps configured claim names that have a non-empty value list. Example: names [dept, role]
     * with attributes {dept: [eng], role: []} give {dept: [eng]}, and names absent from the
     * assertion are dropped.
     */
    private Map<String, Object> getSamlPassThroughClaims(final IdentityProvider identityProvider,
            final Map<String, List<String>> samlAssertionAttributes) {
        return identityProvider.getIdpSamlProfile().getSamlPassThroughClaimNames()
                .stream()
                .filter(claimName -> CollectionUtils.isNotEmpty(samlAssertionAttributes.get(claimName)))
                .collect(Collectors.toMap(Function.identity(), samlAssertionAttributes::get));
    }

    /**
     * Passes when InResponseTo is blank, or when it equals the request ID exactly, including case.
     * Any other value throws SamlException.
     */
    private void verifyResponseContextId(String requestId, SamlResponse samlResponse) {
        String inResponseTo = samlResponse.getInResponseTo();
        if (StringUtils.isBlank(inResponseTo)) {
            // nothing to compare against
            return;
        }
        if (requestId.equals(inResponseTo)) {
            return;
        }
        throw new SamlException(String.format("InResponseTo value: %s in SAML response does not match requestId: %s",
                inResponseTo, requestId));
    }

    private CompletableFuture<SamlResponse> checkSamlReplay(final LoginContext loginContext, final SamlResponse samlResponse) {
        String responseId = samlResponse.getResponseId();
        // A response without an ID cannot be tracked, so it skips the replay check and goes on
        // unchanged.
        if (responseId == null) {
            return CompletableFuture.completedFuture(samlResponse);
        }

        // A failed cache read is treated as 'not seen', so a cache error does not block the login.
        return samlReplayCache.get(loginContext.getTenantId(), responseId).exceptionally(e -> Optional.empty())
            .thenComposeAsync(optionalResponseId -> {
                // Any hit means the ID was already processed. ReplayedSamlRequestException carries
                // the response, and onResponseException audits it and rethrows it.
                if (optionalResponseId.isPresent()) {
                    log.warn("Duplicate SAML assertion {} received, replay not allowed, response ignored", responseId);
                    throw new ReplayedSamlRequestException(samlResponse,
                            "Duplicate SAML assertion, replay not allowed - " + responseId);
                }

                // Records the ID for the response's own replay TTL. A failed save is ignored, and
                // the response is still passed on.
                return samlReplayCache.save(loginContext.getTenantId(), responseId,
                        samlResponse.getReplayCacheTtl(), new CachedSamlResponseReplay())
                        .thenApply(item -> samlResponse).exceptionally(e -> samlResponse);
            }, executor);
    }

    /**
     * The exact match ignores case. Example: the response says PasswordProtectedTransport and the
     * IdP only has a Password type, so there is no exact match, but both are password contexts and
     * the Password type is returned.
     */
    private Optional<IdpAuthType> getIdpAuthTypeFromIdp(IdentityProvider identityProvider, String authnContext) {
        final Optional<IdpAuthType> matchedAuthType = identityProvider.getIdpAuthTypes().stream()
                .filter(idpAuthType -> idpAuthType.getSamlAuthNContext().equalsIgnoreCase(authnContext))
                .findFirst();
        // Unlike the exact match above, the password fallback compares with case-sensitive list
        // membership on both the response and the IdP side.
        if (!matchedAuthType.isPresent() && SAML_AUTHN_CONTEXTS_FOR_PASSWORD.contains(authnContext)) {
            // If the AuthNContext indicates that the assertion was authenticated using
            // a password, fall back to using the password auth type.
            return identityProvider.getIdpAuthTypes().stream()
                    .filter(idpAuthType -> SAML_AUTHN_CONTEXTS_FOR_PASSWORD.contains(idpAuthType.getSamlAuthNContext()))
                    .findFirst();
        }
        return matchedAuthType;
    }


    /**
     * A null IdP gives an empty result. generateRequest then throws, and asFailedAuthResponse
     * falls back to the auth type ID text.
     */
    private Optional<String> getSamlAuthnContextFromAuthType(@Nullable IdentityProvider identityProvider, UUID authTypeId) {
        return identityProvider == null ? Optional.empty() :
            identityProvider.getIdpAuthTypes().stream()
                .filter(idpAuthType -> idpAuthType.getAuthTypeUuid().equals(authTypeId))
                .findFirst()
                .map(IdpAuthType::getSamlAuthNContext);
    }

    /**
     * Returns the context's auth type unchanged, but only if its IdP lists an auth type with the
     * same UUID. A missing IdP or no match throws NoMatchingAuthTypeFoundException.
     */
    private AuthType getAuthTypeFromContext(final AuthenticationContext authenticationContext) {
        AuthType currentAuth = authenticationContext.getAuthType();
        Optional<IdentityProvider> identityProviderOptional = authenticationContext.getIdentityProvider();
        if (identityProviderOptional.isPresent()) {
            for (IdpAuthType idpAuthType: identityProviderOptional.get().getIdpAuthTypes()) {
                if (idpAuthType.getAuthTypeUuid().equals(currentAuth.getAuthTypeId())) {
                    return currentAuth;
                }
            }
        }
        throw new NoMatchingAuthTypeFoundException(authenticationContext);
    }

    /**
     * The audience must be non-blank and equal, ignoring case, to the SP metadata URL built from
     * the current request. This is the same value that generateRequest sends as the issuer.
     */
    private void verifyAudience(LoginContext loginContext, IdentityProvider identityProvider, SamlResponse samlResponse) {
        String audience = samlResponse.getAudience();
        String validAudience = loginContext.getRequestContext().getAbsoluteUriFactory().create("/federation/broker/saml-sp-metadata/xml").
                                            toString();
        if (StringUtils.isNotBlank(audience) && StringUtils.equalsIgnoreCase(validAudience, audience)) {
            return;
        }
        throw new SamlException(String.format("Invalid SAML Audience: %s for Identity Provider: %s Expected EntityId: %s",
                            samlResponse.getAudience(), identityProvider.getIdpName(), validAudience));
    }

    /**
     * The recipient must be non-null and, once lowercased, equal to the lowercased ACS URL. A
     * recipient that differs from the ACS URL only in letter case passes.
     */
    private void verifyRecipient(LoginContext loginContext, IdentityProvider identityProvider, SamlResponse samlResponse) {
        Set<String> validRecipients = getValidRecipientURLs(loginContext.getRequestContext().getAbsoluteUriFactory());
        String recipient = samlResponse.getRecipient();
        if (recipient != null && validRecipients.contains(recipient.toLowerCase())) {
            return;
        }
        throw new SamlException(String.format("Invalid SAML Recipient: %s for Identity Provider: %s Expected: %s",
                                              samlResponse.getRecipient(), identityProvider.getIdpName(), validRecipients));
    }

    @Nonnull
    private static Set<String> getValidRecipientURLs(@Nonnull final AbsoluteUriFactory absoluteUriFactory) {
        // The set holds just the ACS URL, lowercased so that the comparison in verifyRecipient
        // ignores case.
        Set<String> recipientSet = new HashSet<>();
        recipientSet.add(absoluteUriFactory.create("/federation/auth/response/saml").toString().toLowerCase());
        return recipientSet;
    }

    private AuthenticationResponse asFailedAuthResponse(final LoginContext loginContext, @Nullable IdentityProvider identityProvider, SamlResponse samlResponse,
                                                        String errorMessage) {
        // The audit and the failure metric are recorded first, so they are kept even when the
        // method throws below.
        auditService.auditSamlValidation(loginContext, Optional.ofNullable(identityProvider), samlResponse, false, errorMessage);
        metricsPublisherUtil.addSamlAuthenticationFailure();
        Optional<AuthenticationContext> authContextOptional = loginContext.getCurrentAuthContext();
        // With no current auth context there is no auth type to report a failure against, so the
        // response is treated as dangling.
        if (!authContextOptional.isPresent()) {
            log.warn("Could not match authType for unsolicited SAML response for contextId: {}", loginContext.getContextUuid());
            throw new DanglingSamlResponseException();
        } else {
            AuthenticationContext authenticationContext = authContextOptional.get();
            log.info("SAML response is invalid or authentication has failed for auth type {}, idp: {} in context {} - {}",
                    authenticationContext.getAuthType(), Optional.ofNullable(identityProvider).map(IdentityProvider::getIdpName),
                    loginContext.getContextUuid(), errorMessage);
            // Can throw NoMatchingAuthTypeFoundException when the context's auth type is not
            // configured on its IdP.
            AuthType currentAuthType = getAuthTypeFromContext(authenticationContext);
            LocalDateTime issueTime = LocalDateTime.ofInstant(Clock.systemUTC().instant(), ZoneOffset.UTC);
            // The reported context is the IdP's configured AuthnContext for the auth type. It
            // falls back to the auth type UUID as text when the IdP is null or lacks that type.
            String samlAuthnContext = getSamlAuthnContextFromAuthType(identityProvider,
                    authenticationContext.getAuthType().getAuthTypeId()).
                    orElse(String.valueOf(authenticationContext.getAuthType().getAuthTypeId()));
            return new AuthenticationResponse(
                new FailedAuthContext(currentAuthType, samlAuthnContext, issueTime, AuthFailureCode.AUTHENTICATION_FAILURE));
        }
    }

    @VisibleForTesting
    String getBinding(IdpSamlProfile samlProfile, SamlMetadata metaData){
        // Example: a profile preferring HTTP-POST wins even if the IdP supports redirect. A blank
        // profile with metadata listing POST and Redirect gives Redirect. Metadata listing only
        // POST gives the first listed SSO binding.
        String binding = samlProfile.getRequestPreferredBinding();
        if(StringUtils.isNotBlank(binding)){
            return binding;
        }
        // prefer redirect binding when the IdP supports it
        if (metaData.getSupportedBindings().contains(DEFAULT_BINDING)) {
            return DEFAULT_BINDING;
        }
        // otherwise fall back on which ever binding is listed first
        return metaData.getFirstSupportedSsoBinding();
    }

    @VisibleForTesting
    protected CompletableFuture<UserIdentityResolution> resolve(IdentityProvider identityProvider, SamlResponse samlResponse) {
        // The profile check runs on the executor, so a missing SAML profile fails the returned
        // future rather than throwing to the caller.
        return CompletableFuture.supplyAsync(() -> OptionalUtils.get(
                Optional.ofNullable(identityProvider.getIdpSamlProfile()),
                "idp config missing saml profile"
         ), executor).thenCompose(profile ->
            Optional.ofNullable(profile.getSamlIdentityInfo())
            .map(samlIdentityInfo -> getNameIdFromAttribute(identityProvider, samlResponse))
            .orElseGet(() -> getNameIdFromSubject(identityProvider, samlResponse)
        ).thenApply(resolution -> {
           log.debug("Resolved user identity - [nameId: {}, userIdAttribute: {}", resolution.nameId, resolution.userIdAttribute);
           return resolution;
        }));
     }

    /**
     * The generic return type lets it serve exceptionally for any future type. Every path through
     * it throws.
     */
    private <T>T onRequestException(LoginContext loginContext, Throwable exception) {
        // Only the top wrapper is removed, so the logged and recorded cause is the exception
        // raised inside the async chain.
        final Throwable cause = ExceptionUtils.cleanseTop(exception);
        log.error("Exception while generating SAML request for contextId: {}", loginContext.getContextUuid(), cause);
        testLoginValidationService.addStepByLoginContext(
                loginContext,
                TestLoginValidationStepType.SAML_AUTHN_REQUEST,
                TestLoginValidationStepStatus.FAILURE,
                Map.of("error", StringUtils.defaultString(cause.getLocalizedMessage(), String.valueOf(cause)))
        );
        metricsPublisherUtil.publishSamlAuthenticationProcessingExceptionMetric();
        metricsPublisherUtil.addSamlAuthenticationFailure();

        // An AuthenticatorException is rethrown as is; any other cause is wrapped in one.
        if (cause instanceof AuthenticatorException) {
            throw (AuthenticatorException) cause;
        }
        throw new AuthenticatorException(cause);
    }

    @VisibleForTesting
    AuthenticationResponse onResponseException(final Throwable exception, final LoginContext loginContext) {
        // The IdP comes from the current auth context and is null when there is no context or the
        // context has no IdP.
        final Throwable cause = ExceptionUtils.cleanse(exception);
        IdentityProvider identityProvider = loginContext.getCurrentAuthContext().
                map(AuthenticationContext::getIdentityProvider).flatMap(Function.identity()).orElse(null);
        // Replays are audited with the replayed response and rethrown. They skip the failed-auth
        // response, the processing metric and the debug step.
        if (cause instanceof ReplayedSamlRequestException) {
            final ReplayedSamlRequestException replayedSamlRequestException = (ReplayedSamlRequestException) cause;
            auditService.auditSamlValidation(loginContext, Optional.ofNullable(identityProvider), replayedSamlRequestException.getSamlResponse(),
                    false, replayedSamlRequestException.getMessage());
            throw replayedSamlRequestException;
        }
        log.warn("SAML response processing failed for contextId: {}", loginContext.getContextUuid(),
                ExceptionUtils.cleanseTop(exception));

        // Dangling responses are not counted as processing exceptions, but asFailedAuthResponse
        // below still counts them as failures.
        if (!(cause instanceof DanglingSamlResponseException)) {
            metricsPublisherUtil.publishSamlAuthenticationProcessingExceptionMetric();
        }

        SamlResponse samlResponse;
        // When rethrowWithResponse attached a response to the SamlException, it is used for audit
        // and debug info. In every other case NULL_RESPONSE stands in.
        if (cause instanceof SamlException) {
            final Optional<SamlResponse> responseOptional = ((SamlException) cause).getSamlResponse();
            if (responseOptional.isPresent()) {
                samlResponse = responseOptional.get();
            } else {
                samlResponse = SamlResponse.NULL_RESPONSE;
            }
        } else {
            samlResponse = SamlResponse.NULL_RESPONSE;
        }

        final String message = getAuditErrorMessage(cause);
        testLoginValidationService.addStepByLoginContext(
                loginContext,
                TestLoginValidationStepType.SAML_RESPONSE_PARSING,
                TestLoginValidationStepStatus.FAILURE,
                () -> TestLoginStepsDebugUtils.extractSamlResponseDebugInfo("message", message, samlResponse)
        );
        // Can still throw DanglingSamlResponseException or NoMatchingAuthTypeFoundException from
        // asFailedAuthResponse instead of returning.
        return asFailedAuthResponse(loginContext, identityProvider, samlResponse, message);
    }

    /**
     * Tries the sources in order and stops at the first value: the identifier the user entered,
     * the user context's username or attributes, and, with mapping, the user store. The result is
     * empty when subject sending is off.
     */
    private CompletableFuture<Optional<String>> getNameIdForSamlRequest(LoginContext loginContext,
                                                                        String nameIdFormat,
                                                                        boolean sendSubjectInRequest,
                                                                        boolean sendSubjectWithMapping,
                                                                        Map<String, String> samlNameIdUserAttributeMapping) {
        if (!sendSubjectInRequest) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        String subjectUserAttributeName = getUserAttributeType(nameIdFormat, sendSubjectWithMapping, samlNameIdUserAttributeMapping);
        // A mapping without an entry for this format yields no attribute, so no subject is sent.
        if (StringUtils.isEmpty(subjectUserAttributeName)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // The entered identifier is used first when its format names the same attribute, for
        // example an email identifier when the subject needs 'email'.
        Optional<String> nameIdFromUserIdentifier = getNameIdFromUserIdentifier(
                loginContext.getUserIdentifier(), subjectUserAttributeName);
        if (nameIdFromUserIdentifier.isPresent()) {
            log.debug("Found nameId {} in user identifier", nameIdFromUserIdentifier.get());
            return CompletableFuture.completedFuture(nameIdFromUserIdentifier);
        }

        // check the current user context
        Optional<UserContext> userContext = loginContext.getUserContext();
        if (!userContext.isPresent()) {
            log.debug("User context not present");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Without mapping, the user context is used only for an authenticated user. With mapping,
        // it is used whether or not the user is authenticated.
        if (!sendSubjectWithMapping && !loginContextManager.isUserAuthenticated(loginContext)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        return getNameIdFromUserContext(userContext.get(), subjectUserAttributeName, loginContext.getTenantId(), sendSubjectWithMapping);
    }

    /**
     * With mapping, the result is whatever the mapping holds for the format, possibly null.
     * Without mapping, three SAML 1.1 formats map to fixed attributes, and any other format falls
     * back to 'userName'.
     */
    private String getUserAttributeType(String nameIdFormat,
                                        boolean sendSubjectWithMapping, Map<String, String> samlNameIdUserAttributeMapping) {
        if (sendSubjectWithMapping) {
            return samlNameIdUserAttributeMapping.get(nameIdFormat);
        }

        if (nameIdFormat.equals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")) {
            return "userName";
        } else if (nameIdFormat.equals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress")) {
            return "email";
        } else if (nameIdFormat.equals("urn:oasis:names:tc:SAML:1.1:nameid-format:x509SubjectName")) {
            return "userPrincipalName";
        }
        log.warn("unrecognized NameIdFormat {} for SAML request, using username", nameIdFormat);
        return "userName";
    }

    private Optional<String> getNameIdFromUserIdentifier(Optional<UserIdentifier> userIdentifierOptional,
                                                         String subjectUserAttributeName) {
        // Empty when there is no identifier or when its format is tied to a different attribute.
        return userIdentifierOptional
                .filter(userIdentifier -> userIdentifier.getIdentifierFormat()
                        .getUserAttributeName().equals(subjectUserAttributeName))
                .map(UserIdentifier::getIdentifier);
    }

    private CompletableFuture<Optional<String>> getNameIdFromUserContext(UserContext userContext,
                                                                         String subjectUserAttributeName,
                                                                         String tenantId,
                                                                         boolean sendSubjectWithMapping) {
        // 'userName' is read from the context's username rather than from the attribute map.
        if (subjectUserAttributeName.equals("userName")) {
            return CompletableFuture.completedFuture(Optional.of(userContext.getUsername()));
        }

        String nameId = userContext.getUserAttributes().get(subjectUserAttributeName);
        if (!StringUtils.isEmpty(nameId)) {
            log.debug("Found attribute {} with value {} in user context", subjectUserAttributeName, nameId);
            return CompletableFuture.completedFuture(Optional.of(nameId));
        }

        // look the attribute up in the user store when the subject is sent with mapping
        if (sendSubjectWithMapping) {
            // The store lookup needs the user's UUID. Without it, the method ends with an empty
            // result.
            Optional<UUID> userUuid = userContext.getUserUuid();
            if (userUuid.isPresent()) {
                return userFetcher.getUserAttributeById(tenantId, userUuid.get(), subjectUserAttributeName);
            }
        }

        return CompletableFuture.completedFuture(Optional.empty());
    }

    private String getAuditErrorMessage(final Throwable cause) {
        String message;
        if (cause instanceof SamlException) {
            message = cause.getMessage();
        } else if (cause instanceof FormattableRuntimeException) {
            // For formattable exceptions the message key is audited, not the message text.
            return ((FormattableRuntimeException) cause).getKey();
        } else {
            // Other causes are audited as String.valueOf, which includes the class name.
            message = String.valueOf(cause);
        }

        return message;
    }

    /**
     * Only the top wrapper is stripped. A checked exception is wrapped in RuntimeException so it
     * can be thrown from inside a lambda.
     */
    private RuntimeException toRuntimeException(Throwable e) {
        final Throwable cleansedException = ExceptionUtils.cleanseTop(e);
        if (cleansedException instanceof RuntimeException) {
            return (RuntimeException) cleansedException;
        }
        return new RuntimeException(cleansedException);
    }

    private Pair<List<String>, Map<String, String>> resolveSamlUserData(final Map<String, List<String>> samlAttributes,
                                                                        final IdentityProvider identityProvider) {
        // JIT-disabled IdPs skip attribute resolution and get an empty membership list and an
        // empty attribute map.
        return identityProvider.getJitEnabled() ? samlUserDataResolver.resolve(samlAttributes, identityProvider)
                                                : Pair.of(Collections.emptyList(), Collections.emptyMap());
    }

    private CompletableFuture<UserIdentityResolution> getNameIdFromAttribute(
            IdentityProvider identityProvider, SamlResponse samlResponse)
     {
        SamlIdentityInfo samlIdentityInfo = identityProvider.getIdpSamlProfile().getSamlIdentityInfo();
        if (log.isDebugEnabled()) {
            log.debug("Resolving user identity with override - [name: {}, format: {}]",
                    samlIdentityInfo.getSamlAttributeName(), samlIdentityInfo.getSamlAttributeFormat());
        }

        // Takes the first value of the configured attribute, and a blank value counts as missing.
        // The attribute's format must equal the configured format ignoring case, or
        // UserIdentifierResolutionException is thrown; a missing attribute throws the orElseThrow
        // exception.
        return samlResponse.getUserAttribute(samlIdentityInfo.getSamlAttributeName())
            .thenApply(attributeOptional -> attributeOptional.flatMap(attribute -> FederationUtils.getFirstValue(attribute.getValue())
                    .filter(StringUtils::isNotBlank)
                    .map(attributeValue -> {
                        if (!samlIdentityInfo.getSamlAttributeFormat().equalsIgnoreCase(attribute.getFormat())) {
                            throw new UserIdentifierResolutionException(String.format(
                                    "Unable to resolve user identity from SAML response, " +
                                            "IDP[id: %s, name: %s], configured identity attribute name: %s, " +
                                            "configured identity attribute format: %s, attribute format in SAML response: %s",
                                    identityProvider.getIdpId(),
                                    identityProvider.getIdpName(),
                                    samlIdentityInfo.getSamlAttributeName(),
                                    samlIdentityInfo.getSamlAttributeFormat(),
                                    attribute.getFormat()));
                        }

                        // nameIdFormat records the configured attribute format, and the configured
                        // IdM attribute becomes the user lookup attribute.
                        return new UserIdentityResolution(attributeValue,
                                samlIdentityInfo.getSamlAttributeFormat(),
                                samlIdentityInfo.getIdmAttribute());
                    })
            ).orElseThrow(() -> new UserIdentifierResolutionException(
                    String.format("Unable to resolve user identity from SAML response, " +
                                    "attribute is missing or empty, IDP[id: %s, name: %s], " +
                                    "configured identity attribute name: %s, configured identity attribute format: %s",
                            identityProvider.getIdpId(),
                            identityProvider.getIdpName(),
                            samlIdentityInfo.getSamlAttributeName(),
                            samlIdentityInfo.getSamlAttributeFormat()))));
        }

    private CompletableFuture<UserIdentityResolution> getNameIdFromSubject(IdentityProvider identityProvider,
                                                SamlResponse samlResponse) {
        IdpSamlProfile profile = identityProvider.getIdpSamlProfile();
        if (log.isDebugEnabled()) {
            log.debug("Resolving user identity with subjectNameId - [format: {}, identityInfo: {}, attrMappings: {}]",
                    Optional.ofNullable(samlResponse.getSubjectNameId()).map(NameIDType::getFormat).orElse(null),
                    profile.getSamlIdentityInfo(), profile.getSamlNameIdUserAttributeMapping());
        }

        // Exceptions from the lambdas or from orElseThrow are thrown while this completed future
        // is being built. They escape the thenCompose lambda in resolve and fail its future.
        return CompletableFuture.completedFuture(Optional.ofNullable(samlResponse.getSubjectNameId())
                .filter(subjectNameId -> StringUtils.isNotBlank(subjectNameId.getValue()))
                .map(subjectNameId -> {
                    // A subject NameID is only usable through a format-to-attribute mapping. With
                    // no mapping configured, resolution fails outright.
                    if (MapUtils.isEmpty(profile.getSamlNameIdUserAttributeMapping())) {
                        throw new UserIdentifierResolutionException(String.format(
                                "Unable to resolve user identity from SAML response subject, IDP[id: %s, name: %s], no configured format mapping",
                                identityProvider.getIdpId(),
                                identityProvider.getIdpName()));
                    }
                    // Example: a mapping from the emailAddress format to 'emails', with the
                    // subject in that format, yields the lookup attribute 'email' after the
                    // UserIdentityResolution transform.
                    String userIdAttribute = profile.getSamlNameIdUserAttributeMapping().get(subjectNameId.getFormat());
                    if (StringUtils.isBlank(userIdAttribute)) {
                        throw new UserIdentifierResolutionException(String.format(
                                "Unable to resolve user identity from SAML response subject, IDP[id: %s, name: %s], " +
                                        "configured format mapping: {%s}, subject format in SAML response: %s",
                                identityProvider.getIdpId(),
                                identityProvider.getIdpName(),
                                Joiner.on(", ").withKeyValueSeparator(": ").join(profile.getSamlNameIdUserAttributeMapping()),
                                subjectNameId.getFormat()));
                    }
                    return new UserIdentityResolution(subjectNameId.getValue(), subjectNameId.getFormat(), userIdAttribute);
                })
                .orElseThrow(() -> new UserIdentifierResolutionException(
                        String.format("Unable to resolve user identity, " +
                                "subject in SAML response is missing or empty, IDP[id: %s, name: %s]",
                                identityProvider.getIdpId(),
                                identityProvider.getIdpName()))));
    }

    /**
     * Holds the result of identity resolution: the identifier value, its format, and the user
     * attribute used to look the user up.
     */
    private static class UserIdentityResolution {
            final String nameIdFormat;
            final String nameId;
            final String userIdAttribute;

            UserIdentityResolution(String nameId, String nameIdFormat, String userIdAttribute) {
                this.nameId = nameId;
                this.nameIdFormat = nameIdFormat;
                // The lookup attribute is normalized here, so both the attribute path and the
                // subject path get the same handling of 'emails'.
                this.userIdAttribute = transformLookupAttribute(userIdAttribute);
            }

            @Nullable
            private String transformLookupAttribute(@Nullable String attribute) {
                // users are looked up by 'email' rather than 'emails'
                if ("emails".equals(attribute)) {
                    return "email";
                }
                return attribute;
            }

    }
}
