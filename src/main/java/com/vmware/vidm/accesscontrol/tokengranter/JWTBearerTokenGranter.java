/*
 * Grants tokens for the JWT bearer flow, where the request carries an access token as its
 * assertion. validate first runs the base client validation and then checks the assertion: it must
 * be present and decodable, its audience and issuer must match the tenant's URLs, and its tenant
 * ID must match the request's tenant. getOAuth2Authorization then decodes the same assertion again
 * and builds the authentication context, taking user claims and user scopes from the token and
 * client scopes from the registered client. Failures surface as InvalidTokenException, either
 * through the returned futures or thrown during decoding.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.UrlBuilder;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.token.AccessToken;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JWTBearerTokenGranter extends AbstractTokenGranter {

    private static final Logger log = LoggerFactory.getLogger(JWTBearerTokenGranter.class);
    /**
     * Gives the expected audience and issuer for the tenant, computed from the request's tenant
     * URI normalizer.
     */
    private final UrlBuilder urlBuilder;

    @Autowired
    public JWTBearerTokenGranter(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                 final TokenService tokenService,
                                 final OAuth2ClientService oauth2ClientService,
                                 final ServiceConfigProperties serviceConfigProperties,
                                 final EffectiveRulesService effectiveRulesService,
                                 final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
                                 final UrlBuilder urlBuilder,
                                 final ExternalTokenService externalTokenService) {
        super(executor, tokenService, oauth2ClientService, serviceConfigProperties, effectiveRulesService,
                effectiveRulesInTokenMapper, externalTokenService);
        this.urlBuilder = urlBuilder;
    }

    @Override
    public CompletableFuture<OAuth2Client> validate(TokenRequest tokenRequest) {
        // The assertion check runs only after base validation succeeds; its Boolean result is
        // discarded and the client from base validation is passed through unchanged.
        return super.validate(tokenRequest)
                .thenComposeAsync(oAuth2Client -> validateAuthToken(tokenRequest)
                        .thenApply(ignore -> oAuth2Client), executor);
    }

    @Override
    protected CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
        return CompletableFuture.supplyAsync(() -> {
            // The assertion is decoded again here; a decode failure throws InvalidTokenException
            // inside the supplier and fails the returned future.
            final AccessToken accessToken = getAccessTokenFromRequest(tokenRequest);
            // Client scopes come from getEffectiveScopes for this client and request, not from the
            // client's raw scope list.
            final OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = new OAuth2ClientAuthenticationContext()
                    .withClientId(oAuth2Client.getClientId())
                    .withScopes(getEffectiveScopes(oAuth2Client,  tokenRequest));
            final OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext = new OAuth2UserAuthenticationContext()
                    .withTokenClaims(accessToken.getAccessTokenClaims());
            return new OAuth2AuthenticationContext().withOAuth2ClientAuthenticationContext(oAuth2ClientAuthenticationContext)
                    .withOAuth2UserAuthenticationContext(oAuth2UserAuthenticationContext)
                    .withOAuth2RequestContext(
                            new OAuth2RequestContext().withSkipAddToken(tokenRequest.isSkipAddToken()))
                    .withOAuth2ScopeContext(getoAuth2ScopeContext(oAuth2Client, tokenRequest, accessToken));
        }, executor);
    }

    /**
     * Checks if the JWT Token is valid and can be granted. Request will fail if validation fails.
     * @param tokenRequest
     */
    @VisibleForTesting
    protected CompletableFuture<Boolean> validateAuthToken(TokenRequest tokenRequest) {
        // Blank covers null, empty and whitespace-only assertions; this check comes first so
        // decoding never sees such a value.
        if (StringUtils.isBlank(tokenRequest.getAssertion())) {
            log.error("AuthToken is not present in the token request for OAuth2 Client {}",
                    tokenRequest.getClientId());
            return CompletableFutures.failed(InvalidTokenException.jwtTokenInValid());
        }
        // A decode failure is thrown from this method directly rather than returned as a failed
        // future; inside validate's thenComposeAsync stage it still ends up as a failed future.
        final AccessToken accessToken = getAccessTokenFromRequest(tokenRequest);
        // The comparison ignores case, so an audience differing only in letter case passes; a
        // token with no audience fails, because equalsIgnoreCase(null) returns false.
        if (!urlBuilder.getAudience(tokenRequest.getTenantUriNormalizer())
                .equalsIgnoreCase(accessToken.getAccessTokenClaims().getAudience())) {
            log.error("Audience in the Token does not match");
            return CompletableFutures.failed(InvalidTokenException.audienceInValid());
        }
        // Same rule as the audience check, applied to the issuer claim.
        if (!urlBuilder.getTokenIssuer(tokenRequest.getTenantUriNormalizer())
                .equalsIgnoreCase(accessToken.getAccessTokenClaims().getIssuer())) {
            log.error("Issuer in the Token does not match");
            return CompletableFutures.failed(InvalidTokenException.issuerInValid());
        }
        // The tenant check runs on the executor, and exceptionally maps every failure in it,
        // whether a tenant mismatch or an exception while constructing AuthToken, to the same
        // jwtTokenInValid error.
        return CompletableFuture.supplyAsync(() -> {
            if (!tokenRequest.getTenantId().equalsIgnoreCase(new AuthToken(tokenRequest.getAssertion()).getTenantId())) {
                throw InvalidTokenException.jwtTokenInValid();
            }
            return true;
        }, executor).exceptionally((e) -> {
            log.error("Failed to Validate AuthToken");
            throw InvalidTokenException.jwtTokenInValid();
        });
    }

    @Override
    protected OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext) {
        // Scope is evaluated against the scope named in the token request.
        return evaluateScope(oauth2AuthenticationContext,
                oauth2AuthenticationContext.getOAuth2ScopeContext().getTokenRequestScope());
    }

    /**
     * Turns the checked JWTException into the unchecked InvalidTokenException, which lets this be
     * called inside supplier lambdas.
     */
    private AccessToken getAccessTokenFromRequest(TokenRequest tokenRequest) {
        AccessToken accessToken = null;
        try {
            accessToken = AccessToken.decodeAccessToken(tokenRequest.getAssertion());
        } catch (JWTException jwtException) {
            log.error("Unable to decode JWT Token", jwtException);
            throw InvalidTokenException.tokenInValid();
        }
        return accessToken;
    }

    /**
     * User scope is the token's scope claim split by splitScopes; client scope and requested scope
     * sit beside it under grant type JWT_BEARER.
     */
    private OAuth2ScopeContext getoAuth2ScopeContext(OAuth2Client oAuth2Client, TokenRequest tokenRequest, AccessToken accessToken) {
        return new OAuth2ScopeContext()
                .withUserScope(splitScopes(accessToken.getAccessTokenClaims().getScope()))
                .withClientScope(oAuth2Client.scopes())
                .withTokenRequestScope(tokenRequest.getScope())
                .withGrantType(GrantType.JWT_BEARER);
    }
}
