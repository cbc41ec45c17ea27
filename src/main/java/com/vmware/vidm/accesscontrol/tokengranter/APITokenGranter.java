/*
 * Exchanges an API token for an access token. validate checks the raw string and loads the stored
 * token record. It then checks, in order, the record's OAuth client and its grant types, the token
 * type, the user's active status, the use limit and the expiry, carrying the record and client
 * along as a Pair; any failed check throws. getOAuth2Authorization loads the record again and
 * builds the authentication context from the context stored on it, and evaluateScope then reads
 * the scope context set there.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.UserRolesService;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.TokenContext;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.util.DateTimeUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.operations.TokenOperations;

import io.vertx.core.json.jackson.DatabindCodec;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Granter to exchange api-token for access token
 */
@Service
public class APITokenGranter extends AbstractTokenGranter {
  private static final Logger log = LoggerFactory.getLogger(APITokenGranter.class);

  /**
   * Used only to count the access tokens already issued from an API token.
   */
  private TokenOperations tokenOperations;
  /**
   * Used only to load the SCIM user of USER-subtype tokens.
   */
  private UserRolesService userRolesService;

  @Autowired
  public APITokenGranter(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
      final TokenService tokenService,
      final OAuth2ClientService oauth2ClientService,
      final ServiceConfigProperties serviceConfigProperties,
      final EffectiveRulesService effectiveRulesService,
      final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
      final ExternalTokenService externalTokenService,
      final TokenOperations tokenOperations,
      final UserRolesService userRolesService) {
    super(executor, tokenService, oauth2ClientService, serviceConfigProperties,
        effectiveRulesService, effectiveRulesInTokenMapper, externalTokenService);
    this.tokenOperations = tokenOperations;
    this.userRolesService = userRolesService;
  }

  /**
   * Runs synchronously before any future exists, so its exceptions are thrown straight out of
   * validate instead of failing the returned future.
   */
  private CompletableFuture<TokenRequest> validateRequestParams(
      final TokenRequest tokenRequest) {
    if (StringUtils.isBlank(tokenRequest.getApiToken())) {
      log.error("API Token is blank.");
      throw InvalidTokenException.tokenInValid();
    }

    // Uses contains, so the prefix is accepted anywhere in the string, not only at its start.
    if (!tokenRequest.getApiToken().contains(tokenService.apiTokenPrefix)) {
      log.error("API Token was not issued by VCF.");
      throw InvalidTokenException.tokenInValid();
    }
    return CompletableFuture.completedFuture(tokenRequest);
  }

  /**
   * Needs the scope context built in getOAuth2AuthorizationContext, since the requested scope is
   * read from it.
   */
  @Override
  protected OAuth2AuthenticationContext evaluateScope(
      final OAuth2AuthenticationContext oAuth2AuthenticationContext) {
    return evaluateScope(oAuth2AuthenticationContext, oAuth2AuthenticationContext
        .getOAuth2ScopeContext()
        .getTokenRequestScope());
  }

  @Override
  public CompletableFuture<OAuth2Client> validate(final TokenRequest tokenRequest) {
    // Each step runs only if the previous one completed normally. Exceptions thrown inside these
    // stages fail the returned future, and the last stage drops the Token so only the client is
    // returned.
    return validateRequestParams(tokenRequest)
        .thenCompose(this::fetchToken)
        .thenCompose(tokenMedia -> validateOAuthClientGrantType(tokenMedia.getRight()))
        .thenCompose(tokenMediaOAuthClientPair -> validateTokenType(
            tokenMediaOAuthClientPair.getLeft(),
            tokenMediaOAuthClientPair.getRight()))
        .thenCompose(tokenMediaOAuthClientPair -> checkUserIsActive(
            tokenMediaOAuthClientPair.getLeft(),
            tokenMediaOAuthClientPair.getRight()))
        .thenCompose(tokenMediaOAuth2ClientPair -> determineMaxCountOfUses(
            tokenMediaOAuth2ClientPair.getLeft(),
            tokenMediaOAuth2ClientPair.getRight()))
        .thenCompose(tokenMediaOAuth2ClientPair -> hasTokenExpired(
            tokenMediaOAuth2ClientPair.getLeft(),
            tokenMediaOAuth2ClientPair.getRight()))
        .thenApply(Pair::getRight);
  }

  @Override
  public CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(
      final OAuth2Client oAuth2Client, final TokenRequest tokenRequest) {
    // The record is fetched anew here; nothing from validate is reused.
    return fetchToken(tokenRequest)
            .thenCompose(token -> getOAuth2AuthorizationContext(token.getRight(), tokenRequest));
  }

  /**
   * Completes with null when the stored context, or the authentication context inside it, is
   * missing. Otherwise the stored context is converted through Vert.x's shared Jackson mapper into
   * a TokenContext. Its user authentication context is then filled with the API token's suffix,
   * id, subtype and access-token TTL.
   */
  private CompletableFuture<OAuth2AuthenticationContext> getOAuth2AuthorizationContext(
          Token tokenInfoMedia, TokenRequest tokenRequest) {
    TokenContext tokenContext = DatabindCodec
            .mapper().convertValue(tokenInfoMedia.getContext(), TokenContext.class);
    OAuth2AuthenticationContext oAuth2AuthenticationContext = null;
    if (Objects.nonNull(tokenContext) && Objects
            .nonNull(tokenContext.getoAuth2AuthenticationContext())) {
      oAuth2AuthenticationContext = tokenContext.getoAuth2AuthenticationContext();
      var oAuth2UserAuthenticationContext = getOAuth2UserAuthenticationContext(
              oAuth2AuthenticationContext);
      oAuth2UserAuthenticationContext.withAPITokenSuffix(
              tokenInfoMedia.getTokenSuffix());
      oAuth2UserAuthenticationContext.withAPITokenId(
          tokenInfoMedia.getTokenId());
      oAuth2UserAuthenticationContext.withTokenSubType(
              tokenInfoMedia.getTokenSubType());
      oAuth2UserAuthenticationContext.withAccessTokenTTL(
              tokenInfoMedia.getAccessTokenTtl());

      OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext
              = getOAuth2ClientAuthenticationContext(oAuth2AuthenticationContext);
      // Exchanged access tokens come without ID or refresh tokens.
      oAuth2ClientAuthenticationContext.withSkipIDTokenGeneration();
      oAuth2ClientAuthenticationContext.withSkipRefreshTokenGeneration();
      // Tokens of subtype API_CLIENT also skip fetching groups.
      if (TokenSubType.API_CLIENT.equals(tokenInfoMedia.getTokenSubType())) {
        oAuth2ClientAuthenticationContext.setSkipGroupFetch(true);
      }
      // A new scope context replaces whatever was stored, holding the client scopes, grant type
      // API_TOKEN, and the scope asked for in this request.
      OAuth2ScopeContext oAuth2ScopeContext = new OAuth2ScopeContext();
      oAuth2ScopeContext.withClientScope(oAuth2ClientAuthenticationContext.getScopes());
      oAuth2ScopeContext.withGrantType(GrantType.API_TOKEN);
      oAuth2ScopeContext.withTokenRequestScope(tokenRequest.getScope());
      oAuth2AuthenticationContext.withOAuth2ScopeContext(oAuth2ScopeContext);
    }
    return CompletableFuture.completedFuture(oAuth2AuthenticationContext);
  }

  /**
   * Counts ACCESS_TOKEN records that reference this API token. A limit of zero or less means no
   * limit; with a limit of 3, a count of 2 passes and a count of 3 is rejected. Both values are
   * unboxed for the comparison, so a null in either throws NullPointerException.
   */
  private CompletableFuture<Pair<Token, OAuth2Client>> determineMaxCountOfUses(
      final Token tokenMedia, final OAuth2Client oAuth2Client) {
    Integer maxCountOfUses = tokenMedia.getMaxCountOfUses();
    Integer count = tokenOperations.getCountOfTokenReferences(tokenMedia.getTenantId(), tokenMedia.getId(), TokenType.ACCESS_TOKEN);
    if ((maxCountOfUses > 0 && count >= maxCountOfUses)) {
      log.error("The number of times api token can be exchanged for access token has " +
                      "exceeded max count of uses configured for api token, tokenId {}, maxCountOfUses {}, count {}",
              tokenMedia.getTokenId(), maxCountOfUses, count);
      throw InvalidGrantException.forExceedingMaxCountOfUses();
    }
    return CompletableFuture.completedFuture(Pair.of(tokenMedia, oAuth2Client));
  }

  /**
   * Rejects only an expiry strictly before the current UTC time; an expiry equal to now still
   * passes.
   */
  private CompletableFuture<Pair<Token, OAuth2Client>> hasTokenExpired(
          final Token tokenMedia, final OAuth2Client oAuth2Client) {
    LocalDateTime currentTime = DateTimeUtil.getCurrentUTCTime();
    LocalDateTime apiTokenExpires = tokenMedia.getExpires();
    if (apiTokenExpires.isBefore(currentTime)) {
      log.error("API token {} is expired.", tokenMedia.getTokenId());
      throw InvalidTokenException.tokenInValid();
    }
    return CompletableFuture.completedFuture(Pair.of(tokenMedia, oAuth2Client));
  }

  /**
   * API_CLIENT tokens look up their client by UUID in the token's own tenant, while other subtypes
   * search the tenant hierarchy. Either way, the client must list the API_TOKEN grant type.
   */
  public CompletableFuture<Pair<Token, OAuth2Client>> validateOAuthClientGrantType(
      Token tokenMedia) {
    UUID clientUUID = tokenMedia.getOauthClientId();
    if (TokenSubType.API_CLIENT.equals(tokenMedia.getTokenSubType())) {
      return oauth2ClientService.getOAuth2ClientByUuid(tokenMedia.getTenantId(), clientUUID)
          .thenApply(oAuth2Client -> {
            validateOAuthClientGrantType(oAuth2Client, tokenMedia.getTokenId());
            return Pair.of(tokenMedia, oAuth2Client);
          });
    }
    return oauth2ClientService.getOAuth2ClientInTenantHierarchy(tokenMedia.getTenantId(), clientUUID)
        .thenApply(oAuth2Client -> {
          validateOAuthClientGrantType(oAuth2Client, tokenMedia.getTokenId());
          return Pair.of(tokenMedia, oAuth2Client);
        });
  }

  /**
   * Grant types are held as strings, so the enum's toString form is what must match.
   */
  private void validateOAuthClientGrantType(final OAuth2Client oAuth2Client,
      final String tokenId) {
    if (!oAuth2Client.getGrantTypes().contains(GrantType.API_TOKEN.toString())) {
      log.error("Oauth client of API token {} does not support grant type {}.", tokenId,
          GrantType.API_TOKEN);
      throw InvalidTokenException.tokenInValid();
    }
  }

  public CompletableFuture<Pair<Token, OAuth2Client>> validateTokenType(final Token tokenMedia,
      final OAuth2Client oAuth2Client) {
    // Only records of type API_TOKEN may be exchanged; any other type throws invalidTokenType.
    if (TokenType.API_TOKEN.equals(tokenMedia.getTokenType())) {
      return CompletableFuture.completedFuture(Pair.of(tokenMedia, oAuth2Client));
    }
    log.error("Invalid token type {} for token Id {} to perform api-token exchange.",
        tokenMedia.getTokenType(), tokenMedia.getTokenId());
    throw InvalidTokenException.invalidTokenType();
  }

  public CompletableFuture<Pair<Token, OAuth2Client>> checkUserIsActive(final Token tokenMedia,
      final OAuth2Client oAuth2Client) {
    // Only USER-subtype tokens have their user's status checked; other subtypes pass straight
    // through.
    if (!TokenSubType.USER.equals(tokenMedia.getTokenSubType())) {
      return CompletableFuture.completedFuture(Pair.of(tokenMedia, oAuth2Client));
    }

    return userRolesService.getScimUser(tokenMedia.getTenantId(), tokenMedia.getUserId())
        .thenApply(scimUser -> {
          // A null active flag does not match Boolean.FALSE, so it counts as active; only an
          // explicit false is rejected.
          if (Boolean.FALSE.equals(scimUser.isActive())) {
            log.error("User status is inactive of userId {},  tenantId {}",
                tokenMedia.getUserId(), tokenMedia.getTenantId());
            throw InvalidTokenException.userStatusIsNotActive();
          }
          return Pair.of(tokenMedia, oAuth2Client);
        });
  }

}
