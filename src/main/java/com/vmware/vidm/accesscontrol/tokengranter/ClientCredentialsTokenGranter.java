/*
 * Grants client-credentials tokens by supplying the getOAuth2Authorization and evaluateScope hooks
 * of AbstractTokenGranter. getOAuth2Authorization picks one of two asynchronous paths from the
 * accesscontrol.shadow.user.disabled setting. With shadow users enabled, it resolves a legacy user
 * identifier, either from the client itself or from a per-tenant inherited-client record that it
 * creates on first use, splits it into a pair and generates user token claims. With shadow users
 * disabled, it generates claims from the client and request alone. Both paths finish in the same
 * pair of context builders, and most stages are scheduled on the injected business-operations
 * executor.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.ClientCredentialsUserService;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.LegacyUserIdentifierInheritedClientDataService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.LegacyUserIdentifierInheritedClient;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ClientCredentialsTokenGranter extends AbstractTokenGranter{

    /**
     * Defaults to false when the property is absent, so the shadow-user path is the default; tests
     * can overwrite it through setIsShadowUserDisabled.
     */
    @Value("${accesscontrol.shadow.user.disabled:false}")
    private boolean isShadowUserDisabled;

    /**
     * Used only on the root-tenant inheritable path, to create a user when no inherited-client
     * record exists yet for the request tenant.
     */
    @Autowired
    private ClientCredentialsUserService clientCredentialsUserService;

    /**
     * Reads and creates records keyed by request tenant ID and client ID that carry the legacy
     * user identifier used for token claims.
     */
    @Autowired
    private LegacyUserIdentifierInheritedClientDataService inheritedClientDataService;

    /**
     * Every constructor argument goes straight to AbstractTokenGranter; the flag and the two
     * service fields above are injected by field instead and have their own test setters.
     */
    @Autowired
    public ClientCredentialsTokenGranter(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                         final TokenService tokenService,
                                         final OAuth2ClientService oauth2ClientService,
                                         final ServiceConfigProperties serviceConfigProperties,
                                         final EffectiveRulesService effectiveRulesService,
                                         final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
                                         final ExternalTokenService externalTokenService) {
        super(executor, tokenService, oauth2ClientService, serviceConfigProperties,
                effectiveRulesService, effectiveRulesInTokenMapper, externalTokenService);
    }

    @Override
    protected CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
        // The flag is read inside supplyAsync so the branch choice and the work after it run on
        // the executor rather than the caller's thread; for example false leads to
        // buildAuthnContext and true leads to buildAuthnContextIfShadowUserNotPresent.
        return CompletableFuture.supplyAsync(() -> isShadowUserDisabled, executor)
                .thenComposeAsync(isShadowUserFlagDisabled -> {
                    return  (Boolean.FALSE.equals(isShadowUserFlagDisabled)) ?
                            buildAuthnContext(oAuth2Client, tokenRequest) :
                            buildAuthnContextIfShadowUserNotPresent(oAuth2Client, tokenRequest);
                }, executor);
    }

    @Override
    protected OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext) {
        // Scope is evaluated against the scope the token request asked for, read back from the
        // scope context built in getScopeContext.
        return super.evaluateScope(oauth2AuthenticationContext,
                oauth2AuthenticationContext.getOAuth2ScopeContext().getTokenRequestScope());
    }

    /**
     * TokenUtil checks the legacy identifier against this client and splits it into a pair; if
     * that check throws, the returned future fails and no claims are generated.
     */
    private CompletableFuture<OAuth2AuthenticationContext> buildAuthnContextIfShadowUserPresent(final OAuth2Client oAuth2Client,
                                                                                                final TokenRequest tokenRequest,
                                                                                                final String legacyUserIdentifier) {
        return CompletableFuture.supplyAsync(() ->
                        TokenUtil.checkAndExtractLegacyIdentifer(oAuth2Client.getClientId(), legacyUserIdentifier), executor)
                .thenCompose(pairLegacyUserIdentifier ->
                        prepareOAuth2ClientAuthenticationContext(pairLegacyUserIdentifier, oAuth2Client, tokenRequest));
    }

    private CompletableFuture<OAuth2AuthenticationContext> prepareOAuth2ClientAuthenticationContext(Pair<String, String> legacyUserIdentifier,
                                                                                                    final OAuth2Client oAuth2Client,
                                                                                                    final TokenRequest tokenRequest) {
        // generateTokenClaimsForClientCredentialsUser itself returns a future, so supplyAsync
        // yields a nested future and the identity thenCompose flattens it to plain TokenClaims;
        // the pair's left and right values are passed in that order.
        return CompletableFuture.supplyAsync(() -> generateTokenClaimsForClientCredentialsUser(legacyUserIdentifier.getLeft(), legacyUserIdentifier.getRight(), oAuth2Client, tokenRequest), executor)
                .thenCompose(tokenClaims -> tokenClaims)
                .thenApply(tokenClaims -> {
                    // ID token generation and group fetch are skipped here, but unlike the path
                    // without shadow users the skip-refresh-token flag is not set.
                    final OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = new OAuth2ClientAuthenticationContext()
                            .withClientId(oAuth2Client.getClientId())
                            .withScopes(oAuth2Client.scopes()).withSkipIDTokenGeneration()
                            .withSkipGroupFetch();
                    final OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext =
                            getoAuth2UserAuthenticationContext(tokenClaims, isShadowUserDisabled);
                    return getoAuth2AuthenticationContext(oAuth2Client, tokenRequest, oAuth2ClientAuthenticationContext, oAuth2UserAuthenticationContext);
                });
    }

    private CompletableFuture<OAuth2AuthenticationContext> buildAuthnContext(final OAuth2Client oAuth2Client,
                                                                             final TokenRequest tokenRequest) {
        // The inheritable-client check decides where the legacy identifier comes from: a record
        // for the request tenant, or the client itself in the else branch.
        if (isRootTenantInheritableClient(oAuth2Client, tokenRequest)) {
            // If a record exists, its identifier is used directly. If not, a user is created for
            // the request tenant, a record is stored with the identifier that call returned, and
            // the stored record's identifier drives claim generation, so these three steps must
            // stay in this order.
            return inheritedClientDataService.getLegacyUserIdentifierInheritedClientByClientId(tokenRequest.getTenantId(), oAuth2Client.getClientId())
                    .thenComposeAsync((Optional<LegacyUserIdentifierInheritedClient> legacyUserIdentifierInheritedClientOpt) ->
                            legacyUserIdentifierInheritedClientOpt.map(
                                            legacyUserIdentifierInheritedClient -> buildAuthnContextIfShadowUserPresent(oAuth2Client, tokenRequest,
                                                    legacyUserIdentifierInheritedClient.getLegacyUserIdentifier()))
                                    .orElseGet(() -> {
                                        return clientCredentialsUserService.createUserWhenTenantDiffersFromClientTenant(oAuth2Client, tokenRequest.getTenantId())
                                                .thenComposeAsync(legacyUserIdentifier -> inheritedClientDataService.createLegacyUserInheritedClient(
                                                        tokenRequest.getTenantId(), oAuth2Client.getClientId(), legacyUserIdentifier), executor)
                                                .thenComposeAsync(inheritedClient -> buildAuthnContextIfShadowUserPresent(oAuth2Client,
                                                        tokenRequest, inheritedClient.getLegacyUserIdentifier()), executor);
                                    }), executor);
        } else {
            return buildAuthnContextIfShadowUserPresent(oAuth2Client, tokenRequest, oAuth2Client.getLegacyUserIdentifier());
        }
    }

    private CompletableFuture<OAuth2AuthenticationContext>  buildAuthnContextIfShadowUserNotPresent(final OAuth2Client oAuth2Client,
                                                                                                    final TokenRequest tokenRequest) {
        // The null supplier only moves the chain onto the executor; the next stage ignores that
        // value and generates claims from the client and request alone.
        return CompletableFuture.supplyAsync(() -> null, executor)
                .thenComposeAsync(tokenClaim -> generateTokenClaimsForClientCredentialsClient(oAuth2Client, tokenRequest), executor)
                .thenApply(tokenClaims -> {
                    // Also sets the skip-refresh-token flag, which the shadow-user path does not
                    // set.
                    final OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = new OAuth2ClientAuthenticationContext()
                            .withClientId(oAuth2Client.getClientId())
                            .withScopes(oAuth2Client.scopes()).withSkipIDTokenGeneration()
                            .withSkipRefreshTokenGeneration().withSkipGroupFetch();

                    final OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext
                            = getoAuth2UserAuthenticationContext(tokenClaims, isShadowUserDisabled);
                    return getoAuth2AuthenticationContext(oAuth2Client, tokenRequest,
                            oAuth2ClientAuthenticationContext, oAuth2UserAuthenticationContext);
                });
    }

    /**
     * The shadow-user flag is the negation of the setting passed in; for example, a setting of
     * false marks the claims as belonging to a shadow user.
     */
    private OAuth2UserAuthenticationContext getoAuth2UserAuthenticationContext(TokenClaims tokenClaims, boolean isShadowUserDisabled) {
        return new OAuth2UserAuthenticationContext()
                .withTokenClaims(tokenClaims)
                .withIsShadowUser(!isShadowUserDisabled);
    }

    /**
     * Shared by both paths: the skip-add-token flag is copied from the request, and the scope
     * context comes from getScopeContext.
     */
    private OAuth2AuthenticationContext getoAuth2AuthenticationContext(OAuth2Client oAuth2Client, TokenRequest tokenRequest, OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext, OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext) {
        return new OAuth2AuthenticationContext()
                                        .withOAuth2ClientAuthenticationContext(oAuth2ClientAuthenticationContext)
                                        .withOAuth2UserAuthenticationContext(oAuth2UserAuthenticationContext)
                                        .withOAuth2RequestContext(new OAuth2RequestContext()
                                                .withSkipAddToken(tokenRequest.isSkipAddToken()))
                                        .withOAuth2ScopeContext(getScopeContext(oAuth2Client, tokenRequest));
    }

    /**
     * Keeps both the client's registered scopes and the requested scope under grant type
     * CLIENT_CREDENTIALS; evaluateScope later reads the requested scope from here.
     */
    private OAuth2ScopeContext getScopeContext(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
        return new OAuth2ScopeContext()
                .withClientScope(oAuth2Client.scopes())
                .withTokenRequestScope(tokenRequest.getScope())
                .withGrantType(GrantType.CLIENT_CREDENTIALS);

    }

    /**
     * Test hook that overrides the value injected from the property.
     */
    @VisibleForTesting
    protected void setIsShadowUserDisabled(boolean required) {
        this.isShadowUserDisabled = required;
    }

    /**
     * Test hook that replaces the field-injected inherited-client data service.
     */
    @VisibleForTesting
    protected void setInheritedClientDataService(LegacyUserIdentifierInheritedClientDataService legacyUserIdentifierInheritedClientDataService) {
        this.inheritedClientDataService = legacyUserIdentifierInheritedClientDataService;
    }

    /**
     * Test hook that replaces the field-injected user service.
     */
    @VisibleForTesting
    protected void setClientCredentialsUserService(ClientCredentialsUserService clientCredentialsUserService) {
        this.clientCredentialsUserService = clientCredentialsUserService;
    }
}
