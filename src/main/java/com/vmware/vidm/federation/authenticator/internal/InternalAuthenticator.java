/*
 * Builds signed login requests that send a user to an internal authentication service, and checks
 * the signed replies before turning them into success or failure results. A request looks up the
 * tenant's auth type by id and picks a service path, using the global override list and a
 * Kerberos-specific tenant switch. It then assembles an InternalAuthenticationRequest with domain,
 * request parameters, filtered user attributes and an identifier hint, signs it with the tenant's
 * JWT key, and wraps it as a POST with three form fields. A reply is parsed and its signature
 * checked against the tenant's JWT certificate. Its mandatory fields and its ids are then compared
 * with the current login and auth context, its domain may be replaced by a global catalog domain,
 * and it is mapped to a response while success or failure metrics are recorded. Most asynchronous
 * stages hop onto the shared business executor, and endpointCache is shared by every call to
 * discoverAuthenticationEndpoint.
 */
package com.vmware.vidm.federation.authenticator.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.vmware.vidm.amms.AuthTypeMedia;
import com.vmware.vidm.amms.AuthtypesOperations;
import com.vmware.vidm.auth.common.OperationsProvider;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.auth.common.user.DirectoryDomainOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.media.Link;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.config.ServiceOperations;
import com.vmware.vidm.crypto.CertificateMedia;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.SignatureResponseMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.authenticator.AuthenticationRequest;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.authenticator.Authenticator;
import com.vmware.vidm.federation.authenticator.AuthenticatorException;
import com.vmware.vidm.federation.authenticator.InvalidJwtException;
import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.cds.GlobalConfigProvider;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.internal.InternalAuthenticationConstants.UserAttributeName;
import com.vmware.vidm.federation.internal.InternalAuthenticationRequest;
import com.vmware.vidm.federation.internal.InternalAuthenticationResponse;
import com.vmware.vidm.federation.internal.UserIdentifierTO;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginContextManager;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.token.TokenContext;
import com.vmware.vidm.federation.utils.FederationUtils;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;

import io.vertx.core.json.Json;

import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.vmware.horizon.pki.util.CertUtilities.parsePemCertificate;
import static com.vmware.vidm.federation.ServiceConstants.LOCAL_PASSWORD_AUTH_TYPE;
import static com.vmware.vidm.federation.utils.OptionalUtils.get;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.util.Objects.isNull;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;

/**
 * This {@link Authenticator} is to manage internal authentication process,
 * which creates a {@link AuthenticationRequest} to (vidm) authControl or an enterprise service.
 * On getting such a response, the auth type id will be used to find the associated
 * {@link AuthType}.
 */
@Component
@TraceSubsegment
public class InternalAuthenticator implements Authenticator {

    private static final Logger log = LoggerFactory.getLogger(InternalAuthenticator.class);

    /**
     * Service name that both the global override and the Kerberos switch resolve to;
     * applyOverrideForEnterpriseServices also returns early when it already receives this name.
     */
    static final String AUTH_CONTROL_SERVICE_NAME = "authcontrol";
    /**
     * Filled with a service name to form the request path, e.g. "authcontrol" gives
     * "/authcontrol/auth/request".
     */
    static final String AUTHENTICATION_REQUEST_PATH_FORMAT = "/%s/auth/request";
    // well known auth type id for kerberos auth.
    static final UUID KERBEROS_AUTH_TYPE_ID = UUID.fromString("00000000-0000-0000-0000-000000000018");

    // local user logins are always sent with is-local-admin = true.
    private static final boolean FORCE_LOCAL_USER_LOGIN = true;

    /**
     * Source of the auth-type override map, keyed by auth type name, whose values are tenant sets;
     * "*" in a set matches every tenant.
     */
    @Autowired
    private GlobalConfigProvider globalConfigProvider;
    /**
     * Used with KeyContainerType.JWT in both directions: to sign outgoing requests and to fetch
     * the certificate that verifies incoming replies.
     */
    @Autowired
    private CryptoOperations cryptoOperations;
    /**
     * Read only during endpoint discovery, to get a service's media and its root URL.
     */
    @Autowired
    private ServiceOperations serviceOperations;
    @Autowired
    private AuthtypesOperations authtypesOperations;
    /**
     * Supplies the tenant's local domain name for local logins and the attribute name that
     * identifies users.
     */
    @Autowired
    private VidmConfigProvider vidmConfigProvider;
    /**
     * Consulted only for the Kerberos auth type, to decide whether requests go to authcontrol.
     */
    @Autowired
    private TenantConfigProvider tenantConfigProvider;
    /**
     * Tells whether the user is already authenticated, which sets the multi-factor flag and
     * selects the attribute set. For local logins it also records the AuthenticationContext that
     * replies are later matched against.
     */
    @Autowired
    private LoginContextManager loginContextManager;
    /**
     * Most asynchronous continuations in this class run on this executor rather than on the thread
     * that completed the previous stage.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;
    /**
     * Fetches a service's root media during endpoint discovery.
     */
    @Autowired
    @Qualifier("INTERNAL_AUTHENTICATOR_CLIENT")
    private HttpClient client;
    /**
     * Resolves per-tenant directory operations whose domain associations drive the global catalog
     * domain mapping.
     */
    @Autowired
    @Qualifier("directoryDomainOperationsProvider")
    private OperationsProvider<DirectoryDomainOperations> directoryOperationsProvider;

    @Autowired
    private MetricsPublisherUtil metricsPublisherUtil;

    /**
     * Maps a service name to its discovered endpoint. It is concurrent because it is read and
     * written from executor threads. Entries are only added, never removed, in this class.
     */
    private Map<String, URI> endpointCache = new ConcurrentHashMap<>();

    /**
     * Generates a signed authentication request to the service that implements the given AuthType.
     *
     * @param nonUsed        unused input param
     * @return the authentication request to post to the service endpoint
     */
    @Override
    public CompletableFuture<AuthenticationRequest> generateRequest(final LoginContext loginContext,
                                                          Optional<IdentityProvider> nonUsed,
                                                          final UUID authTypeId) {
        // Domain choice: when a user context exists, its domain is sent, even if that Optional is
        // empty; the login's domain hint is used only when there is no user context at all. The
        // is-local-admin flag comes from the login context.
        return generateRequestInternal(
                loginContext,
                authTypeId,
                loginContext.getUserContext()
                        .map(UserContext::getDomain)
                        .orElse(loginContext.getDomainHint()),
                loginContext.isLocalAdminLogin());
    }

    /**
     * Local password login: first resolves the tenant's local domain, then builds the request with
     * the local password auth type and is-local-admin forced to true.
     */
    public CompletableFuture<AuthenticationRequest> generateLocalUserAuthRequest(final LoginContext loginContext) {
        return vidmConfigProvider.getLocalDomainName(loginContext.getTenantId())
                .thenComposeAsync(localDomain ->
                    generateRequestInternal(
                            loginContext,
                            LOCAL_PASSWORD_AUTH_TYPE.getAuthTypeId(),
                            Optional.of(localDomain),
                            FORCE_LOCAL_USER_LOGIN
                    ),
                    executor
                )
                .thenApply(authenticationRequest -> {
                    // Recording this context is what lets processResponse later accept the reply.
                    // asVerifiedResponse compares the reply's request id and auth type with the
                    // values stored here.
                    loginContextManager.updateAuthenticationContext(
                            loginContext,
                            new AuthenticationContext(
                                    LOCAL_PASSWORD_AUTH_TYPE,
                                    Optional.empty(),
                                    authenticationRequest.getRequestId(),
                                    authenticationRequest.getAuthStateId()));
                    return authenticationRequest;
                });
    }

    /**
     * Shared by both public request builders; forceLocalUserLogin controls both the is-local-admin
     * form field and whether a login identifier may stand in for the user name.
     */
    private CompletableFuture<AuthenticationRequest> generateRequestInternal(
            final LoginContext loginContext,
            final UUID authTypeId,
            Optional<String> userDomain,
            final boolean forceLocalUserLogin
    ) {
        // Stages run in order: find the auth type (fails with AuthenticatorException for an
        // unknown id), resolve the endpoint path, build the request, attach the identifier hint,
        // sign it, and then wrap the signed token as jwt beside is-local-admin and relay-state,
        // the login context uuid. Any failure in these stages is routed through
        // onRequestException, so the future fails with an AuthenticatorException.
        return findAuthType(loginContext.getTenantId(), authTypeId)
                .thenComposeAsync(
                        authTypeMedia -> constructAuthenticationEndpoint(
                                loginContext.getRequestContext().getAbsoluteUriFactory(),
                                loginContext.getTenantId(),
                                authTypeMedia),
                        executor)
                .thenComposeAsync(
                        endpoint ->
                                CompletableFuture
                                        .supplyAsync(
                                                () -> new InternalAuthenticationRequest(
                                                                loginContext.getTenantId(),
                                                                loginContext.getContextUuid(),
                                                                authTypeId)
                                                        .withMultiFactorAuth(loginContextManager.isUserAuthenticated(loginContext))
                                                        .withUserDomain(userDomain)
                                                        .withRequestParameters(loginContext.getRequestParameters())
                                                        .withUserAttributes(
                                                                getWhitelistedUserAttributesToSendInRequest(
                                                                        loginContext,
                                                                        forceLocalUserLogin
                                                                )
                                                        ),
                                        executor)
                                        .thenCompose(request ->
                                                getUserIdentifierSentInRequest(loginContext)
                                                    .thenApply(request::withUserIdentifierHint))
                                        .thenCompose(request ->
                                                asSignedInternalAuthenticationToken(request)
                                                        .thenApply(jwt ->
                                                                AuthenticationRequest
                                                                        .newPostAuthenticationRequest(
                                                                                endpoint, request.getRequestId()
                                                                        )
                                                                        .withFormField("is-local-admin",
                                                                                String.valueOf(forceLocalUserLogin)
                                                                        )
                                                                        .withFormField("jwt",
                                                                                String.valueOf(jwt)
                                                                        )
                                                                        .withFormField("relay-state",
                                                                                String.valueOf(loginContext.getContextUuid())
                                                                        )
                                                        )
                                        ),
                                executor)
                .exceptionally(this::onRequestException);
    }

    /**
     * Parses and verifies the given auth response token and maps it to an authentication response.
     *
     * @param loginContext the login context the response must belong to
     * @param token the auth response data in unprocessed format (could be a query param OR a form parameter)
     * @return the authentication response for the given token
     */
    @Override
    public CompletableFuture<AuthenticationResponse> processResponse(final LoginContext loginContext,
                                                                     final Optional<AuthenticationContext> currentAuthenticationContext,
                                                                     final String token) {
        // Thrown directly to the caller rather than returned as a failed future, because the reply
        // cannot be matched without the context that the request recorded.
        if (!currentAuthenticationContext.isPresent()) {
            throw new IllegalStateException("Authentication context is missing");
        }
        // Order matters: the token is verified and matched against the login before its domain is
        // remapped. The auth type's name and SAML context are looked up only after that, to label
        // the result and its metrics.
        return asVerifiedResponse(loginContext, currentAuthenticationContext.get(), token)
                .thenCompose(response -> mapGlobalCatalogDomain(loginContext, response))
                .thenCompose(
                        response ->
                                findAuthType(loginContext.getTenantId(), response.getAuthTypeId())
                                    .thenApplyAsync(
                                            authTypeMedia ->
                                                    toAuthenticationResponse(
                                                            response,
                                                            new AuthType(
                                                                    response.getAuthTypeId(),
                                                                    AuthTypeOwner.INTERNAL
                                                            ),
                                                            authTypeMedia.getName(),
                                                            authTypeMedia.getSamlAuthnContext()
                                                    ),
                                            executor)
                ).exceptionally(ex -> {
                    // Failures arrive wrapped by the future chain, so the wrapper is stripped
                    // before the type test.
                    Throwable exception = ExceptionUtils.cleanseTop(ex);
                    // Mismatch errors from asVerifiedResponse fail the whole future. Every other
                    // exception type becomes a failed-auth response instead, including a bad
                    // signature or missing fields when those are not InvalidLoginRequestException
                    // subclasses.
                    if (exception instanceof InvalidLoginRequestException) {
                        throw (InvalidLoginRequestException) exception;
                    }
                    log.error("Unexpected exception when processing internal auth response.", exception);
                    // Uses the auth type from the stored context, because the failure may have
                    // occurred before the reply was parsed.
                    return new AuthenticationResponse(
                            FailedAuthContext.failedToCompleteAuthentication(
                                    currentAuthenticationContext.get().getAuthType(),
                                    exception
                            )
                    );
                });
    }

    /**
     * Map the domain name in the response to the Global Catalog Domain Name of its directory.
     */
    private CompletableFuture<InternalAuthenticationResponse> mapGlobalCatalogDomain(
            LoginContext loginContext,
            InternalAuthenticationResponse response
    ) {
        // Both sides are Optionals, so an empty hint and an empty reply domain also count as equal
        // and skip the directory lookup.
        if (loginContext.getDomainHint().equals(response.getUserDomain())) {
            return CompletableFuture.completedFuture(response);
        }

        // Finds the first directory whose associated domains contain the reply's domain, ignoring
        // case, and swaps in that directory's global catalog domain. For example, "child.local"
        // listed under directory D, whose catalog domain is "local", becomes "local". No match, no
        // catalog entry or no domain leaves the reply unchanged. If several directories list the
        // domain, the first in the map's iteration order wins.
        return response.getUserDomain()
                .map(
                        domainInResponse ->
                                directoryOperationsProvider.forTenant(response.getTenantId())
                                        .thenCompose(
                                                directoryOperations ->
                                                        directoryOperations
                                                                .getDirectoryDomainAssociationsForTenant(response.getTenantId())
                                                                .thenApplyAsync(
                                                                        directoryDomainAssociations ->
                                                                                directoryDomainAssociations
                                                                                    .getAssociations()
                                                                                    .entrySet()
                                                                                    .stream()
                                                                                    .filter(
                                                                                            entry -> entry.getValue() != null
                                                                                                    && FederationUtils.containsIgnoreCases(
                                                                                                        entry.getValue()
                                                                                                                .values(),
                                                                                                            domainInResponse
                                                                                                            )
                                                                                    )
                                                                                    .map(Map.Entry::getKey)
                                                                                    .findFirst()
                                                                                    .map(directoryUuid ->
                                                                                            Optional
                                                                                                .ofNullable(
                                                                                                        directoryDomainAssociations
                                                                                                                .getGlobalCatalogDomains()
                                                                                                                .get(directoryUuid)
                                                                                                )
                                                                                    )
                                                                                    .flatMap(Function.identity())
                                                                                    .map(globalCatalogDomain -> {
                                                                                        log.info(
                                                                                                "Mapping global catalog " +
                                                                                                    "internal domain: {}" +
                                                                                                    " to display domain {}",
                                                                                                domainInResponse,
                                                                                                globalCatalogDomain
                                                                                                );
                                                                                        return response.withUserDomain(
                                                                                                globalCatalogDomain
                                                                                                );
                                                                                    })
                                                                                    .orElse(response),
                                                                        executor)
                                        )
                )
                .orElse(CompletableFuture.completedFuture(response));
    }

    /**
     * Maps only SUCCESS to a success context; every other status takes the failure branch, and
     * exactly one of the two metrics is published per call unless an exception is thrown first.
     */
    public AuthenticationResponse toAuthenticationResponse(
            InternalAuthenticationResponse response,
            AuthType authType,
            String authTypeName,
            String samlAuthNContext
    ) {
        // The reply's auth time is copied into both success and failure contexts.
        LocalDateTime authTime = response.getAuthTime();

        if (response.getStatus() == InternalAuthenticationResponse.Status.SUCCESS) {

            // A success without any user identifier is an error, raised through OptionalUtils.get
            // with this message.
            final UserIdentifierTO userId = get(
                    response.getUserIdentifier(),
                    "unexpected internalAuth success response without user Identifier");

            // Both the identifier's attribute name and its value must be non-blank. The
            // IllegalArgumentException becomes a failed-auth response in processResponse.
            if (isBlank(userId.getName()) || isBlank(userId.getValue())) {
                log.warn("Did not receive user identifier in success auth response");
                throw new IllegalArgumentException("Success auth response received with blank values in " +
                        "userIdentifier: " + userId.getName() + "=" + userId.getValue());
            }

            // Copied into a new map, empty when the reply has no attributes, before names are
            // rewritten.
            final Map<String, String> userAttributes =
                    new HashMap<>(response.getUserAttributes().orElse(Collections.emptyMap()));
            metricsPublisherUtil.addAuthenticationSuccess(authTypeName);
            // On success, "emails" is renamed to "email" in both the identifier name and the
            // attribute keys. Only this branch records the domain received in the reply.
            return new AuthenticationResponse(
                            new SuccessAuthContext(
                                    authType,
                                    samlAuthNContext,
                                    authTime,
                                    userId.getValue(),
                                    transformAttributeName(userId.getName()),
                                    transformAttributeNames(userAttributes)
                            )
                    )
                    .withJitEnabled(response.isJitEnabled())
                    .withDomainReceivedInResponse(response.getUserDomain())
                    .withDirectoryIds(response.getDirectoryIds());
        }

        // Recorded before the status is mapped, so a status that getAuthFailureCode cannot map is
        // still counted as a failure before the exception.
        metricsPublisherUtil.addAuthenticationFailure(authTypeName);
        // Unlike the success branch, the failure context keeps the original attribute names and
        // the raw user identifier Optional.
        return new AuthenticationResponse(
                new FailedAuthContext(
                        authType,
                        samlAuthNContext,
                        authTime,
                        getAuthFailureCode(response.getStatus()),
                        ofNullable(response.getFailureMessage()),
                        response.getUserDomain(),
                        response.getUserIdentifier(),
                        response.getUserAttributes().orElse(Collections.emptyMap())
                )
        )
        .withJitEnabled(response.isJitEnabled())
        .withDirectoryIds(response.getDirectoryIds());
    }

    /**
     * Identifier hint priority: an explicit identifier on the login context, named by its format's
     * attribute name, comes first. Next is the value of the tenant's identifier attribute in the
     * user context, kept only if non-blank; for example, name "email" with attributes
     * {"email":"u@x"} gives ("email","u@x"). Otherwise the hint is empty.
     */
    private CompletableFuture<Optional<UserIdentifierTO>> getUserIdentifierSentInRequest(LoginContext loginContext) {
        return loginContext.getUserIdentifier()
                .map(uid -> new UserIdentifierTO(uid.getIdentifierFormat().getUserAttributeName(), uid.getIdentifier()))
                .map(Optional::of)
                .map(CompletableFuture::completedFuture)
                .orElseGet(() -> loginContext.getUserContext()
                        .map(UserContext::getUserAttributes)
                        .map(userAttributes -> vidmConfigProvider.getUserIdentifierAttributeName(loginContext.getTenantId())
                                .thenApplyAsync(attrName -> ofNullable(userAttributes.get(attrName))
                                        .filter(StringUtils::isNotBlank)
                                        .map(attrVal -> new UserIdentifierTO(attrName, attrVal)),
                                        executor)
                        ).orElseGet(() -> completedFuture(Optional.empty())));
    }

    /**
     * Only the key "emails" is rewritten; every other name passes through unchanged.
     */
    private String transformAttributeName(String attributeName) {
        if ("emails".equals(attributeName)) {
            return "email";
        }

        return attributeName;
    }

    /**
     * Builds a new map with renamed keys. If both "emails" and "email" are present, the one
     * visited later in iteration order overwrites the other.
     */
    private Map<String, String> transformAttributeNames(Map<String, String> attributes) {
        HashMap<String, String> userAttributes = new HashMap<>();

        attributes.entrySet().forEach(
                entry -> userAttributes.put(transformAttributeName(entry.getKey()), entry.getValue())
        );
        return userAttributes;
    }

    /**
     * SUCCESS is not expected here; it and any status not listed reach the default and throw.
     */
    private AuthFailureCode getAuthFailureCode(InternalAuthenticationResponse.Status status) {
        switch (status) {
            case CONFIGURATION_ERROR:
                return AuthFailureCode.AUTH_CONFIG_NOT_FOUND;
            case DENIED:
                return AuthFailureCode.AUTHENTICATION_DENIED;
            case FAILURE:
            case PROCESSING_FAILURE:
                return AuthFailureCode.AUTHENTICATION_FAILURE;
            default:
                throw new IllegalStateException("Unmapped status : " + status);
        }
    }

    /**
     * Parses the raw token and hands verifySignature in as the verifier, so only a token whose
     * signature checks out yields a payload.
     */
    protected CompletableFuture<InternalAuthenticationResponse> convertPayloadToResponse(
            String tenantId,
            String responseData
    ) {
        return InternalAuthenticationToken.<InternalAuthenticationResponse>asResponse(
                tenantId,
                responseData,
                this::verifySignature)
                .thenApplyAsync(InternalAuthenticationToken::getPayload, executor);
    }

    /**
     * Throws InvalidLoginRequestException when the verified reply belongs to another request,
     * login, tenant or auth type; processResponse rethrows exactly that type.
     */
    private CompletableFuture<InternalAuthenticationResponse> asVerifiedResponse(
            LoginContext loginContext,
            AuthenticationContext authContext,
            final String responseData
    ) {

        return convertPayloadToResponse(loginContext.getTenantId(), responseData)
                .thenApply(response -> {
                    // Runs before the comparisons, so an absent tenant, context uuid, auth type,
                    // time or status is reported as missing (IllegalArgumentException) rather than
                    // as a mismatch.
                    validateMandatoryFields(response);
                    log.info("Processing auth response : [ContextUuid:{} , AuthTypeId:{}, Status:{}]",
                            response.getLoginContextUuid(),
                            response.getAuthTypeId(),
                            response.getStatus()
                    );

                    // The reply's reference request id is optional: a blank value skips the check,
                    // and only a non-blank value must equal the id stored in the auth context.
                    if (isNotBlank(response.getReferenceRequestId()) &&
                            !authContext.getRequestId().equals(response.getReferenceRequestId())) {
                        throw new InvalidLoginRequestException(format("Mismatched requestId id %s, expecting %s",
                                response.getReferenceRequestId(), authContext.getRequestId()));
                    }

                    if (!loginContext.getContextUuid().equals(response.getLoginContextUuid())) {
                        throw new InvalidLoginRequestException("Mismatched login context uuid in JWT " + response.getLoginContextUuid());
                    }

                    if (!loginContext.getTenantId().equals(response.getTenantId())) {
                        throw new InvalidLoginRequestException("Mismatched tenant id in JWT " + response.getTenantId());
                    }

                    // The reply's auth type is always treated as INTERNAL-owned, so it only
                    // matches a context whose auth type has that owner and the same id.
                    if (!authContext.getAuthType().equals(new AuthType(response.getAuthTypeId(), AuthTypeOwner.INTERNAL))) {
                        throw new InvalidLoginRequestException(
                                format("Mismatched AuthType in JWT %s, expecting %s",
                                        response.getAuthTypeId(),
                                        authContext.getAuthType().getAuthTypeId()));
                    }
                    return response;
                });
    }

    /**
     * Chooses which user attributes travel in the request: before authentication at most a user
     * name, after it a fuller set.
     */
    private Map<String, String> getWhitelistedUserAttributesToSendInRequest(
            LoginContext loginContext,
            boolean forceLocalUserLogin
    ) {
        if (!loginContextManager.isUserAuthenticated(loginContext)) {
            return loginContext.getUserContext()
                    .map(UserContext::getUsername)
                    .filter(StringUtils::isNotBlank)
                    .map(username -> Collections.singletonMap("userName", username))
                    .orElseGet(() -> loginContext.getUserIdentifier()
                            .filter(u -> forceLocalUserLogin)
                            .map(userIdentifier ->
                                    Collections.singletonMap(
                                            "userName", stripDomainFromIdentifier(
                                                    userIdentifier.getIdentifier()
                                            )
                                    )
                            )
                            .orElse(Collections.emptyMap())
                    );
        }

        // Already authenticated: userName is always present, UDID comes from the token's workspace
        // id when there is one, userId from the user uuid, and then the allowed attributes. With
        // no user context the map is empty.
        return loginContext.getUserContext()
                .map(userContext -> {

                    // Sized for the user attributes plus the user name, so an initial capacity of
                    // 1 suffices when there are no attributes.
                    Map<String, String> userAttributesToSendInRequest =
                            new HashMap<>(userContext.getUserAttributes() == null
                                    ? 1 : userContext.getUserAttributes().size() + 1);
                    userAttributesToSendInRequest.put(
                            "userName",
                            userContext.getUsername()
                    );

                    // The workspace id is itself an Optional inside the token context, hence the
                    // flatten before use.
                    loginContext.getTokenContext()
                            .map(TokenContext::getWorkspaceId)
                            .flatMap(Function.identity())
                            .ifPresent(workspaceId ->
                                    userAttributesToSendInRequest
                                            .put("UDID", workspaceId)
                            );

                    userContext.getUserUuid().ifPresent(
                            userUuid ->
                                    userAttributesToSendInRequest.put("userId", userUuid.toString())
                    );

                    // A null attribute map is tolerated; only the fixed entries above are sent.
                    if (userContext.getUserAttributes() == null) {
                        return userAttributesToSendInRequest;
                    }

                    // send only whitelisted, non-blank user attributes.
                    userContext.getUserAttributes().entrySet().stream()
                            .filter(entry ->
                                    UserAttributeName.USER_ATTRIBUTES.contains(entry.getKey()) &&
                                            isNotBlank(entry.getValue())
                            )
                            .forEach(
                                    entry -> userAttributesToSendInRequest.put(entry.getKey(), entry.getValue())
                            );

                    return userAttributesToSendInRequest;
                })
                .orElse(Collections.emptyMap());
    }

    @VisibleForTesting
    protected String stripDomainFromIdentifier(String identifier) {
		// Keeps text before the last "@": "a@b@c" gives "a@b", a string without "@" is returned
		// whole, and "@x" leaves an empty string, so null is returned.
		String stripedIdentifier = substringBeforeLast(identifier, "@");
		return StringUtils.isBlank(stripedIdentifier) ? null : stripedIdentifier;
	}

    /**
     * Supplies InternalAuthenticationToken with a signer callback that signs the given payload
     * with the tenant's JWT key container and returns the base64 signature. verifySignature checks
     * replies against the certificate of that same container.
     */
    private CompletableFuture<InternalAuthenticationToken<InternalAuthenticationRequest>> asSignedInternalAuthenticationToken(
            final InternalAuthenticationRequest internalAuthenticationRequest
    ) {

        return InternalAuthenticationToken.create(
                internalAuthenticationRequest,
                (tenantId, payload, algorithm) ->
                        cryptoOperations.sign(
                                tenantId,
                                KeyContainerType.JWT,
                                new SignatureRequestMedia(payload),
                                algorithm)
                        .thenApplyAsync(SignatureResponseMedia::getB64Data, executor)
        );
    }


    /**
     * Fetches the tenant's full auth type listing on every call and takes the first item with a
     * matching id. A missing id fails the future with AuthenticatorException.
     */
    private CompletableFuture<AuthTypeMedia> findAuthType(String tenantId, final UUID authTypeId) {
        return authtypesOperations.forTenant(tenantId)
                .getAllAuthTypes().thenApplyAsync(
                        authTypesListing -> authTypesListing.getItems()
                                .stream()
                                .filter(authTypeMedia -> authTypeId.equals(authTypeMedia.getId()))
                                .findFirst()
                                .orElseThrow(() -> new AuthenticatorException("Failed to find endpoint AuthType : " + authTypeId)),
                        executor);
    }

    /**
     * A field counts as missing when it is null or, for String values only, blank. All missing
     * names are reported together; for example, a blank tenantId and a null status yield both
     * names in one message, in unspecified set order.
     */
    private void validateMandatoryFields(InternalAuthenticationResponse response) {
        Map<String, Object> mandatoryParameters = new HashMap<>();
        mandatoryParameters.put("tenantId", response.getTenantId());
        mandatoryParameters.put("loginContextUuid", response.getLoginContextUuid());
        mandatoryParameters.put("authTypeId", response.getAuthTypeId());
        mandatoryParameters.put("authTime", response.getAuthTime());
        mandatoryParameters.put("status", response.getStatus());

        Set<Object> missedParameters =
                mandatoryParameters.entrySet().stream()
                        .filter(
                                entry ->
                                        isNull(entry.getValue())
                                                || (entry.getValue() instanceof String && isBlank(entry.getValue().toString())))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toSet());

        if (!missedParameters.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "Invalid values sent in the response for the following parameters : %s",
                    missedParameters)
            );
        }
    }

    /**
     * The final URI keeps only the path produced by the absolute URI factory, so the endpoint is
     * relative, e.g. "/authcontrol/auth/request".
     */
    @VisibleForTesting
    protected CompletableFuture<URI> constructAuthenticationEndpoint(
            AbsoluteUriFactory absoluteUriFactory,
            String tenantId,
            AuthTypeMedia authTypeMedia) {
        // Looks up the tenants overridden for this auth type by its name. Any tenant matches when
        // the set holds "*", and a listed tenant matches case-insensitively. Either match selects
        // authcontrol; otherwise the auth type's own service is used before the Kerberos check.
        return globalConfigProvider.getAuthTypeServiceOverride()
                .thenApplyAsync(overrides ->
                                overrides.getOrDefault(authTypeMedia.getName(), Collections.emptySet()),
                                executor)
                .thenApply(tenants -> tenants.contains("*") ||
                        FederationUtils.containsIgnoreCases(tenants, tenantId) ?
                        AUTH_CONTROL_SERVICE_NAME : authTypeMedia.getService()
                )
                .thenCompose(serviceName -> applyOverrideForEnterpriseServices(tenantId, serviceName, authTypeMedia))
                .thenApply(serviceName -> URI.create(
                        absoluteUriFactory.create(String.format(AUTHENTICATION_REQUEST_PATH_FORMAT, serviceName)).getPath()
                ));
    }

    /**
     * For kerberos auth, switches to authcontrol when the tenant config has the enterprise service
     * used for authentication.
     */
    private CompletableFuture<String> applyOverrideForEnterpriseServices(
            String tenantId,
            String serviceName,
            AuthTypeMedia authTypeMedia
    ) {
        // A global override already chose authcontrol, so the tenant setting is not consulted.
        if (AUTH_CONTROL_SERVICE_NAME.equals(serviceName)) {
            return CompletableFuture.completedFuture(serviceName); // use it as it is.
        }
        // Only the Kerberos auth type id reaches the tenant lookup. A null or false setting keeps
        // the original service name.
        if (authTypeMedia.getId().equals(KERBEROS_AUTH_TYPE_ID)) {
            return tenantConfigProvider.isEnterpriseServiceUsedForAuthentication(tenantId)
                    .thenApplyAsync(
                            isEnterpriseServiceEnabled ->
                                    TRUE.equals(isEnterpriseServiceEnabled) ?
                                            AUTH_CONTROL_SERVICE_NAME : serviceName,
                            executor)
                    ;
        }
        return completedFuture(serviceName);

    }

    /**
     * Looks up the auth request endpoint from the service's root media and caches it per service.
     */
    @VisibleForTesting
    protected CompletableFuture<URI> discoverAuthenticationEndpoint(final AuthTypeMedia authType) {
        // Lookups use the auth type's service name, while the cache is filled with the service
        // name from the discovered media.
        final String service = authType.getService();
        // On a cache miss, fetches the service media, then its root media, and reads the href of
        // the "hw-internal-auth-request-endpoint" link. A missing link fails with
        // AuthenticatorException. Concurrent misses for one service each run discovery, and the
        // last put wins.
        return CompletableFuture

                .supplyAsync(
                        () -> ofNullable(endpointCache.get(service)),
                        executor
                )

                .thenComposeAsync(
                        optionalEndpoint -> optionalEndpoint

                                .map(CompletableFuture::completedFuture)

                                .orElseGet(
                                        () -> serviceOperations
                                                .getService(authType.getService())

                                                .thenApply(
                                                        root -> {
                                                            log.info("Service Discovery[{}] - {}",
                                                                    authType.getService(), Json.encode(root)
                                                            );
                                                            return root;
                                                        }
                                                )

                                                .thenComposeAsync(
                                                        media -> client.aRequest(URI.create(media.getRootUrl()))
                                                                .get(RootMediaType.class)
                                                                .thenApply(
                                                                        root -> Optional.ofNullable(
                                                                                root.getUri("hw-internal-auth-request-endpoint"))
                                                                                .map(Link::getHref)
                                                                                .map(URI::toString)
                                                                                .orElseThrow(() -> new AuthenticatorException(
                                                                                                "service RootMedia does" +
                                                                                                        " not have link" +
                                                                                                        " 'hw-internal-auth-request-endpoint'. " +
                                                                                                        "[Service: " +
                                                                                                        media.getService() +
                                                                                                        "]")
                                                                                )
                                                                )
                                                                .thenApply(
                                                                        linkPath -> {
                                                                            // The link href is parsed as a URI and cached, so
                                                                            // later calls skip both remote fetches.
                                                                            URI uri = URI.create(linkPath);
                                                                            endpointCache.put(media.getService(), uri);
                                                                            log.info("Auth endpoint retrieved and cached " +
                                                                                            "[Service: {}, Endpoint:{}]",
                                                                                    media.getService(), uri
                                                                            );
                                                                            return uri;
                                                                        }
                                                                ),
                                                        executor
                                                )

                                                .thenApply(
                                                        url -> of(url).orElseThrow(
                                                                () -> new AuthenticatorException(
                                                                        "No auth endpoint url for auth type : " + url)
                                                        )
                                                )
                                ),
                        executor
                );
    }

    /**
     * Any parse failure is wrapped as AuthenticatorException. The finally block logs the elapsed
     * time whether parsing succeeded or not.
     */
    private X509Certificate asX509Certificate(String certificate) {
        Stopwatch watch = Stopwatch.createStarted();
        try {
            return parsePemCertificate(certificate);
        }
        catch (Exception e) {
            throw new AuthenticatorException("failed to load X509Certificate", e);
        }
        finally {
            long duration = watch.stop().elapsed(MILLISECONDS);
            log.debug("Reading Pem file took {} millis", duration);
        }
    }

    /**
     * Fetches the tenant's JWT certificate, parses it as PEM, and verifies synchronously. Any
     * failure completes the returned future exceptionally, which rejects the token.
     */
    @VisibleForTesting
    CompletableFuture<Void> verifySignature(final String tenantId, final byte[] payload,
                                            final byte[] signature, final String algorithm) {
        return cryptoOperations.getCert(tenantId, KeyContainerType.JWT)
                .thenApplyAsync(CertificateMedia::getCert, executor)
                .thenApply(this::asX509Certificate)
                .thenAccept(x509Certificate -> verifySignature(payload, signature, algorithm, x509Certificate));
    }

    /**
     * Returns normally only when the signature verifies with the certificate's public key. The
     * algorithm name must be one that java.security.Signature recognises.
     */
    @VisibleForTesting
    void verifySignature(final byte[] payload, final byte[] signature, final String algorithm, X509Certificate x509Certificate) {
        try {
            final Signature signer = Signature.getInstance(algorithm);
            signer.initVerify(x509Certificate.getPublicKey());
            signer.update(payload);
            if (signer.verify(signature)) {
                return;
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            log.error("Failed to validate signature of the token", e);
            throw new InvalidJwtException("Failed to validate signature");
        }
        // Reached only when verify returned false.
        throw new InvalidJwtException("Signature does not match");
    }

    /**
     * Generic return type lets it serve as the exceptionally handler for any future type. It never
     * returns: an AuthenticatorException is rethrown as is, and any other cause is wrapped in one.
     */
    private <T> T onRequestException(Throwable exception) {
        Throwable cause = ExceptionUtils.cleanseTop(exception);
        log.warn("unexpected exception during internal authentication request generation", cause);
        if (cause instanceof AuthenticatorException) {
            throw (AuthenticatorException) cause;
        }
        throw new AuthenticatorException(cause);
    }

    /**
     * Target type for a service's root media; ignoring unknown JSON properties lets extra fields
     * through, since only its link lookup is used.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class RootMediaType extends AbstractMediaType {
    }
}
