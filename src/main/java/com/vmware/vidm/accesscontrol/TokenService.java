/*
 * Issues the tokens of an OAuth2 grant, creates API tokens and revokes stored tokens. A grant runs
 * as one chain on the executor: buildOAuth2Token makes the unsigned token set and any new refresh
 * token record, signAccessToken applies a signer chosen by the caller, an ID token is added for
 * openid scope, and the publisher stores the set before the future completes. Refresh and API
 * tokens share one encoding of id, random code and issue time. For both, the code is hashed under
 * an identifier made of a type prefix plus the client id, and revocation checks a refresh token
 * code under that same identifier and tenant. Revocation reads the presented value as a refresh or
 * access token, then revokes it only if the stored record's client uuid matches the caller's.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.common.api.token.JWT;
import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.accesscontrol.exceptions.TokenRevocationException;
import com.vmware.vidm.accesscontrol.model.APIToken;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.ClientType;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.TokenContext;
import com.vmware.vidm.accesscontrol.model.TokenHintType;
import com.vmware.vidm.accesscontrol.token.AccessToken;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.tokengranter.TokenFingerprintMetadata;
import com.vmware.vidm.accesscontrol.util.EncodedTokenFormat;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.crypto.utils.SaltedHashUtil;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.token.FingerprintMetadataTO;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenSubTypeTo;
import com.vmware.vidm.token.TokenTypeTO;
import com.vmware.vidm.token.datastore.model.FingerprintMetadata;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.exception.TokenNotFoundException;

import io.vertx.core.json.jackson.DatabindCodec;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Issues, looks up and revokes the OAuth2 tokens of this server.
 * <p>
 * An access token is a JWT built from the user claims of the authentication context, signed with
 * the tenant key and published to the token store. A refresh token, and likewise an API token, is
 * an {@link EncodedTokenFormat} of the token id, a random code and the issue time; only a salted
 * hash of the code is stored, in the token's {@link TokenContext}, next to the authentication
 * context that a later grant continues from. An API token carries {@link #apiTokenPrefix} in front.
 */
@Service
public class TokenService {

    private static final Logger log = LoggerFactory.getLogger(TokenService.class);

    /**
     * Joined with the client id to form the hash identifier of refresh token codes; refreshTokenId
     * verifies under the same prefix, so changing it makes stored refresh token hashes stop
     * verifying.
     */
    static final String REFRESH_TOKEN_HASH_IDENTIFIER_PREFIX = "refreshtoken:";
    /**
     * Counterpart for API token codes, so a code is hashed under an identifier that names its
     * token type as well as its client.
     */
    static final String API_TOKEN_HASH_IDENTIFIER_PREFIX = "apitoken:";
    /**
     * Compared case-insensitively with the principle type in the user claims; only claims of this
     * type can yield a user id on a token.
     */
    static final String PRINCIPLE_TYPE_USER = "USER";
    /**
     * Length of the random code inside refresh and API tokens.
     */
    static final int TOKEN_CODE_LENGTH = 32;
    /**
     * Number of trailing characters of an API token kept to recognise it in listings.
     */
    static final int API_TOKEN_SUFFIX_LENGTH = 4;
    /**
     * Defaults, in minutes, applied when an API token request leaves the TTLs unset (the same
     * values APITokensService applies under a max-TTL policy).
     */
    static final long DEFAULT_API_TOKEN_TTL_MINUTES = 259200;
    /**
     * Stored on the API token record as its access token TTL, in minutes, when the request sets
     * none.
     */
    static final long DEFAULT_API_ACCESS_TOKEN_TTL_MINUTES = 60;

    /**
     * Put in front of every API token issued here; the API token grant rejects tokens without it
     * and strips it before decoding.
     */
    public final String apiTokenPrefix;

    /**
     * Every supplyAsync and thenComposeAsync stage of this class runs on this executor rather than
     * the common pool.
     */
    private final ContextPassingExecutor executor;
    private final TokenSigningService tokenSigningService;
    private final IDTokenService idTokenService;
    private final TokenPublisherService tokenPublisherService;
    private final UrlBuilder urlBuilder;
    private final OAuth2ClientService oAuth2ClientService;
    private final com.vmware.vidm.token.TokenService tokenStore;
    /**
     * One instance shared by all calls; it creates the salted hashes of refresh and API token
     * codes and verifies refresh token codes against them.
     */
    private final SaltedHashUtil saltedHashUtil = new SaltedHashUtil();

    /**
     * The API token prefix comes from the accesscontrol.api.token.prefix property, with a built-in
     * default when that property is unset.
     */
    public TokenService(@Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
                        final TokenSigningService tokenSigningService,
                        final IDTokenService idTokenService,
                        final TokenPublisherService tokenPublisherService,
                        final UrlBuilder urlBuilder,
                        final OAuth2ClientService oAuth2ClientService,
                        final com.vmware.vidm.token.TokenService tokenStore,
                        @Value("${accesscontrol.api.token.prefix:vcf_}") final String apiTokenPrefix) {
        this.executor = executor;
        this.tokenSigningService = tokenSigningService;
        this.idTokenService = idTokenService;
        this.tokenPublisherService = tokenPublisherService;
        this.urlBuilder = urlBuilder;
        this.oAuth2ClientService = oAuth2ClientService;
        this.tokenStore = tokenStore;
        this.apiTokenPrefix = apiTokenPrefix;
    }

    /**
     * Issues the tokens of a grant: the access token, a refresh token when the client may have one
     * (a refresh grant keeps the refresh token it was given), and an ID token for openid requests.
     * The tokens are published to the token store before the result completes.
     */
    public CompletableFuture<OAuth2Token> generateOAuth2Token(final GrantType grantType,
                                                              final String tenantId,
                                                              final OAuth2Client oAuth2Client,
                                                              final OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                                              final TenantUriNormalizer tenantUriNormalizer,
                                                              final TokenFingerprintMetadata tokenFingerprintMetadata) {
        // Stage order matters: the ID token stage reads the scope set made while building, and
        // publishing runs last so the store receives the set with its signed access token and any
        // ID token. The publish result is discarded and the token set is returned, but only after
        // publishing completes. A failure in any stage fails the returned future and skips the
        // later stages.
        return CompletableFuture.supplyAsync(() -> buildOAuth2Token(grantType, tenantId, oAuth2Client,
                                oAuth2AuthenticationContext, tenantUriNormalizer, tokenFingerprintMetadata, true), executor)
                .thenComposeAsync(built -> signAccessToken(built, (tenant, jwt) ->
                        tokenSigningService.signJwtWithKid(tenant, oAuth2Client.getClientId(), jwt), tenantId), executor)
                .thenComposeAsync(oAuth2Token -> addIdTokenIfRequested(tenantId, oAuth2Client, oAuth2AuthenticationContext,
                        oAuth2Token, tenantUriNormalizer), executor)
                .thenComposeAsync(oAuth2Token -> tokenPublisherService.publish(grantType, tenantId, oAuth2Client,
                                oAuth2AuthenticationContext, oAuth2Token, Optional.empty())
                        .thenApply(ignored -> oAuth2Token), executor);
    }

    /**
     * Issues the token this server uses to call itself. It is signed and published with the given
     * one-time-token provider, since no service token exists yet; no refresh or ID token is issued.
     */
    public CompletableFuture<OAuth2Token> generateAcsSelfAuthToken(final String tenantId,
                                                                   final OAuth2Client oAuth2Client,
                                                                   final OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                                                   final TenantUriNormalizer tenantUriNormalizer,
                                                                   final AuthProvider otaAuthProvider) {
        // A null provider becomes an empty Optional, which both the signer and the publisher
        // receive in the same form.
        final Optional<AuthProvider> authProviderOptional = Optional.ofNullable(otaAuthProvider);
        // Passing false means no new refresh token is minted, and null means no fingerprint
        // metadata; a refresh token id already in the user context is still carried over by
        // buildOAuth2Token.
        return CompletableFuture.supplyAsync(() -> buildOAuth2Token(GrantType.CLIENT_CREDENTIALS, tenantId, oAuth2Client,
                                oAuth2AuthenticationContext, tenantUriNormalizer, null, false), executor)
                .thenComposeAsync(built -> signAccessToken(built, (tenant, jwt) ->
                        tokenSigningService.signJwtWithOtaAuth(tenant, oAuth2Client.getClientId(), jwt,
                                authProviderOptional), tenantId), executor)
                .thenComposeAsync(oAuth2Token -> tokenPublisherService.publish(GrantType.CLIENT_CREDENTIALS, tenantId,
                                oAuth2Client, oAuth2AuthenticationContext, oAuth2Token, authProviderOptional)
                        .thenApply(ignored -> oAuth2Token), executor);
    }

    /**
     * Creates an API token for the client and stores it. The result carries the token value, which
     * is returned only here: the store keeps only a salted hash of its code.
     */
    public CompletableFuture<APIToken> generateApiToken(final String tenantId,
                                                        final OAuth2Client oAuth2Client,
                                                        final APIToken apiToken,
                                                        final OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                                        final TokenFingerprintMetadata tokenFingerprintMetadata) {
        // Ids, code, hash and record are all built in one supplier on the executor. The record is
        // then stored, and the caller's APIToken, filled in place, is returned only after the
        // store succeeds.
        return CompletableFuture.supplyAsync(() -> {
            final UUID tokenId = UUID.randomUUID();
            // The random code is the secret part of the token; the record keeps only its salted
            // hash, made under the API token prefix and the client id.
            final String code = SecureRandomUtils.generateSecurityToken(TOKEN_CODE_LENGTH);
            final long issuedAt = nowInSeconds();
            // The prefix sits outside the encoded part, so the part after it has the same layout
            // as a refresh token.
            final String tokenValue = apiTokenPrefix
                    + new EncodedTokenFormat(tokenId, code, issuedAt).generateEncodedToken();
            final String tokenHash = createTokenHash(code, API_TOKEN_HASH_IDENTIFIER_PREFIX, oAuth2Client, tenantId);

            // Both TTLs are in minutes and fall back to the class defaults when the request leaves
            // them null. Example: apiTokenTtl 60 with a created date of 10:00 UTC gives an expiry
            // of 11:00 UTC.
            final long apiTokenTtl = Optional.ofNullable(apiToken.getApiTokenTtl()).orElse(DEFAULT_API_TOKEN_TTL_MINUTES);
            final long accessTokenTtl = Optional.ofNullable(apiToken.getAccessTokenTtl())
                    .orElse(DEFAULT_API_ACCESS_TOKEN_TTL_MINUTES);
            // The same issuedAt seconds feed the encoded token and the created date, so the two
            // agree to the second.
            final LocalDateTime createdDate = toLocalDateTime(issuedAt);
            final LocalDateTime expires = createdDate.plusMinutes(apiTokenTtl);
            // StringUtils.right keeps the last four characters of the full value: a value ending
            // in Ab3x stores Ab3x, and a shorter value is kept whole.
            final String tokenSuffix = StringUtils.right(tokenValue, API_TOKEN_SUFFIX_LENGTH);

            // The client is recorded by its uuid, not its clientId string; revocation later
            // compares this uuid with the caller's.
            final Token token = new Token()
                    .withTokenId(tokenId.toString())
                    .withTenantId(tenantId)
                    .withTokenType(TokenType.API_TOKEN)
                    .withTokenSubType(apiToken.getTokenSubType())
                    .withPrincipal(apiToken.getPrincipal())
                    .withOauthClientId(oAuth2Client.getUuid())
                    .withUserId(userIdOf(oAuth2AuthenticationContext))
                    .withExpires(expires)
                    .withCreatedDate(createdDate)
                    .withContext(asContextMap(oAuth2AuthenticationContext, tokenHash))
                    .withTokenSuffix(tokenSuffix)
                    .withTokenDisplayName(apiToken.getTokenDisplayName())
                    .withAccessTokenTtl(accessTokenTtl)
                    .withFingerprintMetadata(asFingerprintMetadata(tokenFingerprintMetadata));
            // The use limit is written only when the request gives one, so otherwise the record
            // keeps whatever value Token starts with.
            if (apiToken.getMaxCountOfUses() != null) {
                token.withMaxCountOfUses(apiToken.getMaxCountOfUses());
            }
            token.setTokenDescription(apiToken.getTokenDescription());

            // The caller's object is filled in place with the id, the plain value and the computed
            // TTLs and dates; this object is the only way the plain value leaves the method.
            apiToken.setId(tokenId.toString());
            apiToken.setToken(tokenValue);
            apiToken.setTokenSuffix(tokenSuffix);
            apiToken.setApiTokenTtl(apiTokenTtl);
            apiToken.setAccessTokenTtl(accessTokenTtl);
            apiToken.setCreatedDate(createdDate);
            apiToken.setExpirationDate(expires);
            apiToken.setTokenType(TokenType.API_TOKEN);
            // The supplier returns the record for the store; the caller receives apiToken after
            // storage.
            return token;
        }, executor).thenComposeAsync(tokenStore::addToken, executor)
                .thenApply(stored -> {
                    // Only ids are logged, never the token value.
                    log.info("API token {} created for tenant {} and client {}", stored.getTokenId(), tenantId,
                            oAuth2Client.getClientId());
                    return apiToken;
                });
    }

    /**
     * The stored token with the given id, from the token store.
     */
    public CompletableFuture<Token> getTokenById(final String tokenId, final String tenantId) {
        // The store takes the tenant first, the opposite order to this method's parameters.
        return tokenStore.getToken(tenantId, tokenId);
    }

    /**
     * Revokes the stored token and the tokens issued from it.
     */
    public CompletableFuture<Void> revokeTokenById(final String tenantId, final String tokenId) {
        // Any store failure is logged with its cleansed cause and replaced by
        // TokenRevocationException. Throwing inside exceptionally fails the returned future, so
        // callers see that one exception type.
        return tokenStore.revokeToken(tenantId, tokenId, true)
                .exceptionally(e -> {
                    final Throwable throwable = ExceptionUtils.cleanse(e);
                    log.error("Failed to revoke token {} of tenant {}", tokenId, tenantId, throwable);
                    throw new TokenRevocationException();
                });
    }

    /**
     * Token revocation (RFC 7009). The client must authenticate. The token is read as a refresh token
     * or as an access token, in the order the hint suggests; a token that is unknown, malformed or
     * issued to another client is left alone and the request still succeeds. A failure of the token
     * store ends in TokenRevocationException.
     */
    public CompletableFuture<Void> revokeToken(final String tenantId,
                                               final String token,
                                               final String tokenHint,
                                               final ClientAuthorization clientAuthorization) {
        // Client authentication comes first: if it fails, the future fails and the token is never
        // decoded.
        return oAuth2ClientService.getValidatedClient(tenantId, clientAuthorization)
                .thenComposeAsync(oAuth2Client -> {
                    // Only a hint equal to ACCESS_TOKEN's string, ignoring case, tries the access
                    // token reading first; a null or any other hint tries the refresh token
                    // reading first.
                    final boolean accessTokenFirst = TokenHintType.ACCESS_TOKEN.toString().equalsIgnoreCase(tokenHint);
                    // Optional.or runs the second reading only when the first gives nothing, so
                    // the store lookup inside refreshTokenId is skipped once an access token
                    // reading has matched.
                    final Optional<String> tokenId = accessTokenFirst
                            ? accessTokenId(token).or(() -> refreshTokenId(tenantId, token, oAuth2Client))
                            : refreshTokenId(tenantId, token, oAuth2Client).or(() -> accessTokenId(token));
                    // An unrecognised value is not an error: the request completes normally with
                    // nothing revoked.
                    if (tokenId.isEmpty()) {
                        log.info("Revocation request of client {} names no token of this server", oAuth2Client.getClientId());
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    return revokeIfOwnedByClient(tenantId, tokenId.get(), oAuth2Client);
                }, executor);
    }

    /**
     * Looks the record up by id and decides in handle, which sees success and failure alike. A
     * missing record ends quietly, any other lookup failure becomes TokenRevocationException, and
     * a record of another client is left untouched.
     */
    private CompletableFuture<Void> revokeIfOwnedByClient(final String tenantId, final String tokenId,
                                                          final OAuth2Client oAuth2Client) {
        return tokenStore.getToken(tenantId, tokenId)
                .handle((storedToken, throwable) -> {
                    // Only a failure whose cleansed form is TokenNotFoundException counts as not
                    // found; every other failure ends the revocation with an exception.
                    if (throwable != null && !(ExceptionUtils.cleanse(throwable) instanceof TokenNotFoundException)) {
                        log.error("Failed to look up token {} of tenant {}", tokenId, tenantId, ExceptionUtils.cleanse(throwable));
                        throw new TokenRevocationException();
                    }
                    if (throwable != null || storedToken == null) {
                        log.info("Token {} to revoke not found in tenant {}", tokenId, tenantId);
                        return Boolean.FALSE;
                    }
                    // Ownership is tested by client uuid, the value written as the record's OAuth
                    // client id when the token was issued.
                    if (!Objects.equals(storedToken.getOauthClientId(), oAuth2Client.getUuid())) {
                        log.warn("Client {} asked to revoke token {} issued to another client", oAuth2Client.getClientId(), tokenId);
                        return Boolean.FALSE;
                    }
                    return Boolean.TRUE;
                })
                .thenComposeAsync(owned -> Boolean.TRUE.equals(owned)
                        ? revokeTokenById(tenantId, tokenId)
                        : CompletableFutures.COMPLETED_VOID_FUTURE, executor);
    }

    /**
     * The id of a refresh token of this server whose code matches its stored hash, if the value is
     * one.
     */
    private Optional<String> refreshTokenId(final String tenantId, final String token, final OAuth2Client oAuth2Client) {
        // A value that TokenUtil cannot decode yields empty right away. Otherwise the filter needs
        // a stored record whose context hash verifies the decoded code under the refresh prefix,
        // this client's id and the tenant; only then is the decoded uuid returned as the id.
        return TokenUtil.fetchDecodedToken(token)
                .filter(encoded -> {
                    // join blocks the executor thread until the lookup ends, because
                    // Optional.filter needs a plain boolean.
                    final Token stored = tokenStore.getToken(tenantId, encoded.getUuid().toString())
                            .exceptionally(e -> {
                                // Not found becomes null and so false. Any other failure throws
                                // TokenRevocationException, which join rethrows wrapped in a
                                // CompletionException, failing the whole revocation.
                                if (ExceptionUtils.cleanse(e) instanceof TokenNotFoundException) {
                                    return null;
                                }
                                log.error("Failed to look up token {} of tenant {}", encoded.getUuid(), tenantId,
                                        ExceptionUtils.cleanse(e));
                                throw new TokenRevocationException();
                            })
                            .join();
                    if (stored == null || stored.getContext() == null) {
                        return false;
                    }
                    // The map was written by asContextMap from a TokenContext, so converting it
                    // back with the same mapper recovers the stored hash.
                    final TokenContext tokenContext = DatabindCodec.mapper().convertValue(stored.getContext(), TokenContext.class);
                    return tokenContext != null && saltedHashUtil.verifyDataWithHash(encoded.getCode(),
                            tokenContext.getTokenHash(), REFRESH_TOKEN_HASH_IDENTIFIER_PREFIX + oAuth2Client.getClientId(),
                            tenantId);
                })
                .map(encoded -> encoded.getUuid().toString());
    }

    /**
     * The jti of the value read as an access token, if it is one.
     */
    private Optional<String> accessTokenId(final String token) {
        try {
            // The jti is the id buildOAuth2Token gave the access token's record, so it serves as
            // the id to look up in the store.
            return Optional.ofNullable(AccessToken.decodeAccessToken(token).getAccessTokenClaims().getJti());
        } catch (JWTException | RuntimeException e) {
            log.debug("Token to revoke is not an access token", e);
            return Optional.empty();
        }
    }

    /**
     * Builds the unsigned token set of a grant. The access token claims start from a copy of the
     * user claims of the context.
     */
    private BuiltToken buildOAuth2Token(final GrantType grantType,
                                        final String tenantId,
                                        final OAuth2Client oAuth2Client,
                                        final OAuth2AuthenticationContext context,
                                        final TenantUriNormalizer tenantUriNormalizer,
                                        final TokenFingerprintMetadata tokenFingerprintMetadata,
                                        final boolean refreshTokenAllowed) {
        // One timestamp serves the refresh token, the access token and both records, so all of
        // their issue times agree.
        final long issuedAt = nowInSeconds();
        final OAuth2ClientAuthenticationContext clientContext = context.getoAuth2ClientAuthenticationContext();
        final OAuth2UserAuthenticationContext userContext = context.getoAuth2UserAuthenticationContext();
        // Scopes are joined with single spaces for the claim, while the LinkedHashSet keeps their
        // order and drops repeats. Example: [openid, profile, openid] gives the scope "openid
        // profile openid" but the set {openid, profile}.
        final List<String> scopes = effectiveScopes(context, oAuth2Client);
        final String scope = String.join(" ", scopes);

        final OAuth2Token oAuth2Token = new OAuth2Token()
                .withScope(scope)
                .withScopeSet(new LinkedHashSet<>(scopes));

        // Refresh token: a refresh grant keeps the one it was given; otherwise a new one is issued
        // when the client has the refresh grant and a refresh TTL and the flow does not skip it.
        String refreshTokenId = null;
        // A refresh token id in the user context means the grant continues from an existing
        // refresh token. Its value, id and expiry are returned unchanged and no new record is
        // made. The expiry is in epoch seconds, hence the factor of 1000 for the Date.
        if (userContext != null && StringUtils.isNotBlank(userContext.getRefreshTokenId())) {
            refreshTokenId = userContext.getRefreshTokenId();
            oAuth2Token.withRefreshToken(userContext.getRefreshToken())
                    .withRefreshTokenId(refreshTokenId)
                    .withRefreshTokenExpiresIn(userContext.getRefreshTokenExpiry())
                    .withRefreshTokenExpiration(new Date(userContext.getRefreshTokenExpiry() * 1000));
        } else if (refreshTokenAllowed && isRefreshTokenIssued(grantType, oAuth2Client, clientContext)) {
            final UUID newRefreshTokenId = UUID.randomUUID();
            final String code = SecureRandomUtils.generateSecurityToken(TOKEN_CODE_LENGTH);
            // The refresh TTL is added as seconds: issued at 1,000 with a TTL of 3,600, the token
            // expires at 4,600. isRefreshTokenIssued has already required the TTL to be set and
            // positive.
            final long refreshExpiresAt = issuedAt + oAuth2Client.getRefreshTokenTTL();
            refreshTokenId = newRefreshTokenId.toString();
            // This record carries the hashed code and the authentication context; the publisher
            // stores it with the rest of the token set.
            final TokenInfoMedia refreshTokenInfo = new TokenInfoMedia(refreshTokenId, TokenTypeTO.refresh, refreshExpiresAt)
                    .withIssueTime(issuedAt)
                    .withOAuthClientId(oAuth2Client.getUuid())
                    .withUserId(userIdOf(context))
                    .withContext(asContextMap(context,
                            createTokenHash(code, REFRESH_TOKEN_HASH_IDENTIFIER_PREFIX, oAuth2Client, tenantId)))
                    .withFingerprintMetadata(asFingerprintMetadataTO(tokenFingerprintMetadata));
            if (oAuth2Client.getRefreshTokenIdleTTL() != null) {
                // The idle TTL is divided by 60 because the record's field counts minutes.
                refreshTokenInfo.withIdleTtlMinutes(oAuth2Client.getRefreshTokenIdleTTL() / 60);
            }
            // The client receives the encoded id, code and issue time; the record keeps only the
            // hash of the code.
            oAuth2Token.withRefreshToken(new EncodedTokenFormat(newRefreshTokenId, code, issuedAt).generateEncodedToken())
                    .withRefreshTokenId(refreshTokenId)
                    .withRefreshTokenExpiresIn(refreshExpiresAt)
                    .withRefreshTokenExpiration(new Date(refreshExpiresAt * 1000))
                    .withRefreshTokenInfoMedia(refreshTokenInfo);
        }

        // Access token claims.
        final long expiresAt = issuedAt + accessTokenTtlSeconds(oAuth2Client, userContext);
        final String jti = UUID.randomUUID().toString();
        // Without a user context or user claims, the token's subject is the client id.
        final TokenClaims claims = (userContext != null && userContext.getUserTokenClaims() != null)
                ? userContext.getUserTokenClaims().copy()
                : new TokenClaims().withSubject(oAuth2Client.getClientId());
        // These values are set after the claims are taken, so each replaces any value the user
        // claims held under that name.
        claims.withJti(jti)
                .withIssuer(urlBuilder.getTokenIssuer(tenantUriNormalizer))
                .withAudience(urlBuilder.getAudience(tenantUriNormalizer))
                .withClientId(oAuth2Client.getClientId())
                .withAuthorizedParty(oAuth2Client.getClientId())
                .withScope(scope)
                .withIssued(issuedAt)
                .withExpires(expiresAt);
        // A fingerprint from the client context is written into the token claims only when one is
        // present.
        if (clientContext != null) {
            clientContext.fingerprintOptional().ifPresent(claims::withFingerprint);
        }
        // The parent id links the access token to its refresh token in both the JWT and the token
        // set.
        if (refreshTokenId != null) {
            claims.withParentId(refreshTokenId);
            oAuth2Token.withParentTokenId(refreshTokenId);
        }

        // The reference id is the refresh token id when there is one. With no refresh token and no
        // user context it is null; otherwise it is the user context's API token id, which may
        // itself be null.
        final TokenInfoMedia accessTokenInfo = new TokenInfoMedia(jti, TokenTypeTO.access, expiresAt)
                .withIssueTime(issuedAt)
                .withOAuthClientId(oAuth2Client.getUuid())
                .withUserId(userIdOf(context))
                // an API token's access tokens reference it: the API token grant counts them against its uses
                .withReferenceTokenId(refreshTokenId != null || userContext == null ? refreshTokenId : userContext.getApiTokenId())
                .withFingerprintMetadata(asFingerprintMetadataTO(tokenFingerprintMetadata));
        // an emergency client's access token is listed, audited and kept by its sub type; other access tokens have none
        if (ClientType.EMERGENCY.toString().equals(oAuth2Client.getClientType())) {
            accessTokenInfo.setTokenSubType(TokenSubTypeTo.EMERGENCY);
        }

        // expiresIn holds the absolute expiry in epoch seconds rather than a duration, matching
        // refreshTokenExpiresIn above.
        oAuth2Token.withExpiresIn(expiresAt)
                .withExpiration(new Date(expiresAt * 1000))
                .withAccessTokenInfoMedia(accessTokenInfo);
        // The access token goes out unsigned beside the set; signAccessToken puts the signed
        // string into the set afterwards.
        return new BuiltToken(oAuth2Token, new AccessToken(claims));
    }

    private CompletableFuture<OAuth2Token> signAccessToken(final BuiltToken built,
                                                           final BiFunction<String, JWT, CompletableFuture<String>> signer,
                                                           final String tenantId) {
        // The signer decides the key and provider used; this method only stores the signed string
        // it returns on the same OAuth2Token object.
        return signer.apply(tenantId, built.accessToken)
                .thenApply(signed -> built.oAuth2Token.withAccessToken(signed));
    }

    /**
     * An ID token is added for openid requests unless the flow skips it.
     */
    private CompletableFuture<OAuth2Token> addIdTokenIfRequested(final String tenantId,
                                                                 final OAuth2Client oAuth2Client,
                                                                 final OAuth2AuthenticationContext context,
                                                                 final OAuth2Token oAuth2Token,
                                                                 final TenantUriNormalizer tenantUriNormalizer) {
        final OAuth2ClientAuthenticationContext clientContext = context.getoAuth2ClientAuthenticationContext();
        // A null client context never skips the ID token.
        final boolean skip = clientContext != null && clientContext.isSkipIDTokenGeneration();
        // The set's contains is case-sensitive, so only a scope exactly equal to Scope.OPENID's
        // string asks for an ID token.
        if (!skip && oAuth2Token.getScopeSet() != null && oAuth2Token.getScopeSet().contains(Scope.OPENID.toString())) {
            return idTokenService.generateIDToken(tenantId, oAuth2Client, context, oAuth2Token, tenantUriNormalizer);
        }
        return CompletableFuture.completedFuture(oAuth2Token);
    }

    /**
     * No refresh token is minted when the flow asks to skip, for the API token grant, or for a
     * client whose refresh TTL is missing or not positive or whose grant types are blank. In every
     * other case it depends only on whether the client's grant types include REFRESH_TOKEN.
     */
    private boolean isRefreshTokenIssued(final GrantType grantType, final OAuth2Client oAuth2Client,
                                         final OAuth2ClientAuthenticationContext clientContext) {
        if (clientContext != null && clientContext.isSkipRefreshTokenGeneration()) {
            return false;
        }
        if (GrantType.API_TOKEN.equals(grantType) || oAuth2Client.getRefreshTokenTTL() == null
                || oAuth2Client.getRefreshTokenTTL() <= 0 || StringUtils.isBlank(oAuth2Client.getGrantTypes())) {
            return false;
        }
        return oAuth2Client.grantTypes().contains(GrantType.REFRESH_TOKEN);
    }

    /**
     * The evaluated scope of the grant, else the scopes of the client context, else the client's.
     */
    private List<String> effectiveScopes(final OAuth2AuthenticationContext context, final OAuth2Client oAuth2Client) {
        final OAuth2ScopeContext scopeContext = context.getOAuth2ScopeContext();
        if (scopeContext != null && scopeContext.getEvaluatedScope() != null) {
            return scopeContext.getEvaluatedScope();
        }
        final OAuth2ClientAuthenticationContext clientContext = context.getoAuth2ClientAuthenticationContext();
        if (clientContext != null && clientContext.getScopes() != null) {
            return clientContext.getScopes();
        }
        // A blank client scope string gives a new empty list and so an empty scope claim.
        return StringUtils.isBlank(oAuth2Client.getScopes()) ? new ArrayList<>() : oAuth2Client.scopes();
    }

    /**
     * An access token from an API token lives as long as the API token says (minutes); any other
     * as long as the client says (seconds).
     */
    private long accessTokenTtlSeconds(final OAuth2Client oAuth2Client, final OAuth2UserAuthenticationContext userContext) {
        // A positive TTL from the user context is read as minutes: 60 becomes 3,600 seconds, added
        // to issuedAt for the expiry. Zero or below falls back to the client's TTL, which is used
        // as seconds unchanged.
        if (userContext != null && userContext.getAccessTokenTTL() > 0) {
            return userContext.getAccessTokenTTL() * 60;
        }
        return oAuth2Client.getAccessTokenTTL();
    }

    /**
     * The user's id for user tokens, when the subject is a UUID; null for client tokens.
     */
    private UUID userIdOf(final OAuth2AuthenticationContext context) {
        final OAuth2UserAuthenticationContext userContext = context.getoAuth2UserAuthenticationContext();
        if (userContext == null || userContext.getUserTokenClaims() == null) {
            return null;
        }
        final TokenClaims claims = userContext.getUserTokenClaims();
        // Client principals and blank subjects give no user id.
        if (!PRINCIPLE_TYPE_USER.equalsIgnoreCase(claims.getPrincipleType()) || StringUtils.isBlank(claims.getSubject())) {
            return null;
        }
        // A subject that is not a UUID string gives null instead of failing the grant.
        try {
            return UUID.fromString(claims.getSubject());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String createTokenHash(final String code, final String identifierPrefix, final OAuth2Client oAuth2Client,
                                   final String tenantId) {
        // The identifier is the type prefix plus the client id, and the tenant is passed with it;
        // refreshTokenId verifies under the same values, so both must stay in step.
        return saltedHashUtil.createSaltedHash(code, identifierPrefix + oAuth2Client.getClientId(), tenantId,
                saltedHashUtil.getIc(ACSServiceConstants.BASE_ITERATION_COUNT, ACSServiceConstants.RANGED_ITERATION_COUNT));
    }

    /**
     * convertValue into the raw Map type needs this unchecked conversion to Map<String, Object>.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asContextMap(final OAuth2AuthenticationContext context, final String tokenHash) {
        // Jackson turns the TokenContext into a plain map for the store; refreshTokenId reverses
        // this with the same mapper.
        return DatabindCodec.mapper().convertValue(
                new TokenContext().withOAuth2AuthenticationContext(context).withTokenHash(tokenHash), Map.class);
    }

    private static FingerprintMetadataTO asFingerprintMetadataTO(final TokenFingerprintMetadata metadata) {
        // No metadata gives null, so a token is stored without fingerprint details.
        if (metadata == null) {
            return null;
        }
        return new FingerprintMetadataTO().withIpAddress(metadata.getIpAddress())
                .withUserAgent(metadata.getUserAgent())
                .withOrgNetworkId(metadata.getOrgNetworkId());
    }

    /**
     * Same three fields as asFingerprintMetadataTO, but in the model type that the stored API
     * token record takes.
     */
    private static FingerprintMetadata asFingerprintMetadata(final TokenFingerprintMetadata metadata) {
        if (metadata == null) {
            return null;
        }
        final FingerprintMetadata fingerprintMetadata = new FingerprintMetadata();
        fingerprintMetadata.setIpAddress(metadata.getIpAddress());
        fingerprintMetadata.setUserAgent(metadata.getUserAgent());
        fingerprintMetadata.setOrgNetworkId(metadata.getOrgNetworkId());
        return fingerprintMetadata;
    }

    private static long nowInSeconds() {
        // Epoch seconds in UTC; every expiry in this class is in these units, so Date values
        // multiply them by 1000.
        return LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC);
    }

    private static LocalDateTime toLocalDateTime(final long epochSeconds) {
        // Inverse of nowInSeconds, also in UTC, so an API token's created date matches the issue
        // time inside its encoded value.
        return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
    }

    /**
     * A token set before its access token is signed.
     */
    private static final class BuiltToken {
        /**
         * Both fields are final and are read directly by signAccessToken in the enclosing class.
         */
        private final OAuth2Token oAuth2Token;
        private final AccessToken accessToken;

        private BuiltToken(final OAuth2Token oAuth2Token, final AccessToken accessToken) {
            this.oAuth2Token = oAuth2Token;
            this.accessToken = accessToken;
        }
    }
}
