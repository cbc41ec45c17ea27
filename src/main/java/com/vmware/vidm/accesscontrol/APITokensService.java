/*
 * Manages API tokens for a tenant: it issues them for an OAuth2 client, regenerates, patches,
 * searches and deletes stored tokens, and checks whether the caller may do so. Issuing runs
 * through validateAndResetTTLs, which checks requested lifetimes against the tenant's max-TTL
 * configuration and fills missing ones, then a client lookup, then the private generateAPIToken,
 * which builds the token model and authentication context and passes them to the access-control
 * token service. validateAPITokenAuthorizeRequest depends on the grant type that
 * buildAPITokenAuthorizeRequest reads from the caller's stored access token. Search rewrites the
 * request's filter lists in place (tenant, state, expiry, type, user, client) before querying,
 * then adds each user-owned token's user status. Request media objects are mutated in place, so
 * callers see the defaults applied.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensConstants;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.Filter;
import com.vmware.vidm.accesscontrol.auth.apitokens.PatchAPITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.PatchAPITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokenSummaryMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokensSummaryListMedia;
import com.vmware.vidm.accesscontrol.exceptions.APITokenAuthorizationException;
import com.vmware.vidm.accesscontrol.exceptions.APITokenBadRequestException;
import com.vmware.vidm.accesscontrol.exceptions.TokenRevocationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.accesscontrol.mapper.APITokenFilterMapper;
import com.vmware.vidm.accesscontrol.mapper.APITokensMapper;
import com.vmware.vidm.accesscontrol.model.APIToken;
import com.vmware.vidm.accesscontrol.model.APITokenAuthorizeRequestContext;
import com.vmware.vidm.accesscontrol.model.APITokenPrincipalType;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TokenContext;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.tokengranter.APITokenGranter;
import com.vmware.vidm.accesscontrol.tokengranter.TokenFingerprintMetadata;
import com.vmware.vidm.accesscontrol.util.DateTimeUtil;
import com.vmware.vidm.accesscontrol.util.TokenRequestBuilder;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.token.datastore.APITokensDataService;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.operations.TokenOperations;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.Nonnull;
import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; every collaborator comes in through the constructor and is kept for the
 * bean's lifetime.
 */
@Service
@Nonnull
public class APITokensService {

    private static final Logger log = LoggerFactory.getLogger(APITokensService.class);

    /**
     * Deserialization through this mapper ignores JSON fields that have no matching property
     * instead of failing.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * This package's token service issues tokens, fetches them by id and revokes them; the
     * token-module service below handles updates, lookups for delete, and is a different type with
     * the same simple name.
     */
    private final TokenService acsTokenService;
    private final OAuth2ClientService oAuth2ClientService;
    private final APITokensMapper apiTokensMapper;
    private final APITokensDataService apiTokensDataService;
    private final APITokenFilterMapper apiTokenFilterMapper;
    /**
     * Fully qualified because it shares its simple name with the access-control TokenService
     * above.
     */
    private final com.vmware.vidm.token.TokenService tokenService;
    private final UserRolesService userRolesService;
    private final TokenOperations tokenOperations;
    private TenantConfigurationService tenantConfigurationService;

    private APITokenGranter apiTokenGranter;

    /**
     * Used both as the token_status filter value and as the principal status label for active
     * users.
     */
    public static final String STATUS_ACTIVE = "ACTIVE";
    /**
     * Principal status label for users whose active flag is false or null.
     */
    public static final String STATUS_INACTIVE = "INACTIVE";

    /**
     * Constructor injection; fields are only assigned here.
     */
    @Autowired
    public APITokensService(TokenService acsTokenService,
            OAuth2ClientService oAuth2ClientService,
            APITokensMapper apiTokensMapper,
            APITokensDataService apiTokensDataService,
            APITokenFilterMapper apiTokenFilterMapper,
            com.vmware.vidm.token.TokenService tokenService,
            final UserRolesService userRolesService,
            final TokenOperations tokenOperations,
            final TenantConfigurationService tenantConfigurationService,
            final APITokenGranter apiTokenGranter) {
        this.acsTokenService = acsTokenService;
        this.oAuth2ClientService = oAuth2ClientService;
        this.apiTokensMapper = apiTokensMapper;
        this.apiTokensDataService = apiTokensDataService;
        this.apiTokenFilterMapper = apiTokenFilterMapper;
        this.tokenService = tokenService;
        this.userRolesService = userRolesService;
        this.tokenOperations = tokenOperations;
        this.tenantConfigurationService = tenantConfigurationService;
        this.apiTokenGranter = apiTokenGranter;
    }

    /**
     * Issues a token for the client named in the authorize context. TTLs are checked first, so a
     * limit violation fails before any client lookup. A null TokenContext means the authentication
     * context is built from the request. Exceptions thrown inside the stages complete the returned
     * future exceptionally instead of throwing to the caller.
     */
    public CompletableFuture<APITokensResponseMedia> generateAPIToken(final String tenantId,
            final APITokensRequestMedia apiTokensRequestMedia,
            final APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext) {
        return validateAndResetTTLs(tenantId, apiTokensRequestMedia)
                .thenComposeAsync(none -> getOAuth2ClientByClientId(tenantId, apiTokenAuthorizeRequestContext.getClientId()))
                .thenComposeAsync(oAuth2Client -> generateAPIToken(tenantId,
                        apiTokensRequestMedia,
                        apiTokenAuthorizeRequestContext,
                        oAuth2Client, null));
    }

    /**
     * Same flow, but the client is found by UUID and an optional stored TokenContext can supply
     * the authentication context; regenerateAPIToken uses this to carry the original context over
     * to the new token.
     */
    public CompletableFuture<APITokensResponseMedia> generateAPIToken(final String tenantId,
            final APITokensRequestMedia apiTokensRequestMedia,
            final APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext,
            final UUID uuid,
            final TokenContext context) {
        return validateAndResetTTLs(tenantId, apiTokensRequestMedia)
                .thenComposeAsync(none -> getOAuth2ClientByUUID(tenantId, uuid))
                .thenComposeAsync(oAuth2Client -> generateAPIToken(tenantId,
                        apiTokensRequestMedia,
                        apiTokenAuthorizeRequestContext,
                        oAuth2Client, context));
    }

    /**
     * Accepts either request type; any other object passes through unchanged. A limit violation
     * thrown by validateTTLs inside thenApply completes the returned future exceptionally, wrapped
     * in a CompletionException.
     */
    public CompletableFuture<Object> validateAndResetTTLs(final String tenantId, final Object object) {
        return tenantConfigurationService.get(tenantId).thenApply(configurationOption -> {
            // convert to PatchAPITokensRequestMedia or APITokensRequestMedia
            if (object instanceof PatchAPITokensRequestMedia) {
                PatchAPITokensRequestMedia media = (PatchAPITokensRequestMedia) object;
                Long accessTokenTTL = media.getAccessTokenTtl();
                // Patch requests only carry an access-token TTL, so the API-token check is skipped
                // by passing null.
                final Pair<Integer, Integer> ttlPair = validateTTLs(configurationOption, accessTokenTTL, null);
                // if max Token TTL setting is present and is enabled, reset ttl based on setting
                if (ttlPair != null) {
                    // if  accessTokenTTL is not set from request payload, reset it according to the setting
                    if (accessTokenTTL == null) {
                        // limit accessTokenTTL to be less than the 60 minutes, which is the default value
                        media.setAccessTokenTtl((long) Math.min(ttlPair.getLeft(), 60));
                    }
                }
            } else if (object instanceof APITokensRequestMedia) {
                APITokensRequestMedia requestMedia = (APITokensRequestMedia) object;
                Long accessTokenTTL = requestMedia.getAccessTokenTtl();
                Long apiTokenTTL = requestMedia.getApiTokenTtl();
                // Worked example: policy enabled with max access 30 and max API 100000, request
                // with both TTLs null, gives API TTL min(100000, 259200) = 100000 and access TTL
                // min(30, 60) = 30. With a policy access max of 120 the access TTL becomes 60.
                // When the policy is absent or disabled, ttlPair is null and null TTLs stay null.
                final Pair<Integer, Integer> ttlPair = validateTTLs(configurationOption, accessTokenTTL,
                        apiTokenTTL);
                // if max Token TTL setting is present and is enabled, reset ttl based on setting
                if (ttlPair != null) {
                    // if apiTokenTTL is not set from request payload, reset it according to the setting
                    if (apiTokenTTL == null) {
                        // limit apiTokenTTL to the default value
                        requestMedia.setApiTokenTtl((long) Math.min(ttlPair.getRight(), 259200));
                    }
                    // if  accessTokenTTL is not set from request payload, reset it according to the setting
                    if (accessTokenTTL == null) {
                        // limit accessTokenTTL to be less than the 60 minutes, which is the default value
                        requestMedia.setAccessTokenTtl((long) Math.min(ttlPair.getLeft(), 60));
                    }
                }
            }

            // Returns the same mutated instance typed as Object; callers keep using their own
            // reference.
            return object;
        });
    }

    /**
     * validate Tokens TTL from request against the settings
     */
    private Pair<Integer, Integer> validateTTLs(final Optional<TenantConfiguration> configurationOption,
            final Long accessTokenTTL, final Long apiTokenTTL) {
        // if max TTL settings enabled, if settings is less than accessTokenTTL, return exception
        if (!configurationOption.isEmpty() && configurationOption.get().getMaxTokenTtl() != null
                && Boolean.TRUE.equals(configurationOption.get().getMaxTokenTtl().isEnabled())) {
            // Reached only when the configuration exists, its max-TTL block is non-null and
            // enabled; Boolean.TRUE.equals treats a null enabled flag as disabled.
            TenantConfiguration tenantConfiguration = configurationOption.get();
            // accessTokenTTL validation
            int accessTokenTTLInPolicyInMinute = tenantConfiguration.getMaxTokenTtl().getMaxAccessTokenTtl();
            // A request equal to the limit passes; for example 60 against a limit of 60 is
            // accepted, 61 is rejected. A null request TTL is never rejected here.
            if (accessTokenTTL != null && accessTokenTTL > accessTokenTTLInPolicyInMinute) {
                throw APITokenBadRequestException.accessTokenTtlExceedGlobalPolicyLimit(String.valueOf(accessTokenTTL),
                        String.valueOf(accessTokenTTLInPolicyInMinute));
            }
            // apiTokenTTL validation
            int apiTokenTTLInPolicyInMinute = tenantConfiguration.getMaxTokenTtl().getMaxApiTokenTtl();
            // Same rule for the API-token TTL, checked only after the access TTL passed, so a
            // request over both limits reports only the access-token error.
            if (apiTokenTTL != null && apiTokenTTL > apiTokenTTLInPolicyInMinute) {
                throw APITokenBadRequestException.apiTokenTtlExceedGlobalPolicyLimit(String.valueOf(apiTokenTTL),
                        String.valueOf(apiTokenTTLInPolicyInMinute));
            }
            // return the valid accessTokenTTLInPolicyInMinute, apiTokenTTLInPolicyInMinute
            return Pair.of(accessTokenTTLInPolicyInMinute, apiTokenTTLInPolicyInMinute);
        }
        // Null signals that no limit is enforced, so callers leave the request TTLs unchanged.
        return null;
    }

    /**
     * Shared issuing step for both public variants; it throws synchronously, but it always runs
     * inside thenComposeAsync, so callers see a failed future.
     */
    private CompletableFuture<APITokensResponseMedia> generateAPIToken(final String tenantId,
            final APITokensRequestMedia apiTokensRequestMedia,
            final APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext, OAuth2Client oAuth2Client,
            final TokenContext context) {
        // The client must list the API_TOKEN grant type; a client with no grant types at all is
        // rejected too.
        if (oAuth2Client.getGrantTypes() == null || oAuth2Client.getGrantTypes() != null
                && !oAuth2Client.getGrantTypes().contains(GrantType.API_TOKEN.toString())) {
            throw APITokenAuthorizationException.clientIdUnauthorizedToCreateApiToken(oAuth2Client.getClientId());
        }
        // The mapper copies the request fields; subtype and principal are set next based on who is
        // asking.
        APIToken apiToken = apiTokensMapper.toAPIToken(apiTokensRequestMedia);
        // For user callers the token belongs to the user: the principal is the access token's acct
        // claim when a token is present, otherwise the context's own principal. Every other caller
        // gets a token owned by the client, with the client id as principal.
        if (apiTokenAuthorizeRequestContext.getTokenPrincipalType() == APITokenPrincipalType.USER) {
            apiToken.setTokenSubType(TokenSubType.USER);
            apiToken.setPrincipal(apiTokenAuthorizeRequestContext.getToken() != null ? (String) apiTokenAuthorizeRequestContext.getToken().getClaim("acct") : apiTokenAuthorizeRequestContext.getPrincipal());
        } else {
            apiToken.setTokenSubType(TokenSubType.API_CLIENT);
            apiToken.setPrincipal(oAuth2Client.getClientId());
        }
        // Fingerprint data ties the token to the caller's IP address, user agent and the client's
        // configured network range.
        TokenFingerprintMetadata tokenFingerprintMetadata = getTokenFingerprintMetadata(oAuth2Client,
                apiTokenAuthorizeRequestContext.getUserAgent(), apiTokenAuthorizeRequestContext.getRequestIp());
        OAuth2AuthenticationContext oAuth2AuthenticationContext;
        // A stored context from regeneration is reused when it holds an authentication context;
        // otherwise a fresh one is built from the request and client.
        if (context != null && context.getoAuth2AuthenticationContext() != null)
            oAuth2AuthenticationContext = context.getoAuth2AuthenticationContext();
        else
            oAuth2AuthenticationContext = getOAuth2AuthenticationContext(apiTokenAuthorizeRequestContext, oAuth2Client, tenantId);

        log.info("Submitting api-token creation request for tenantId {} with apiToken name {} and subType {}",
                tenantId, apiToken.getTokenDisplayName(), apiToken.getTokenSubType());
        // Issuing is delegated to the access-control token service; its result is mapped to the
        // response media.
        return acsTokenService.generateApiToken(tenantId, oAuth2Client, apiToken, oAuth2AuthenticationContext,
                        tokenFingerprintMetadata)
                .thenApply(apiTokensMapper::toAPITokensResponseMedia);
    }

    /**
     * Builds the context the other checks work on. Tokens of the tenant admin client skip any
     * lookup and get an empty access-token slot. Other tokens must carry a token id, and the
     * stored access token is fetched synchronously so the grant type it was issued under can be
     * recorded.
     */
    public APITokenAuthorizeRequestContext buildAPITokenAuthorizeRequest(final String userAgent,
            final String requestIp,
            final AuthToken token,
            final String tenantId,
            final String clientIdInRequest) {
        if (token == null) {
            throw APITokenAuthorizationException.missingToken();
        } else if (!"tenant_admin_client".equals(token.getClaim("azp")) && !"tenant_admin_client".equals(TokenClaims.getTokenClaims(token).getAuthorizedParty())) {
            if (token.getTokenId() == null) {
                throw APITokenAuthorizationException.missingToken();
            } else {
                // Blocks on the lookup; any failure is logged and replaced with tokenNotFound,
                // which join rethrows wrapped in a CompletionException. A null result yields an
                // empty Optional and a null grant type.
                return acsTokenService.getTokenById(token.getTokenId().toString(), tenantId)
                        .thenApply(accessToken -> new APITokenAuthorizeRequestContext(
                                userAgent, requestIp, token, clientIdInRequest, Optional.ofNullable(accessToken)
                        ).withAccessTokenExchangeGrantType(getGrantTypeFromAccessTokenContext(accessToken)))
                        .exceptionally(e -> {
                            log.error("Failed to fetch access token for tenant {}, tokenId {}", tenantId, token.getTokenId(), e);
                            throw APITokenAuthorizationException.tokenNotFound();
                        })
                        .join();
            }
        } else {
            return new APITokenAuthorizeRequestContext(userAgent, requestIp, token, clientIdInRequest, Optional.empty());
        }
    }

    /**
     * Admin-client callers are always allowed; user callers only when their access token was
     * issued through the authorization-code grant. A user token whose stored grant type is
     * anything else, or could not be read (null), is rejected. Only the azp claim is consulted
     * here.
     */
    public APITokenAuthorizeRequestContext validateAPITokenAuthorizeRequest(
            final APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext) {
        boolean isAuthorized = false;
        if ("tenant_admin_client".equals(apiTokenAuthorizeRequestContext.getToken().getClaim("azp"))) {
            isAuthorized = true;
        } else {
            if (apiTokenAuthorizeRequestContext.getToken().getPrincipalType().equals("USER")) {
                if (apiTokenAuthorizeRequestContext.getAccessTokenExchangeGrantType() == GrantType.AUTHORIZATION_CODE) {
                    isAuthorized = true;
                }
            }
        }
        if (!isAuthorized) {
            throw APITokenAuthorizationException.unAuthorizedAccess();
        }

        return apiTokenAuthorizeRequestContext;
    }

    /**
     * Returns null when there is no stored access token.
     */
    private GrantType getGrantTypeFromAccessTokenContext(Token token) {
        if (token == null) {
            return null;
        }
        // the stored context is read as nested maps down to the grant type
        Object tokenContextResolver = token.getContext();
        Optional<Object> tokenContext = castAsMapAndGetData(tokenContextResolver, "oAuth2AuthenticationContext");
        Optional<Object> oAuth2ScopeContext = tokenContext.isPresent() ? castAsMapAndGetData(tokenContext.get(), "oauth2ScopeContext") : Optional.empty();
        Optional<Object> grantTypeInContext = oAuth2ScopeContext.isPresent() ? castAsMapAndGetData(
                oAuth2ScopeContext.get(), "grantType") : Optional.empty();
        // For a context like {oAuth2AuthenticationContext: {oauth2ScopeContext: {grantType:
        // AUTHORIZATION_CODE}}} this yields AUTHORIZATION_CODE; a missing level gives null, while
        // a value that is not a GrantType name makes valueOf throw IllegalArgumentException.
        return grantTypeInContext.map(o -> GrantType.valueOf(o.toString())).orElse(null);
    }

    /**
     * Returns empty for null or non-map input and for a key whose value is null, which lets the
     * caller chain lookups without null checks.
     */
    private Optional<Object> castAsMapAndGetData(Object object, String key) {
        Optional<Object> data = Optional.empty();

        //object and map cast failures are handled
        if (object instanceof Map) {
            data = Optional.ofNullable(((Map<?, ?>) object).get(key));
        }

        return data;
    }

    /**
     * Any lookup failure, whatever its cause, is logged and reported as clientIdDoesNotExist; the
     * thrown exception completes the returned future exceptionally.
     */
    private CompletableFuture<OAuth2Client> getOAuth2ClientByClientId(String tenantId, String clientId) {
        return oAuth2ClientService.getOAuth2ClientInTenantHierarchy(tenantId, clientId).exceptionally(e -> {
            log.error("OAuthClient specified does not exist for tenant {}, oAuthClientId {}", tenantId, clientId, e);
            throw APITokenBadRequestException.clientIdDoesNotExist(clientId);
        });
    }

    /**
     * UUID variant of the lookup; the error names the UUID as text.
     */
    private CompletableFuture<OAuth2Client> getOAuth2ClientByUUID(final String tenantId, final UUID uuid) {
        return oAuth2ClientService.getOAuth2ClientInTenantHierarchy(tenantId, uuid)
                .exceptionally(e -> {
                    log.error("OAuthClient specified does not exist for tenant {}, oAuthClientId {}", tenantId, uuid,
                            e);
                    throw APITokenBadRequestException.clientIdDoesNotExist(uuid.toString());
                });
    }

    /**
     * Fresh authentication context for a new token: client context, user or service claims, an
     * empty request context and a scope context holding the caller's access-token grant type,
     * which is null for admin-client callers because no stored token was read.
     */
    private OAuth2AuthenticationContext getOAuth2AuthenticationContext(
            APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext,
            OAuth2Client oAuth2Client, String tenantId) {
        return new OAuth2AuthenticationContext()
                .withOAuth2ClientAuthenticationContext(getOAuth2ClientAuthenticationContext(oAuth2Client))
                .withOAuth2UserAuthenticationContext(
                        getOAuth2UserAuthenticationContext(apiTokenAuthorizeRequestContext, oAuth2Client, tenantId))
                .withOAuth2RequestContext(new OAuth2RequestContext()).withOAuth2ScopeContext(new OAuth2ScopeContext()
                        .withGrantType(apiTokenAuthorizeRequestContext.getAccessTokenExchangeGrantType()));
    }

    /**
     * Carries the client's scopes and marks that no ID token and no refresh token should be
     * produced alongside the access token.
     */
    private OAuth2ClientAuthenticationContext getOAuth2ClientAuthenticationContext(OAuth2Client oAuth2Client) {
        return new OAuth2ClientAuthenticationContext().withClientId(oAuth2Client.getClientId())
                .withScopes(oAuth2Client.scopes()).withSkipIDTokenGeneration().withSkipRefreshTokenGeneration();
    }

    /**
     * For user callers the caller's own claims are reused; otherwise service claims are made up
     * for the client itself.
     */
    private OAuth2UserAuthenticationContext getOAuth2UserAuthenticationContext(
            APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext, OAuth2Client oAuth2Client, String tenantId) {
        TokenClaims tokenClaims;
        if (APITokenPrincipalType.USER.equals(apiTokenAuthorizeRequestContext.getTokenPrincipalType())) {
            tokenClaims = TokenClaims.getTokenClaims(apiTokenAuthorizeRequestContext.getToken());
            Object ovlClaim = tokenClaims.getClaims().get("ovl");
            Object ovcClaim = tokenClaims.getClaims().get("ovc");
            // Overflow claims are stripped only when ovl and ovc are both present in the map, or
            // both set directly. Example: ovl in the map without ovc, and empty direct fields,
            // leaves everything untouched.
            boolean hasOverflowClaimsInMap = ovlClaim != null && ovcClaim != null;
            boolean hasDirectOverflowClaims = StringUtils.isNotEmpty(tokenClaims.getOvl()) && CollectionUtils.isNotEmpty(tokenClaims.getOvc());
            if (hasOverflowClaimsInMap || hasDirectOverflowClaims) {
                tokenClaims.setOvl(null);
                tokenClaims.setOvc(null);
                tokenClaims.getClaims().remove("ovl");
                tokenClaims.getClaims().remove("ovc");
            }
        } else {
            // Service claims: subject is the client UUID, auth time is now in epoch seconds, and
            // the principal joins the parts with no separator, e.g. client "rep" in tenant "t1"
            // gives "rep@t1".
            tokenClaims = (new TokenClaims()).withPrincipleType("SERVICE")
                    .withClientId(oAuth2Client.getClientId())
                    .withAuthTime(System.currentTimeMillis()/1000)
                    .withSubject(oAuth2Client.getUuid().toString())
                    .withPrinciple(StringUtils.join(new String[]{oAuth2Client.getClientId(), "@", tenantId}));
        }

        return new OAuth2UserAuthenticationContext().withTokenClaims(tokenClaims);
    }

    /**
     * Each value is passed as given; nulls are not replaced here.
     */
    private TokenFingerprintMetadata getTokenFingerprintMetadata(OAuth2Client oAuth2Client, String userAgent,
            String remoteAddress) {
        return (new TokenFingerprintMetadata()).withIpAddress(remoteAddress).withUserAgent(userAgent)
                .withOrgNetworkId(oAuth2Client.getFingerprintNetworkRange());
    }

    /**
     * A caller using the tenant admin client must name the target client; a null or empty client
     * id is rejected. Other callers are not checked here.
     */
    public void validateCreateRequest(final APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext) {
        if ("tenant_admin_client".equals(apiTokenAuthorizeRequestContext.getToken().getClaim("azp")) && StringUtils
                .isEmpty(apiTokenAuthorizeRequestContext.getClientId())) {
            throw APITokenBadRequestException.clientIdNotSpecified();
        }
    }

    /**
     * The request's and-filter list must be non-null and mutable, since it is edited in place
     * before the query. The page size in the response comes from pageInfo, and the user status is
     * added after the page is mapped.
     */
    public CompletableFuture<SearchAPITokensSummaryListMedia> searchAPITokens(final String tenantId,
            final SearchAPITokensRequestMedia searchAPITokensRequestMedia,
            Optional<String> userId, PageInfo pageInfo) {
        updateFilters(tenantId, searchAPITokensRequestMedia, userId);
        setDefaultSortKeyAndOrderIfNeeded(searchAPITokensRequestMedia);

        return apiTokensDataService
                .search(apiTokenFilterMapper.toAPITokenFilter(searchAPITokensRequestMedia.getAndFilters()),
                        apiTokenFilterMapper.toAPITokenFilter(searchAPITokensRequestMedia.getOrFilters()),
                        apiTokenFilterMapper.toDataModelSortBy(searchAPITokensRequestMedia.getSortBy()),
                        searchAPITokensRequestMedia.getSortOrder(), pageInfo)
                .thenApply(tokenPage -> asSearchAPITokensSummaryList(tokenPage, pageInfo.getPageSize()))
                .thenCompose(summaryListMedia -> setUserStatus(tenantId, summaryListMedia));
    }

    /**
     * Only fills what is missing: sort by token_display_name, ascending.
     */
    public void setDefaultSortKeyAndOrderIfNeeded(SearchAPITokensRequestMedia searchAPITokensRequestMedia) {
        if (searchAPITokensRequestMedia.getSortBy() == null) {
            searchAPITokensRequestMedia.setSortBy("token_display_name");
        }
        if (searchAPITokensRequestMedia.getSortOrder() == null) {
            searchAPITokensRequestMedia.setSortOrder("asc");
        }
    }

    /**
     * Tenant and ACTIVE-state filters are always added and ANDed with the caller's, so results
     * never leave the tenant or include non-active state rows.
     */
    private void updateFilters(String tenantId, SearchAPITokensRequestMedia searchAPITokensRequestMedia,
            Optional<String> userId) {
        addFilter("tenantId", "equals", Collections.singletonList(tenantId),
                searchAPITokensRequestMedia.getAndFilters());
        addFilter("state", "equals", Collections.singletonList(TokenState.ACTIVE.name()),
                searchAPITokensRequestMedia.getAndFilters());

        // token_status is a pseudo-filter turned into an expiry comparison against the current UTC
        // time in seconds. Example: at time 1000, EXPIRED becomes expires lessThan "1000", ACTIVE
        // becomes expires greaterThan "1000". Several values, or any other single value, add no
        // expiry filter.
        Filter tokenStatusFilter = filterWithKey("token_status", searchAPITokensRequestMedia.getAndFilters());
        if (tokenStatusFilter != null && tokenStatusFilter.getValues() != null && tokenStatusFilter.getValues().size() == 1) {
            if ("EXPIRED".equals(tokenStatusFilter.getValues().get(0))) {
                addFilter("expires", "lessThan",
                        Collections.singletonList(String.valueOf(DateTimeUtil.getCurrentUTCTimeInSeconds())),
                        searchAPITokensRequestMedia.getAndFilters());
            } else if (STATUS_ACTIVE.equals(tokenStatusFilter.getValues().get(0))) {
                addFilter("expires", "greaterThan",
                        Collections.singletonList(String.valueOf(DateTimeUtil.getCurrentUTCTimeInSeconds())),
                        searchAPITokensRequestMedia.getAndFilters());
            }
        }
        // The pseudo-filter is removed in every case because the data layer only understands the
        // expires filter derived from it.
        searchAPITokensRequestMedia.getAndFilters().remove(tokenStatusFilter);

        // Token type defaults to API_TOKEN only when the caller gave none.
        if (filterWithKeyNotPresent("tokenType", searchAPITokensRequestMedia.getAndFilters())) {
            addFilter("tokenType", "equals",
                    Collections.singletonList(TokenType.API_TOKEN.toString()), searchAPITokensRequestMedia.getAndFilters());
        }
        // For user-scoped searches any caller-supplied userId filter is replaced by the caller's
        // own id, so only their tokens can match.
        if (userId.isPresent()) {
            searchAPITokensRequestMedia.getAndFilters().removeIf(f -> "userId".equals(f.getKey()));
            addFilter("userId", "equals", Collections.singletonList(userId.get()),
                    searchAPITokensRequestMedia.getAndFilters());
        }
        // Client ids are translated in both lists; the or-list is optional.
        translateClientIdFilterToClientUuid(tenantId, searchAPITokensRequestMedia.getAndFilters());
        if (searchAPITokensRequestMedia.getOrFilters() != null) {
            translateClientIdFilterToClientUuid(tenantId, searchAPITokensRequestMedia.getOrFilters());
        }
    }

    /**
     * Replaces a client_id filter with a client_uuid filter, since stored tokens are matched on
     * the client UUID. Example: client_id like ["rep%"] becomes client_uuid in [uuids of matching
     * clients]; with no match, NIL_UUID_STRING stands in so the search still runs.
     */
    private void translateClientIdFilterToClientUuid(String tenantId, List<Filter> filters) {
        validateSingleClientIdFilterInFilters(filters);
        Filter clientIdFilter = filterWithKey("client_id", filters);
        // A missing filter or one with no values is left as it is.
        if (clientIdFilter == null || !CollectionUtils.isNotEmpty(clientIdFilter.getValues())) {
            return;
        }
        List<String> clientUUIDs;
        String finalOperator;
        if ("like".equalsIgnoreCase(clientIdFilter.getOperator())) {
            // Blocks on the pattern lookup; the like operator becomes in because the result is a
            // list of exact UUIDs.
            clientUUIDs = oAuth2ClientService.findUuidsByTenantIdAndClientIdPatterns(tenantId, clientIdFilter.getValues())
                    .thenApply(uuids -> uuids.stream().map(UUID::toString).collect(Collectors.toList()))
                    .join();
            finalOperator = "in";
            if (CollectionUtils.isEmpty(clientUUIDs)) {
                clientUUIDs = Collections.singletonList(APITokensConstants.NIL_UUID_STRING);
            }
        } else {
            clientUUIDs = oAuth2ClientService.findUuidsByTenantIdAndClientIds(tenantId, clientIdFilter.getValues())
                    .thenApply(uuids -> uuids.stream().map(UUID::toString).collect(Collectors.toList()))
                    .join();
            // Exact ids keep the caller's operator, e.g. equals with one id becomes client_uuid
            // equals that client's UUID.
            finalOperator = clientIdFilter.getOperator();
        }
        // Only the exact-id path can reach this; ids matching no client are reported as an invalid
        // value with the key and values listed.
        if (CollectionUtils.isEmpty(clientUUIDs)) {
            throw APITokenBadRequestException
                    .searchWithInvalidAttributeValue(clientIdFilter.getKey(), clientIdFilter.getValues().toString());
        }
        // The UUID filter is added before the client_id filter is removed, and both changes land
        // in the caller's list.
        addFilter("client_uuid", finalOperator, clientUUIDs, filters);
        filters.remove(clientIdFilter);
    }

    /**
     * Only the first client_id filter would be translated, so more than one is rejected up front.
     */
    private void validateSingleClientIdFilterInFilters(List<Filter> filters) {
        long clientIdFilterCount = filters.stream()
                .filter(f -> "client_id".equals(f.getKey()))
                .count();
        if (clientIdFilterCount > 1) {
            throw APITokenBadRequestException.multipleClientIdFiltersNotAllowed();
        }
    }

    /**
     * Every filter must have a non-null key, since the key's equals is called.
     */
    private boolean filterWithKeyNotPresent(String key, List<Filter> filters) {
        return filters.stream().noneMatch(f -> f.getKey().equals(key));
    }

    /**
     * Returns the first filter with the key, or null when none has it.
     */
    private Filter filterWithKey(String key, List<Filter> filters) {
        return filters.stream().filter(f -> f.getKey().equals(key)).findFirst().orElse(null);

    }

    private void addFilter(String key, String operator, List<String> values, List<Filter> filters) {
        filters.add(new Filter(key, operator, values));
    }

    /**
     * Total elements are narrowed to int for the response, and paging links are built for the
     * search path.
     */
    private SearchAPITokensSummaryListMedia asSearchAPITokensSummaryList(Page<Token> tokenPage, int pageSize) {
        List<SearchAPITokenSummaryMedia> apiTokenSummaryList = tokenPage.getElements().stream()
                .map(apiTokensMapper::toSearchAPITokenSummaryMedia).collect(Collectors.toList());
        return (SearchAPITokensSummaryListMedia) new SearchAPITokensSummaryListMedia()
                .withTotalCount((int) tokenPage.getTotalElements())
                .withTotalPages(tokenPage.getTotalPages())
                .withPageNumber(tokenPage.getPageNumber())
                .withPageSize(pageSize)
                .buildUris("/acs/api-tokens/search")
                .withItems(apiTokenSummaryList);
    }

    /**
     * Any lookup failure is logged and reported as apiTokenNotFound naming the requested id.
     */
    public CompletableFuture<Token> getToken(String apiTokenId, String tenantId) {
        return acsTokenService.getTokenById(apiTokenId, tenantId)
                .exceptionally(e -> {
                    log.error("Failed to fetch token for tenant {}, tokenId {}", tenantId, apiTokenId, e);
                    throw APITokenBadRequestException.apiTokenNotFound(apiTokenId);
                });
    }

    /**
     * Resolves a raw token string through the API-token granter, then checks it is unexpired and
     * of API-token type. The call blocks, and every failure, whether from the granter or the
     * check, becomes apiTokenIsInvalid; only the tenant is logged.
     */
    public Pair<String, Token> validateRegenerateRequestFromSDK(final String apiToken, final String tenantId) {
        TokenRequest tokenRequest = new TokenRequestBuilder(null)
                .withTenantId(tenantId)
                .withAPIToken(apiToken)
                .withGrantType(GrantType.API_TOKEN)
                .build();
        CompletableFuture<Pair<String, Token>> future = apiTokenGranter.fetchToken(tokenRequest)
                .thenCompose(fetchedTokenPair -> validateAPITokenStateForRegeneration(fetchedTokenPair, tenantId));
        try {
            return future.join();
        } catch (Exception e) {
            log.error("API Token is invalid, tenantId {}.", tenantId);
            throw APITokenBadRequestException.apiTokenIsInvalid();
        }
    }

    /**
     * The token counts as valid only when its expiry is strictly after now in UTC and its type,
     * compared by name, is API_TOKEN. Example: a token expiring exactly now is rejected.
     */
    public CompletableFuture<Pair<String, Token>> validateAPITokenStateForRegeneration(final Pair<String, Token> tokenPair,
            final String tenantId) {
        Token token = tokenPair.getRight();
        if (token.getExpires().isAfter(LocalDateTime.now(Clock.systemUTC())) && TokenType.API_TOKEN.toString().equals(token.getTokenType().toString())) {
            return CompletableFuture.completedFuture(tokenPair);
        } else {
            log.error("API Token status of tenantId {} is not ACTIVE or is not of type api token.", tenantId);
            return CompletableFuture.failedFuture(APITokenBadRequestException.apiTokenIsInvalid());
        }
    }

    /**
     * Revoked tokens get their own error before the shared checks; a null token falls through to
     * validateRequest, which reports it as not found.
     */
    public void validateRegenerateRequest(String apiTokenId, Token apiToken, String tenantId,
            APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext) {
        if (apiToken != null && TokenState.REVOKED.equals(apiToken.getState())) {
            throw APITokenBadRequestException.apiTokenWithIdAlreadyRevoked(apiTokenId);
        }

        validateRequest(apiTokenId, apiToken, tenantId, apiTokenAuthorizeRequestContext);
    }

    /**
     * User callers may only touch USER-subtype tokens, and only their own; a token with no user
     * id, or a blank one, passes the owner check. Admin-client callers may only touch API_CLIENT
     * tokens. Any other principal type is checked only for token type.
     */
    public void validateRequest(String apiTokenId, Token apiToken, String tenantId,
            APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext) {
        if (apiToken == null) {
            throw APITokenBadRequestException.apiTokenNotFound(apiTokenId);
        }

        if (!TokenType.API_TOKEN.equals(apiToken.getTokenType())) {
            log.error("APIToken {} in tenant {} has type {}", apiToken.getTokenId(), tenantId,
                    apiToken.getTokenType());
            throw APITokenBadRequestException.tokenBeingUpdatedNotOfAPITokenType();
        }

        if (APITokenPrincipalType.USER.equals(apiTokenAuthorizeRequestContext.getTokenPrincipalType())) {
            if (!TokenSubType.USER.equals(apiToken.getTokenSubType())) {
                log.error("User {} in tenant {} cannot update token {} as it's subType is {} ",
                        apiTokenAuthorizeRequestContext.getUserId(), tenantId,
                        apiToken.getTokenId(), apiToken.getTokenSubType());
                throw APITokenAuthorizationException.unAuthorizedAccess();
            }

            if (apiToken.getUserId() != null && StringUtils.isNotEmpty(apiToken.getUserId().toString())
                    && !apiToken.getUserId().toString().equals(apiTokenAuthorizeRequestContext.getUserId())) {
                log.error("User {} in tenant {} cannot update token {} as it belongs to user {}",
                        apiTokenAuthorizeRequestContext.getUserId(), tenantId,
                        apiToken.getTokenId(), apiToken.getUserId());
                throw APITokenAuthorizationException.unAuthorizedAccess();
            }
        } else if (APITokenPrincipalType.TENANT_ADMIN_CLIENT
                .equals(apiTokenAuthorizeRequestContext.getTokenPrincipalType()) && !TokenSubType.API_CLIENT
                        .equals(apiToken.getTokenSubType())) {
            log.error("Tenant admin in tenant {} cannot update token {} as it belongs to user {}", tenantId,
                    apiToken.getTokenId(), apiToken.getUserId());
            throw APITokenAuthorizationException.unAuthorizedAccess();
        }
    }

    /**
     * Issues a replacement from the stored token's settings and client, then revokes the original.
     * Revocation happens only after the new token was issued, so a failed issue leaves the
     * original in place.
     */
    @Transactional(rollbackOn = { TokenGenerationException.class, TokenRevocationException.class })
    public CompletableFuture<APITokensTriggerActionResponseMedia> regenerateAPIToken(Token apiToken, String tenantId,
            APITokenAuthorizeRequestContext apiTokenAuthorizeRequestContext) {

        // Converted before the async chain starts, so a context that cannot be read as
        // TokenContext throws to the caller directly instead of failing the future.
        TokenContext tokenContext = DatabindCodec.mapper().convertValue(apiToken.getContext(),
                TokenContext.class);

        // The stored token is mapped back to request media, so its TTLs are validated again
        // against the tenant's current policy.
        return CompletableFuture.supplyAsync(() -> apiTokensMapper.toAPITokensRequestMedia(apiToken))
                .thenCompose(apiTokensRequestMedia -> generateAPIToken(tenantId, apiTokensRequestMedia,
                        apiTokenAuthorizeRequestContext, apiToken.getOauthClientId(), tokenContext))
                .thenApplyAsync(apiTokensResponseMedia -> {
                    // The response of the new token is passed on unchanged after the old one is
                    // revoked.
                    acsTokenService.revokeTokenById(tenantId, apiToken.getTokenId());
                    return apiTokensResponseMedia;
                }).thenApply(apiTokensMapper::toAPITokensTriggerActionResponseMedia);
    }

    /**
     * Only the access-token TTL is validated and possibly defaulted; the updated token is
     * persisted through the token-module service.
     */
    public CompletableFuture<PatchAPITokensResponseMedia> patchAPIToken(String tenantID, Token apiToken,
            @Valid PatchAPITokensRequestMedia patchAPITokensRequestMedia) {
        return validateAndResetTTLs(tenantID, patchAPITokensRequestMedia)
                .thenApply(none -> {
                    updateAPIToken(apiToken, patchAPITokensRequestMedia);
                    return apiToken;
                })
                .thenCompose(tokenService::updateToken)
                .thenApply(apiTokensMapper::toPatchAPITokensResponseMedia);
    }

    /**
     * Display name and description are always overwritten, so a patch must resend them to keep
     * them; the access TTL changes only when one is present after defaulting.
     */
    public void updateAPIToken(Token token, PatchAPITokensRequestMedia patchAPITokensRequestMedia) {
        token.setTokenDisplayName(patchAPITokensRequestMedia.getTokenDisplayName());
        token.setTokenDescription(patchAPITokensRequestMedia.getTokenDescription());
        if (patchAPITokensRequestMedia.getAccessTokenTtl() != null) {
            token.setAccessTokenTtl(patchAPITokensRequestMedia.getAccessTokenTtl());
        }
    }

    /**
     * Looks up user records one after another for USER-subtype items only; other items are left as
     * they are. A null active flag counts as INACTIVE, and a user id that is not a valid UUID
     * makes UUID.fromString throw, which fails the whole chain.
     */
    public CompletableFuture<SearchAPITokensSummaryListMedia> setUserStatus(final String tenantId,
            final SearchAPITokensSummaryListMedia listMedia) {

        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);

        for (final SearchAPITokenSummaryMedia tokenMedia : listMedia.getItems()) {
            if (StringUtils.isNotBlank(tokenMedia.getTokenSubType())
                    && TokenSubType.USER.name().equals(tokenMedia.getTokenSubType())) {

                chain = chain.thenCompose(ignored -> userRolesService
                        .getScimUser(tenantId, UUID.fromString(tokenMedia.getUserId()))
                        .thenAccept(scimUser -> {
                            String userStatus = Boolean.TRUE.equals(scimUser.isActive())
                                    ? STATUS_ACTIVE
                                    : STATUS_INACTIVE;
                            tokenMedia.setPrincipalStatus(userStatus);
                            tokenMedia.setUserStatus(scimUser.isActive());
                        }));
            }
        }

        return chain.thenApply(ignored -> listMedia);
    }

    /**
     * Revocation runs only after the lookup completes normally; a failed lookup fails the returned
     * future and skips revocation.
     */
    public CompletableFuture<Void> deleteApiToken(final String tenantId, final String apiTokenId) {
        return tokenService.getToken(tenantId, apiTokenId)
                .thenCompose(ignore -> tokenOperations.revokeToken(tenantId, apiTokenId, true));
    }

}
