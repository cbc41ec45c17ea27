/*
 * Starts SAML single logout with a federated identity provider and handles the logout response the
 * provider sends back. processLogout picks one of two paths. One is a configured static SLO URL,
 * which can carry the caller's destination as relay state. The other is a signed HTTP-Redirect
 * LogoutRequest, addressed to the logout URL from the IdP metadata and built from the auth context
 * stored on the token. On the signed path, the request id and destination are cached with a TTL
 * before redirecting. processSamlLogoutResponse later looks up that entry by the response's
 * request id and removes it, then redirects to the destination only when the issuer matches.
 * Failures in the outbound asynchronous chain fall back to redirecting to the caller's
 * destination, and every async stage runs on the injected executor.
 */
package com.vmware.vidm.federation.logout;

import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.authenticator.saml.IdPMetaDataManager;
import com.vmware.vidm.federation.authenticator.saml.SamlSpMetadataService;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;
import com.vmware.vidm.federation.login.context.SamlSloContext;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.token.TokenContextData;
import com.vmware.vidm.federation.utils.saml.SamlException;
import com.vmware.vidm.federation.utils.saml.SamlLogoutRequestBuilder;
import com.vmware.vidm.federation.utils.saml.SamlLogoutResponse;
import com.vmware.vidm.federation.utils.saml.SamlUtilities;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.operations.TokenOperations;

import io.vertx.core.json.Json;

import jakarta.ws.rs.core.UriBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SamlLogoutProcessor implements LogoutProcessor {
    /**
     * Sent as the SigAlg query value and included in the signed content; it names RSA-SHA256,
     * which has to agree with the "SHA256withRSA" algorithm passed to the crypto service.
     */
    public static final String SIGNATURE_METHOD = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    private static Logger log = LoggerFactory.getLogger(SamlLogoutProcessor.class);
    private static final String SAML_LOGOUT_REQUEST_QUERY_PARAM_NAME = "SAMLRequest";
    private static final String SIGNATURE_QUERY_PARAM_NAME = "Signature";
    private static final String SIGNATURE_ALGORITHM_QUERY_PARAM_NAME = "SigAlg";
    /**
     * Lifetime passed to cacheService.save for each outstanding request context; the property
     * defaults to 600 seconds.
     */
    private final long samlSloRequestContextTtlSeconds;
    private ContextPassingExecutor executor;
    /**
     * Holds outstanding logout requests; the generated request id is used as both key arguments on
     * save, get and remove.
     */
    private final CacheService<SamlSloRequestContext> cacheService;
    private IdPMetaDataManager idPMetaDataManager;
    private final TokenOperations tokenOperations;
    private CryptoOperations cryptoOperations;

    @Autowired
    public SamlLogoutProcessor(@Qualifier("SAML_SLO_REQUEST_CONTEXT_CACHE_SERVICE_BEAN") final CacheService<SamlSloRequestContext> cacheService,
            @Value("${federation.saml.slo.requestcontext.ttl.seconds:600}") final long samlSloRequestContextTtlSeconds,
            final IdPMetaDataManager idPMetaDataManager,
            final TokenOperations tokenOperations,
            final CryptoOperations cryptoOperations,
            @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor) {
        this.cacheService = cacheService;
        this.samlSloRequestContextTtlSeconds = samlSloRequestContextTtlSeconds;
        this.idPMetaDataManager = idPMetaDataManager;
        this.tokenOperations = tokenOperations;
        this.cryptoOperations = cryptoOperations;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<LogoutResponse> processLogout(final String tenantId, final AuthToken authToken, final AbsoluteUriFactory absoluteUriFactory,
            final IdentityProvider activeIdpMatchingTokenContextAuthTypes,
            final Optional<URI> destinationUriOpt) {
        // Only an IdP with both a SAML profile and an SLO configuration takes part in SAML logout;
        // a null IdP or one without these gets an immediate redirect to the caller's destination,
        // or no redirect when that is empty.
        return Optional.ofNullable(activeIdpMatchingTokenContextAuthTypes)
                .filter(activeIdpsMatchingTokenContextAuthTypes -> activeIdpsMatchingTokenContextAuthTypes.getIdpSamlProfile() != null &&
                        activeIdpsMatchingTokenContextAuthTypes.getIdpSamlProfile().getSamlSloConfiguration() != null)
                .map(activeIdpMatchingTokenContextAuthTypesWithSamlSloConfigured ->
                        processSamlSloConfigurationForLogout(tenantId, authToken.getTokenId().toString(), absoluteUriFactory,
                                activeIdpMatchingTokenContextAuthTypesWithSamlSloConfigured, destinationUriOpt))
                .orElse(CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(destinationUriOpt)));
    }

    private CompletableFuture<LogoutResponse> processSamlSloConfigurationForLogout(final String tenantId, final String tokenId,
            final AbsoluteUriFactory absoluteUriFactory,
            final IdentityProvider identityProvider, final Optional<URI> destinationUriOpt) {
        final SamlSloConfiguration samlSloConfiguration = identityProvider.getIdpSamlProfile().getSamlSloConfiguration();
        if (StringUtils.isNotBlank(samlSloConfiguration.getSloUrl())) {
            // The trim matters because URI.create throws IllegalArgumentException on surrounding
            // whitespace.
            URI redirectUri = URI.create(samlSloConfiguration.getSloUrl().trim());
            if (destinationUriOpt.isPresent() && StringUtils.isNotBlank(samlSloConfiguration.getRelayStateParam())) {
                redirectUri = UriBuilder.fromUri(redirectUri)
                        .queryParam(samlSloConfiguration.getRelayStateParam(), destinationUriOpt.get().toString()).build();
            }
            return CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(Optional.of(redirectUri)));
        }

        // Metadata retrieval starts the asynchronous chain; the exceptionally handler below covers
        // it and every stage composed onto it.
        return idPMetaDataManager.retrieve(identityProvider).thenComposeAsync(idPMetaData -> {
            final Optional<String> federatingLogoutUrlOpt = idPMetaData.getLogoutUrl()
                    .filter(StringUtils::isNotBlank).map(String::trim);

            // Without a non-blank metadata logout URL there is nowhere to send a request, so the
            // user goes straight to the destination.
            if (! federatingLogoutUrlOpt.isPresent()) {
                return CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(destinationUriOpt));
            }

            final String federatingLogoutUrl = federatingLogoutUrlOpt.get();
            // The token is fetched to read its stored auth contexts, which supply the NameID and
            // session index for the request.
            return tokenOperations.getTokenInfoOrState(tenantId, tokenId)
                    .thenComposeAsync(tokenInfoMedia -> {
                        // The first auth context whose id or legacy id matches this IdP is used.
                        // The legacy id is compared only when the IdP has one, so contexts
                        // without a legacy id never match through it.
                        final Optional<SuccessAuthContext> successAuthContextOpt = getTokenAuthContext(tokenInfoMedia)
                                .map(tokenAuthContext -> tokenAuthContext.getAuthCtx().stream()
                                        .filter(successAuthContext -> Objects.equals(successAuthContext.getIdpId(), identityProvider.getIdpId()) ||
                                                (identityProvider.getLegacyIdpId() != null
                                                        && Objects.equals(successAuthContext.getLegacyIdpId(), identityProvider.getLegacyIdpId())))
                                        .findFirst())
                                .flatMap(i -> i);

                        // No matching auth context means no NameID is known for this IdP, so no
                        // request can be addressed.
                        if (! successAuthContextOpt.isPresent()) {
                            return CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(destinationUriOpt));
                        }
                        // The same id becomes the LogoutRequest ID and the cache key, which lets
                        // processSamlLogoutResponse link the IdP's response back to this context.
                        final String requestId = SamlUtilities.generateSecureIdentifier();
                        final String samlLogoutRequest = generateSamlLogoutRequest(absoluteUriFactory, successAuthContextOpt.get(), federatingLogoutUrl, requestId);
                        // An absent destination is stored as an empty string;
                        // processSamlLogoutResponse treats a blank destination as no redirect.
                        final SamlSloRequestContext samlsloRequestContext = new SamlSloRequestContext()
                                .withDestination(destinationUriOpt.isPresent() ? destinationUriOpt.get().toString() : "")
                                .withRequestId(requestId).withIdpId(identityProvider.getIdpId())
                                .withIdpEntityId(idPMetaData.getEntityId());
                        // Signing waits for the save so the context is already stored when the IdP
                        // replies; the value returned by the save is not used.
                        return cacheService.save(requestId, requestId, samlSloRequestContextTtlSeconds, samlsloRequestContext)
                                .thenComposeAsync(samlsloRequestContextFromCache ->
                                        signEncodedSamlLogoutRequestStringAndSigningAlgorithmAndGenerateLogoutResponse(tenantId, samlLogoutRequest, federatingLogoutUrl),
                                        executor);

                    },
                    executor);
        }, executor)
        .exceptionally(e -> {
            // Any exception from metadata, token lookup, caching, request building or signing ends
            // here and degrades to a plain redirect to the destination, so logout itself does not
            // fail.
            log.warn("an error during processing of SAML SLO Configuration for logout for idpId {} with tokenId {}", identityProvider.getIdpId(), tokenId, e);
            return LogoutResponse.newLogoutResponseWithRedirectUri(destinationUriOpt);
        });
    }

    /**
     * Parses the token's JSON context into TokenContextData; a null context or a parse error both
     * yield empty, which makes the caller fall back to a plain redirect.
     */
    private Optional<TokenContextData> getTokenAuthContext(final Token tokenInfoMedia) {
        try {
            return Optional.ofNullable(tokenInfoMedia.getContext())
                    .map(tokenCtx -> Json.CODEC.fromValue(tokenCtx, TokenContextData.class));
        } catch (final Exception ex) {
            log.warn("Exception during de-serialization of token auth context for tokenId: {}", tokenInfoMedia.getTokenId(), ex);
            return Optional.empty();
        }
    }

    /**
     * Builds the LogoutRequest XML with this service provider's entity id as issuer; the session
     * index is taken from the SamlSloContext when present and otherwise passed as null.
     */
    private String generateSamlLogoutRequest(final AbsoluteUriFactory absoluteUriFactory, final SuccessAuthContext successAuthContext,
            final String federatingLogoutUrl, final String requestId) {
        final String issuer = SamlSpMetadataService.getSPEntityId(absoluteUriFactory);
        try {
            String nameId = successAuthContext.getNameId();
            String nameIdFormat = successAuthContext.getNameIdFormat();
            return new SamlLogoutRequestBuilder(issuer, nameId, nameIdFormat, federatingLogoutUrl)
                    .withRequestId(requestId)
                    .withSessionIndex(Optional.ofNullable(successAuthContext.getSamlSloContext()).map(SamlSloContext::getSessionIndex).orElse(null))
                    .withNameQualifier(successAuthContext.getNameIdQualifier())
                    .buildAsString();
        } catch (SamlException e) {
            // The exception is rethrown into the future chain, where the exceptionally handler in
            // processSamlSloConfigurationForLogout turns it into a fallback redirect.
            log.error("Failed to generate SAML logout request for {}", federatingLogoutUrl);
            throw e;
        }
    }

    /**
     * Signs the redirect-binding content and assembles the final IdP URL with SAMLRequest, SigAlg
     * and Signature query parameters, in that order.
     */
    private CompletableFuture<LogoutResponse> signEncodedSamlLogoutRequestStringAndSigningAlgorithmAndGenerateLogoutResponse(
            final String tenantId, final String samlLogoutRequest, final String logoutUriConfigured) {
        return cryptoOperations
                .sign(tenantId,
                        KeyContainerType.SAML,
                        new SignatureRequestMedia(Base64.getEncoder().encodeToString(getSamlLogoutRequestContentToSign(samlLogoutRequest).getBytes(StandardCharsets.UTF_8))),
                        "SHA256withRSA")
                .thenComposeAsync(response -> {
                    // The Base64 signature from the crypto response becomes the Signature query
                    // value.
                    final String signature = response != null ? response.getB64Data() : null;
                    final URI federatingLogoutUri = UriBuilder.fromUri(logoutUriConfigured)
                            .queryParam(SAML_LOGOUT_REQUEST_QUERY_PARAM_NAME, samlLogoutRequest)
                            .queryParam(SIGNATURE_ALGORITHM_QUERY_PARAM_NAME, SIGNATURE_METHOD)
                            .queryParam(SIGNATURE_QUERY_PARAM_NAME, signature)
                              .build();
                    return CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(Optional.of(federatingLogoutUri)));
                }, executor);

    }

    /**
     * Produces the exact string the HTTP-Redirect binding signs: SAMLRequest and then SigAlg, each
     * URL-encoded and joined with "&". Example: request "abc=" gives
     * "SAMLRequest=abc%3D&SigAlg=http%3A%2F%2Fwww.w3.org%2F2001%2F04%2Fxmldsig-more%23rsa-sha256".
     */
    private String getSamlLogoutRequestContentToSign(final String samlLogoutRequest) {
        try {
            final StringBuilder requestParams = new StringBuilder()
                    .append(SAML_LOGOUT_REQUEST_QUERY_PARAM_NAME)
                    .append("=")
                    .append(URLEncoder.encode(samlLogoutRequest, StandardCharsets.UTF_8.name()))
                    .append("&")
                    .append(SIGNATURE_ALGORITHM_QUERY_PARAM_NAME)
                    .append("=")
                    .append(URLEncoder.encode(SIGNATURE_METHOD, StandardCharsets.UTF_8.name()));
            return requestParams.toString();
        } catch (UnsupportedEncodingException e) {
            log.error("Unexpected exception when building SAML logout query param", e);
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run.
            throw new UnexpectedRuntimeException("Failed during SAML logout query param encoding", e);
        }
    }

    /**
     * Parses a SAML logout response and, if it matches a cached logout request, redirects to the stored destination.
     */
    public CompletableFuture<LogoutResponse> processSamlLogoutResponse(final String samlSloResponse) {
        // Parsing runs on the executor; a null result means the response could not be parsed.
        return CompletableFuture.supplyAsync(() -> SamlLogoutResponse.tryParseSamlResponse(samlSloResponse), executor)
        .thenComposeAsync(samlLogoutResponse -> {
            if (samlLogoutResponse == null) {
                log.warn("SAML Logout Response is invalid");
                // An empty redirect tells the caller there is no destination to send the user to.
                return CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(Optional.empty()));
            }

            log.debug("requestId in SAML Logout Response {}", samlLogoutResponse.getRequestId());
            // The lookup key is the request id carried in the response, which matches the id saved
            // in processSamlSloConfigurationForLogout.
            return cacheService.get(samlLogoutResponse.getRequestId(), samlLogoutResponse.getRequestId())
                    .thenApplyAsync(samlsloRequestContext -> {
                        // The entry is removed before the checks, so each request id can be
                        // answered at most once even when the checks fail; the future returned by
                        // remove is not awaited.
                        cacheService.remove(samlLogoutResponse.getRequestId(), samlLogoutResponse.getRequestId());
                        // All three must hold: a cached request exists, the response issuer equals
                        // the stored IdP entity id ignoring case, and a non-blank destination was
                        // recorded.
                        if (samlsloRequestContext.isPresent()
                                && samlLogoutResponse.getIssuer().equalsIgnoreCase(samlsloRequestContext.get().getIdpEntityId())
                                && StringUtils.isNotBlank(samlsloRequestContext.get().getDestination())) {
                            log.debug("requestId in SAML SLO request: {}, redirect to destination:{}", samlsloRequestContext.get().getRequestId(), samlsloRequestContext.get().getDestination());
                            return LogoutResponse.newLogoutResponseWithRedirectUri(Optional.of(URI.create(samlsloRequestContext.get().getDestination())));
                        }

                        // A missing entry, a wrong issuer or a blank destination all end the same
                        // way, with no redirect.
                        log.warn("Saml response is ignored since it does not match request :{}, issuer: {}", samlsloRequestContext, samlLogoutResponse.getIssuer());
                        return LogoutResponse.newLogoutResponseWithRedirectUri(Optional.empty());
                    }, executor);
        }, executor);


    }
}
