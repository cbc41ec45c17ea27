/*
 * Handles the OAuth2 refresh token grant. validate rejects a request that has no refresh token.
 * getOAuth2Authorization fetches the stored token and checks that its client id matches the
 * request. It then copies the refresh token id, value and expiry into the authentication context
 * and maps any failure to an OAuth2 or service exception. Next it computes effective scopes and
 * attaches claims. Stored user claims are reused when present; otherwise client credentials claims
 * are built, as a shadow user or as the client, depending on a config flag. evaluateScope later
 * narrows the requested scopes to those originally issued. One OAuth2AuthenticationContext is
 * passed along and mutated by every stage, so the order of stages matters.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScInternalServerErrorException;
import com.vmware.vidm.common.http.client.exception.ScServiceNotAvailableException;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.mapper.mapstruct.DateTimeMapper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class RefreshTokenGranter extends AbstractTokenGranter {

    private static final Logger log = LoggerFactory.getLogger(RefreshTokenGranter.class);

    /**
     * Defaults to false when the property is absent, so a stored token without user claims gets
     * shadow user claims unless this is set to true. The field is not final so the test setter
     * below can change it.
     */
    @Value("${accesscontrol.shadow.user.disabled:false}")
    private boolean isShadowUserDisabled;

    public static final String SAAS_TOKEN_SEPARATOR = "#";

    /**
     * Converts the stored token's expiry into the long kept in the user authentication context.
     */
    private final DateTimeMapper dateTimeMapper;

    /**
     * The injected businessOperationsExecutor goes to the superclass and is the executor used by
     * every async stage in this class.
     */
    @Autowired
    public RefreshTokenGranter(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                    final TokenService tokenService, final ExternalTokenService externalTokenService,
                    final OAuth2ClientService oauth2ClientService, final ServiceConfigProperties serviceConfigProperties,
                    final EffectiveRulesService effectiveRulesService,
                    final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
                    final DateTimeMapper dateTimeMapper) {
        super(executor, tokenService, oauth2ClientService, serviceConfigProperties, effectiveRulesService,
                        effectiveRulesInTokenMapper, externalTokenService);
        this.dateTimeMapper = dateTimeMapper;
    }

    /**
     * Runs the base client validation first; the blank check happens only if that succeeds. A
     * null, empty or whitespace refresh token makes the returned future fail with an invalid grant
     * error, because an exception thrown inside thenApply completes the future exceptionally.
     */
    @Override
    public CompletableFuture<OAuth2Client> validate(final TokenRequest tokenRequest) {
        return super.validate(tokenRequest).thenApply((oAuth2Client) -> {
            if (StringUtils.isBlank(tokenRequest.getRefreshToken())) {
                log.warn("Refresh Token is Blank");
                throw InvalidGrantException.forInvalidRefreshToken();
            }
            return oAuth2Client;
        });
    }

    /**
     * Builds the issued scope from the requested scopes and the scopes of the original token. For
     * example, requested [a, b, x] with original [a, b, c] gives [a, b], in request order.
     * Requested [x] has no overlap, so the original [a, b, c] is used instead. The system and
     * cross-tenant scopes are then removed, and the result is stored as the evaluated scope.
     */
    @Override
    protected OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext) {
        OAuth2ScopeContext oAuth2ScopeContext = oauth2AuthenticationContext.getOAuth2ScopeContext();
        log.info("Refresh token grant requested scope: {}, Client scope: {}, User scope: {}, Original scope: {}",
                        oAuth2ScopeContext.getTokenRequestScope(),
                        oAuth2ScopeContext.getClientScope(),
                        oAuth2ScopeContext.getUserScope(),
                        oAuth2ScopeContext.getOriginalIssuedScope());
        // A token with no recorded original scope gives nothing to narrow against, so the
        // overloaded evaluateScope decides from the requested scopes alone.
        if (oAuth2ScopeContext.getOriginalIssuedScope().isEmpty()) {
            return evaluateScope(oauth2AuthenticationContext, oAuth2ScopeContext.getTokenRequestScope());
        }

        // Requested scopes are narrowed to those originally issued; without overlap the original scopes apply
        List<String> issuedScope = oAuth2ScopeContext.getTokenRequestScope()
                        .stream()
                        .filter(oAuth2ScopeContext.getOriginalIssuedScope()::contains)
                        .collect(Collectors.toList());

        if (issuedScope.isEmpty()) {
            issuedScope = oAuth2ScopeContext.getOriginalIssuedScope();
        }

        // List.remove drops only the first matching entry, so this relies on each of these scopes
        // appearing at most once in the list.
        issuedScope.remove(Scope.SYSTEM.toString());
        issuedScope.remove(Scope.CROSS_TENANT.toString());

        oAuth2ScopeContext.withEvaluatedScope(issuedScope);
        log.info("Issued scope: {}", issuedScope);

        return oauth2AuthenticationContext;
    }

    /**
     * Pipeline order: fetch the token, which yields a pair of token id and stored Token. Then
     * validate the client id against the stored token, then fill the context from it. Each of
     * these steps can fail, and any failure lands in the exceptionally stage. Scope and claim
     * stages run only on success, because exceptionally always rethrows.
     */
    @Override
    protected CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(final OAuth2Client oAuth2Client,
                    final TokenRequest tokenRequest) {
        return fetchToken(tokenRequest)
                        .thenComposeAsync(
                                        tokenIdMediaPair -> validateClientIdMatches(
                                                        tokenIdMediaPair.getRight(), tokenRequest)
                                                                        .thenApplyAsync(
                                                                                        (oAuth2Authentication) -> setExistingRefreshTokenToContext(
                                                                                                        tokenRequest,
                                                                                                        tokenIdMediaPair.getKey(),
                                                                                                        tokenIdMediaPair.getRight(),
                                                                                                        oAuth2Authentication),
                                                                                        executor),
                                        executor)
                        .exceptionally((e) -> {
                            // Error types are matched on the cleansed throwable. A token service
                            // 500 becomes DependentServiceNotAvailableException and a 503 becomes
                            // ServiceCommunicationException. Every other failure, such as an
                            // unknown token or a client id mismatch, is reported to the caller as
                            // an invalid refresh token.
                            Throwable throwable = ExceptionUtils.cleanse(e);
                            log.warn("Could not fetch Refresh Token.", throwable);
                            if (throwable instanceof ScInternalServerErrorException) {
                                log.error("Got 500 from token service while fetching refresh token.");
                                throw new DependentServiceNotAvailableException(throwable);
                            }
                            if (throwable instanceof ScServiceNotAvailableException) {
                                log.error("Got 503 from token service while fetching refresh token.");
                                throw new ServiceCommunicationException(throwable);
                            }
                            throw InvalidGrantException.forInvalidRefreshToken();
                        })
                        .thenApply(oAuth2Authentication -> {
                            // Records the requested scope and the client's own scopes on the scope
                            // context before getEffectiveScopes runs. The result then replaces the
                            // scopes in the client authentication context.
                            oAuth2Authentication.getOAuth2ScopeContext()
                                            .withTokenRequestScope(tokenRequest.getScope()).withClientScope(
                                                            oAuth2Authentication.getoAuth2ClientAuthenticationContext()
                                                                            .getScopes());
                            final List<String> effectiveScopes = getEffectiveScopes(oAuth2Authentication,
                                                                                    tokenRequest);
                                    oAuth2Authentication.getoAuth2ClientAuthenticationContext()
                                                    .setScopes(effectiveScopes);
                            return oAuth2Authentication;
                        })
                        .thenCompose((oAuth2Authorization) -> generateClaimsForMigratedRefreshToken(oAuth2Client,
                                                                                                    tokenRequest,
                                                                                                    oAuth2Authorization));
    }

    /**
     * Creates the user authentication context if it does not exist yet. This guarantees it is
     * non-null for generateClaimsForMigratedRefreshToken, which reads it directly. The refresh
     * token value comes from the request, while the id and expiry come from the stored token. A
     * new request context carrying only the skipAddToken flag is attached.
     */
    private OAuth2AuthenticationContext setExistingRefreshTokenToContext(TokenRequest tokenRequest, String tokenId,
                    Token tokenInfoMedia,
                    OAuth2AuthenticationContext oAuth2Authentication) {
        getoAuth2UserAuthenticationContext(oAuth2Authentication)
                        .withRefreshTokenId(tokenId)
                        .withRefreshToken(tokenRequest.getRefreshToken())
                        .withRefreshTokenExpiry(dateTimeMapper.asLong(tokenInfoMedia.getExpires()));
        return oAuth2Authentication.withOAuth2RequestContext(
                new OAuth2RequestContext().withSkipAddToken(tokenRequest.isSkipAddToken()));
    }

    /**
     * If the stored token carried user claims, its scope string is split into the user scope and
     * the context completes immediately without further calls.
     */
    private CompletableFuture<OAuth2AuthenticationContext> generateClaimsForMigratedRefreshToken(final
                    OAuth2Client oAuth2Client,
                    final TokenRequest tokenRequest,
                    final OAuth2AuthenticationContext oAuth2Authentication) {
        if (oAuth2Authentication.getoAuth2UserAuthenticationContext().getUserTokenClaims() != null) {
            oAuth2Authentication.getOAuth2ScopeContext()
                            .withUserScope(splitScopes(oAuth2Authentication.getoAuth2UserAuthenticationContext()
                                                            .getUserTokenClaims().getScope()));
            return CompletableFuture.completedFuture(oAuth2Authentication);
        }
        // No user claims in the stored token: build client credentials claims, as shadow user or as client
        return CompletableFuture.supplyAsync(() -> isShadowUserDisabled, executor)
                        .thenComposeAsync(isShadowUserFlagDisabled -> {
                            if (Boolean.FALSE.equals(isShadowUserFlagDisabled)) {
                                return generateClaimsIfShadowUserPresent(oAuth2Client, tokenRequest,
                                                                         oAuth2Authentication);
                            }
                            return generateClaimsIfShadowUserNotPresent(oAuth2Client, tokenRequest,
                                                                        oAuth2Authentication);
                        }, executor);
    }

    /**
     * Derives a legacy identifier pair from the client id and the client's legacy user identifier.
     * It passes the left and right parts to generateTokenClaimsForClientCredentialsUser, then
     * stores the claims with the shadow user marker set to true.
     */
    private CompletableFuture<OAuth2AuthenticationContext> generateClaimsIfShadowUserPresent(final OAuth2Client
                    oAuth2Client, final TokenRequest tokenRequest,
                    final OAuth2AuthenticationContext oAuth2Authentication) {
        return CompletableFuture.supplyAsync(() -> TokenUtil.checkAndExtractLegacyIdentifer(oAuth2Client.getClientId(),
                                                                                            oAuth2Client
                                                                                                            .getLegacyUserIdentifier()),
                                             executor)
                        .thenComposeAsync(legacyUserIdentifer -> generateTokenClaimsForClientCredentialsUser(
                                                        legacyUserIdentifer.getLeft(),
                                                        legacyUserIdentifer.getRight(),
                                                        oAuth2Client, tokenRequest), executor)
                        .thenApply(tokenClaims -> {
                            getoAuth2UserAuthenticationContext(oAuth2Authentication)
                                            .withTokenClaims(tokenClaims)
                                            .withIsShadowUser(true);
                            return oAuth2Authentication;
                        });
    }

    private CompletableFuture<OAuth2AuthenticationContext> generateClaimsIfShadowUserNotPresent(final OAuth2Client
                    oAuth2Client, final TokenRequest tokenRequest,
                    final OAuth2AuthenticationContext oAuth2Authentication) {
        // The null value exists only to start the chain on the executor; it is ignored, and claims
        // are built for the client alone with the shadow user marker set to false.
        return CompletableFuture.supplyAsync(() -> null, executor)
                        .thenComposeAsync(tokenClaim -> generateTokenClaimsForClientCredentialsClient(oAuth2Client,
                                                                                                      tokenRequest),
                                          executor)
                        .thenApply(tokenClaims -> {
                            getoAuth2UserAuthenticationContext(oAuth2Authentication)
                                            .withTokenClaims(tokenClaims)
                                            .withIsShadowUser(false);
                            return oAuth2Authentication;
                        });
    }

    /**
     * Returns the existing user authentication context, or creates and attaches an empty one.
     * Repeated calls therefore share one instance instead of overwriting earlier values.
     */
    private OAuth2UserAuthenticationContext getoAuth2UserAuthenticationContext(
                    final OAuth2AuthenticationContext oAuth2Authentication) {
        OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext =
                        oAuth2Authentication.getoAuth2UserAuthenticationContext();
        if (oAuth2UserAuthenticationContext == null) {
            oAuth2UserAuthenticationContext = new OAuth2UserAuthenticationContext();
            oAuth2Authentication.withOAuth2UserAuthenticationContext(oAuth2UserAuthenticationContext);
        }
        return oAuth2UserAuthenticationContext;
    }

    /**
     * Overrides the value injected from configuration.
     */
    @VisibleForTesting
    void setIsShadowUserDisabled(boolean isShadowUserDisabled) {
        this.isShadowUserDisabled = isShadowUserDisabled;
    }

}
