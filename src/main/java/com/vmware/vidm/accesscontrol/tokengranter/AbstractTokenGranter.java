/*
 * Turns an OAuth2 token request into an issued token and checks previously issued refresh or API
 * tokens before they are reused. grant runs validate (client presence and credentials, allowed
 * grant type, scope check), then the subclass's getOAuth2Authorization builds an authentication
 * context. That context then gains a fingerprint claim and an overflow threshold, has its scopes
 * narrowed by the subclass's evaluateScope, and is handed to TokenService for generation.
 * fetchToken decodes a presented token, loads its stored record through ExternalTokenService and
 * rejects it if revoked, hash-mismatched or issued at a different time. Every asynchronous stage
 * runs on the shared executor.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TenantUriNormalizer;
import com.vmware.vidm.accesscontrol.TokenGranter;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidClientException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantTypeException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidScopeException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UnauthorizedClientException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.TokenContext;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.model.TokenRule;
import com.vmware.vidm.accesscontrol.model.TokenRules;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.tokengranter.fingerprint.FingerprintGenerator;
import com.vmware.vidm.accesscontrol.util.DateTimeUtil;
import com.vmware.vidm.accesscontrol.util.EncodedTokenFormat;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.crypto.utils.SaltedHashUtil;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * <p>
 * This class implements some of the common functionality related to the process
 * of granting OAuth2 Tokens.
 * </p>
 * <p>
 * The TokenGranter interface specifies a single method
 * {@link TokenGranter#grant} which is expected to complete the process of
 * granting a token based on the {@link TokenRequest}.
 * </p>
 * <p>
 * This class provides the {@link AbstractTokenGranter#grant} method and
 * expects most of the implementing classes to implement another abstract
 * method
 * {@link AbstractTokenGranter#getOAuth2Authorization(OAuth2Client, TokenRequest)}.
 * This method populates the {@link OAuth2AuthenticationContext} which is used
 * in the process of granting a token.
 * </p>
 *
 */

public abstract class AbstractTokenGranter  implements TokenGranter {
	private static final Logger log = LoggerFactory.getLogger(AbstractTokenGranter.class);
	/**
	 * Joins request scopes into one string, both for the secret-requirement check and for the
	 * scope claim; for example ["openid","user"] becomes "openid user".
	 */
	private static final String SCOPE_SEPARATOR = " ";
	/**
	 * A single wildcard entry, used as both the actions and the resources list of the fallback
	 * rule built when a client has no effective rules.
	 */
	private static final List<String> ALLOW_ALL = List.of("*");
	/**
	 * validate passes this to validateScopes; while it is false, the intersection check there
	 * never runs, and requested scopes are instead narrowed later by evaluateScope.
	 */
	private static final boolean ENABLE_SCOPE_VALIDATION_CHECK = false;
	private static final boolean REFRESH_TOKEN_RULES = true;
	/**
	 * Scopes that evaluateScope adds back to the issued set when the client-intersected scopes
	 * contain them, even after the user's own scopes have filtered them out.
	 */
	protected static final Set<String> VALID_NON_USER_SCOPES =
			Sets.newHashSet(Scope.DEVICEPOLICY.toString(),
					Scope.OPENID.toString(), Scope.NAPPS.toString(),
					Scope.GROUP.toString());
	public static final String OAUTH_EMAIL_PREFIX = "OAuthClient_";
	public static final String OAUTH_EMAIL_SUFFIX = "@noreply.com";
	/**
	 * Joins client id and tenant id into the principal, for example "app1@acme".
	 */
	public static final String PRINCIPLE_SEPARATOR = "@";
	public static final String SAAS_TOKEN_SEPARATOR = "#";

	/**
	 * Set in the constructor and also field-injected; supplies the rule expiry duration that
	 * buildAllowAllTokenRules uses for non-system clients.
	 */
	@Autowired
	protected ServiceConfigProperties serviceConfigProperties;

	/**
	 * Only field-injected or set through setFingerprintGenerator, never through the constructor,
	 * so grant depends on it being set before the first request.
	 */
	@Autowired
	private FingerprintGenerator fingerprintGenerator;

	/**
	 * Supplies the root tenant id that isRootTenantInheritableClient compares against the client's
	 * tenant; like the fingerprint generator it is not a constructor argument.
	 */
	@Autowired
	@Qualifier("gateway-mesh-root-tenant-provider")
	protected Supplier<String> rootTenantIdSupplier;

	/**
	 * Every async stage in this class, and the supplyAsync calls, run on this executor rather than
	 * the common pool.
	 */
	protected ContextPassingExecutor executor;

	protected TokenService tokenService;
	protected OAuth2ClientService oauth2ClientService;
	private EffectiveRulesService effectiveRulesService;
	private EffectiveRulesInTokenMapper effectiveRulesInTokenMapper;
	private final ExternalTokenService externalTokenService;
	/**
	 * Created per instance in the constructor and replaceable through setSaltedHashUtil;
	 * verifyTokenHash uses it to compare a presented token with the stored hash.
	 */
	protected SaltedHashUtil saltedHashUtil;

	/**
	 * Wires the services used by the grant and fetch paths; the fingerprint generator and root
	 * tenant supplier are not passed here and must be injected separately before grant or
	 * principal building runs.
	 */
	public AbstractTokenGranter(final ContextPassingExecutor executor, final TokenService tokenService, final OAuth2ClientService oauth2ClientService, final ServiceConfigProperties serviceConfigProperties,
								final EffectiveRulesService effectiveRulesService, final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
								final ExternalTokenService externalTokenService) {
		this.executor = executor;
		this.tokenService = tokenService;
		this.oauth2ClientService = oauth2ClientService;
		this.serviceConfigProperties = serviceConfigProperties;
		this.effectiveRulesService = effectiveRulesService;
		this.effectiveRulesInTokenMapper = effectiveRulesInTokenMapper;
		this.externalTokenService = externalTokenService;
		saltedHashUtil = new SaltedHashUtil();
	}

	public CompletableFuture<OAuth2Client> validate(TokenRequest tokenRequest) {
		// Client authentication always finishes first (presence, credential lookup, id match),
		// then the grant type, then scopes; an exception in any stage completes the future
		// exceptionally and skips the later stages.
		return validateClientAuthentication(tokenRequest).thenApplyAsync(oAuth2Client -> validateGrantType(tokenRequest, oAuth2Client), executor)
				.thenApply(oAuth2Client -> validateScopes(tokenRequest, oAuth2Client, ENABLE_SCOPE_VALIDATION_CHECK));
	}

	@Override
	public CompletableFuture<OAuth2Token> grant(TokenRequest tokenRequest) {
		// Order matters: evaluateScope reads the scope context that getOAuth2Authorization fills,
		// and addTokenOverflowThreshold may create the client authentication context, so both must
		// run before evaluateScope and before generation. Fingerprint metadata is computed from
		// the request and client at generation time.
		return validate(tokenRequest).thenComposeAsync(oAuth2Client -> getOAuth2Authorization(oAuth2Client, tokenRequest)
													.thenCompose(oauth2AuthenticationContext -> addFingerPrintingClaim(oauth2AuthenticationContext, tokenRequest, oAuth2Client))
													.thenCompose(oauth2AuthenticationContext -> addTokenOverflowThreshold(oauth2AuthenticationContext, oAuth2Client))
													.thenApply(this::evaluateScope)
													.thenComposeAsync(oauth2AuthenticationContext -> generateToken(tokenRequest.getGrantType(),
															tokenRequest.getTenantId(), oAuth2Client, oauth2AuthenticationContext,
															tokenRequest.getTenantUriNormalizer(), getTokenFingerprintMetadata(tokenRequest, oAuth2Client)), executor),
				executor);
	}

	protected TokenFingerprintMetadata getTokenFingerprintMetadata(final TokenRequest tokenRequest, final OAuth2Client oAuth2Client) {
		// Bundles request IP, user agent and the client's fingerprint network range; this is
		// passed to TokenService next to the context, separate from any claim added by
		// addFingerPrintingClaim.
		return new TokenFingerprintMetadata().withIpAddress(tokenRequest.getRequestIp())
				.withUserAgent(tokenRequest.getUserAgent())
				.withOrgNetworkId(oAuth2Client.getFingerprintNetworkRange());
	}

	protected CompletableFuture<OAuth2AuthenticationContext> addFingerPrintingClaim(OAuth2AuthenticationContext oauth2AuthenticationContext
			, TokenRequest tokenRequest, OAuth2Client oAuth2Client) {
		// The generator decides whether a claim is needed for this request and client and returns
		// the possibly updated context asynchronously.
		return fingerprintGenerator.addFingerprintClaimIfRequired(oauth2AuthenticationContext, tokenRequest, oAuth2Client);
	}

	/**
	 * Implemented per grant type; subclasses typically pick the requested scope list and delegate
	 * to the evaluateScope(context, requestScope) overload below.
	 */
	protected abstract OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext);

	protected CompletableFuture<OAuth2Token> generateToken(GrantType grantType, String tenantId, OAuth2Client oAuth2Client,
														 OAuth2AuthenticationContext oauth2AuthenticationContext, TenantUriNormalizer tenantUriNormalizer, TokenFingerprintMetadata tokenMetadata) {
		// Overridable hook; by default all token creation is delegated to TokenService with the
		// unchanged arguments.
		return tokenService.generateOAuth2Token(grantType, tenantId, oAuth2Client, oauth2AuthenticationContext, tenantUriNormalizer, tokenMetadata);
	}

	/**
	 * Each subclass turns the validated client and request into the authentication context that
	 * the rest of grant enriches.
	 */
	protected abstract CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(OAuth2Client oAuth2Client, TokenRequest tokenRequest);

	protected CompletableFuture<OAuth2Client> validateClientAuthentication(TokenRequest tokenRequest) {
		// The synchronous presence checks run first, so the client service is only called when a
		// client id, and where required a secret, are present.
		return isClientAuthorizationProvided(tokenRequest).thenComposeAsync(ignore -> getValidatedClient(tokenRequest), executor);
	}
	
	private CompletableFuture<OAuth2Client> getValidatedClient(TokenRequest tokenRequest) {
		// The client service checks the supplied credentials for the tenant; only then is the
		// authenticated client compared with the client id named in the request.
		return oauth2ClientService.getValidatedClient(tokenRequest.getTenantId(),
					tokenRequest.getClientAuthorization())
									.thenApplyAsync(oAuth2Client -> validateClientInRequestMatchesAuthorization(tokenRequest, oAuth2Client), executor);
	}

	/**
	 * This method validates that the client in the token request is the same as the client in the authorization.
	 */
	private OAuth2Client validateClientInRequestMatchesAuthorization(TokenRequest tokenRequest, OAuth2Client oAuth2Client) {
		// The comparison only happens when the request names a client id and ignores case, so
		// "App1" against "app1" passes and a blank request client id accepts the authenticated
		// client.
		if (StringUtils.isNotBlank(tokenRequest.getClientId()) && !StringUtils.equalsIgnoreCase(oAuth2Client.getClientId(), tokenRequest.getClientId()) ) {
			log.warn("[validateClientInRequestMatchesAuthorization] Mismatched client in request - {} vs Authorization - {}", tokenRequest.getClientId(), oAuth2Client.getClientId());
			throw InvalidClientException.misMatchedClient();
		}

		return oAuth2Client;
	}

	private CompletableFuture<TokenRequest> isClientAuthorizationProvided(TokenRequest tokenRequest) {
		return CompletableFuture.supplyAsync(() -> {
			ClientAuthorization clientAuthorization = tokenRequest.getClientAuthorization();

			List<String> scopes = tokenRequest.getScope();
			// Empty when the request has no scopes; otherwise a space-joined string such as
			// "openid user", which OAuth2Util inspects together with the grant type.
			String grantScope = "";
			if (CollectionUtils.isNotEmpty(scopes)) {
				grantScope = String.join(SCOPE_SEPARATOR, scopes);
			}

			if (StringUtils.isBlank(clientAuthorization.getClientId())) {
				log.error("client id is not present in the request");
				throw InvalidClientException.invalidClient();
			}
			// Must precede the next check, which calls getGrantType().toString(); when a secret is
			// present a missing grant type passes here and is rejected later by validateGrantType.
			if (StringUtils.isBlank(clientAuthorization.getClientSecret()) && tokenRequest.getGrantType() == null) {
				log.warn("[isClientAuthorizationProvided] Grant type missing.");
				throw InvalidGrantTypeException.notProvided();
			}
			// Whether a secret is mandatory depends on the grant type name and the joined scope
			// string, as decided by OAuth2Util.isClientSecretRequired.
			if (StringUtils.isBlank(clientAuthorization.getClientSecret())
					&& OAuth2Util.isClientSecretRequired(tokenRequest.getGrantType().toString(), grantScope)) {
				log.error("client secret is not present in the request");
				throw UnauthorizedClientException.invalidCredentials();
			}
			return tokenRequest;
		}, executor);
	}

	protected OAuth2Client validateGrantType(TokenRequest tokenRequest, OAuth2Client oauth2Client) {
		if(tokenRequest.getGrantType() == null) {
			log.warn("[validateGrantType] Grant type missing.");
			throw InvalidGrantTypeException.notProvided();
		}

		// The requested grant must equal one of the client's registered grant types; a client with
		// an empty list rejects every request.
		boolean isValidGrant = oauth2Client.grantTypes().stream().anyMatch(clientGrant -> clientGrant.equals(tokenRequest.getGrantType()));

		if (!isValidGrant) {
			log.warn("[validateGrantType] Grant type found invalid.");
			throw InvalidClientException.unauthorizedClientGrant();
		}

		return oauth2Client;
	}
		
	protected OAuth2Client validateScopes(TokenRequest tokenRequest, OAuth2Client oAuth2Client, boolean enableScopeValidationCheck) {
		// Both lists become sets, so duplicates are ignored; when the check is enabled a single
		// overlapping scope is enough to accept the request.
		Set<String> requestScopes = Sets.newHashSet(tokenRequest.getScope());
		Set<String> clientScopes = Sets.newHashSet(oAuth2Client.scopes());
		if(!requestScopes.isEmpty() && enableScopeValidationCheck) {
			Sets.SetView<String> intersection = Sets.intersection(clientScopes, requestScopes);
			
			if(intersection.isEmpty()) {
				log.warn("[validateScopes] Invalid scopes passed in request.");
				throw InvalidScopeException.invalidScopes();
			}
		}
		return oAuth2Client;
	}
		
	protected List<String> getEffectiveScopes(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
		List<String> requestedScopes = tokenRequest.getScope();
		List<String> authorizedScopes = oAuth2Client.scopes();
		// Authorized scopes come from the client registration here; the overload below takes them
		// from the client authentication context instead, and TokenUtil combines them with the
		// requested ones.
		return TokenUtil.getEffectiveScopes(requestedScopes, authorizedScopes);
	}

	protected List<String> getEffectiveScopes(OAuth2AuthenticationContext auth2AuthenticationContext, TokenRequest tokenRequest) {
		List<String> requestedScopes = tokenRequest.getScope();
		List<String> authorizedScopes = auth2AuthenticationContext.getoAuth2ClientAuthenticationContext().getScopes();
		return TokenUtil.getEffectiveScopes(requestedScopes, authorizedScopes);
	}

	
	/**
	 * Builds SERVICE-type claims for a client acting as a user: user id and subject come from the
	 * caller, rules are looked up by the client's uuid, and the synthetic email is attached.
	 */
	protected CompletableFuture<TokenClaims> generateTokenClaimsForClientCredentialsUser(String userId, String userUuid, OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
		String clientCredentialsUserEmail = OAUTH_EMAIL_PREFIX + oAuth2Client.getClientId().replaceAll("\\W","") + OAUTH_EMAIL_SUFFIX;
		String principal = getPrincipal(oAuth2Client, tokenRequest);

		log.debug("tenant id : {}, principal : {}", tokenRequest.getTenantId(), principal);

		// Auth time is epoch seconds at build time; the scope claim is the request's scopes joined
		// by spaces, not the evaluated scopes.
		return buildTokenRulesForClientCredentialsClient(tokenRequest, oAuth2Client, SubjectType.client)
			.thenApplyAsync(
			tokenRules -> new TokenClaims().withPrincipleType("SERVICE")
				.withUserId(userId)
				.withClientId(oAuth2Client.getClientId())
				.withAuthTime(System.currentTimeMillis()/1000)
				.withSubject(userUuid)
				.withRules(tokenRules)
				.withPrinciple(principal)
				.withScope(StringUtils.join(tokenRequest.getScope(), SCOPE_SEPARATOR))
				.withEmail(clientCredentialsUserEmail),
			executor);
	}

	private String getPrincipal(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
		// Example: root tenant "root", client tenant "root" with inheritance allowed, request
		// tenant "acme" gives "app1@acme"; otherwise the client's own tenant is used.
		String tenantId = isRootTenantInheritableClient(oAuth2Client, tokenRequest) ?
			tokenRequest.getTenantId() : oAuth2Client.getTenantId();
		return StringUtils.join(oAuth2Client.getClientId(), PRINCIPLE_SEPARATOR, tenantId);
	}

	private CompletableFuture<TokenRules> buildTokenRulesForClientCredentialsClient(final TokenRequest tokenRequest, OAuth2Client oAuth2Client, final SubjectType subjectType) {
		// A null or empty rule list from the effective rules service is replaced by the allow-all
		// rule set; any non-empty list is returned as fetched.
		return fetchTokenRules(tokenRequest, oAuth2Client.getUuid(), subjectType).thenApplyAsync(tokenRules -> {
			if(tokenRules.getRules() == null || tokenRules.getRules().isEmpty()) {

				return buildAllowAllTokenRules(tokenRequest, oAuth2Client);
			}
			return tokenRules;
		}, executor);
	}

	/**
	 * Builds one rule allowing every action on every resource, then sets its link and expiry
	 * according to the client's scopes and grant type.
	 */
	private TokenRules buildAllowAllTokenRules(final TokenRequest tokenRequest, final OAuth2Client oAuth2Client) {
		TokenRule tokenRule = new TokenRule()
				.withActions(ALLOW_ALL)
				.withResources(ALLOW_ALL);

		TokenRules tokenRules = new TokenRules();
		tokenRules.setRules(Collections.singletonList(tokenRule));

		// For system-scoped client credentials, rules expire with the token and carry no link
		if(oAuth2Client.getScopes().contains(Scope.SYSTEM.toString()) && tokenRequest.getGrantType() == GrantType.CLIENT_CREDENTIALS) {
			log.debug("Setting rules expiry to match token expiry, and skipping setting link");
			// Expiry is now plus the client's access token TTL in epoch seconds, for example a TTL
			// of 3600 gives now plus one hour.
			tokenRules.setExpiry(plusSecondsFromUTC(oAuth2Client.getAccessTokenTTL()));
		}
		else {
			// Other clients point back to the request's rules URI, and the expiry is now plus the
			// configured rule duration converted from milliseconds to seconds, for example 600000
			// ms gives now plus 600 s.
			tokenRules.setLink(tokenRequest.getRulesMeUri());
			tokenRules.setExpiry(TimeUnit.MILLISECONDS.toSeconds(getExpirationTimeInMillis()));
		}

		return tokenRules;
	}

	private long plusSecondsFromUTC(Integer seconds) {
		// Returns UTC epoch seconds of the current time shifted by the given seconds.
		return LocalDateTime.now(Clock.systemUTC()).plusSeconds(seconds).toEpochSecond(ZoneOffset.UTC);
	}

	protected CompletableFuture<TokenRules> fetchTokenRules(TokenRequest tokenRequest, UUID subjectUUID, SubjectType subjectType) {
		// Effective rules for the subject are fetched for the request tenant and mapped into token
		// rules carrying the request's rules URI.
		return effectiveRulesService.getEffectiveRules(tokenRequest.getTenantId(), subjectType, subjectUUID, true).thenApplyAsync(effectiveRules ->
				effectiveRulesInTokenMapper.toTokenRules(effectiveRules, tokenRequest.getRulesMeUri()), executor);
	}

	/**
	 * Same as the client-as-user variant but with the client's uuid as subject and no user id or
	 * email claim.
	 */
	protected CompletableFuture<TokenClaims> generateTokenClaimsForClientCredentialsClient(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
		String principal = getPrincipal(oAuth2Client, tokenRequest);
		log.debug("[generateTokenClaimsForClientCredentialsClient] tenant id : {}, principal : {}", tokenRequest.getTenantId(), principal);
		return buildTokenRulesForClientCredentialsClient(tokenRequest, oAuth2Client, SubjectType.client).thenApplyAsync(
				tokenRules -> new TokenClaims().withPrincipleType("SERVICE")
						.withClientId(oAuth2Client.getClientId())
						.withAuthTime(System.currentTimeMillis()/1000)
						.withSubject(oAuth2Client.getUuid().toString())
						.withRules(tokenRules)
						.withPrinciple(principal)
						.withScope(StringUtils.join(tokenRequest.getScope(), SCOPE_SEPARATOR)),
				executor);
	}


	protected boolean isRootTenantInheritableClient(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
		// All three must hold: the client lives in the root tenant, allows inheritance, and the
		// request targets a different tenant (compared case-insensitively).
		return rootTenantIdSupplier.get().equalsIgnoreCase(oAuth2Client.getTenantId()) && oAuth2Client.getIsInheritanceAllowed() && !oAuth2Client.getTenantId().equalsIgnoreCase(tokenRequest.getTenantId());
	}
	
	private long getExpirationTimeInMillis() {
		// Absolute epoch milliseconds at which rules expire; the caller converts it to seconds.
		return System.currentTimeMillis() + serviceConfigProperties.getRuleExpiryDurationInMilliseconds();
	}

	protected List<String> splitScopes(String scopes) {
		if (StringUtils.isBlank(scopes)) {
			return Collections.emptyList();
		}

		// Splits on any run of whitespace and drops empties, so "openid  user\tprofile" becomes
		// [openid, user, profile].
		return Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().trimResults().splitToList(scopes);
	}

	/**
	 * Narrows requested scopes to client scopes, then for non-client-credentials grants to the
	 * user's scopes plus allowed non-user scopes, strips privileged scopes, and writes the result
	 * into the scope context as both original and evaluated scope.
	 */
	protected OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext, List<String> requestScope) {

		OAuth2ScopeContext oAuth2ScopeContext = oauth2AuthenticationContext.getOAuth2ScopeContext();

		// Filter scope
		List<String> clientIntersectedScopes = requestScope.stream()
				.filter(oAuth2ScopeContext.getClientScope()::contains)
				.collect(Collectors.toList());

		// fall back to all client scopes if the intersection is empty
		if (clientIntersectedScopes.isEmpty()) {
			log.debug("[evaluateScope] intersection found empty, fallback to client scopes.");
			clientIntersectedScopes = oAuth2ScopeContext.getClientScope();
		}

		// Client credentials constraints.
		if (GrantType.CLIENT_CREDENTIALS.equals(oAuth2ScopeContext.getGrantType())) {
			log.debug("[evaluateScope] clientIntersectedScopes : {} are final scope", clientIntersectedScopes);
			// Client credentials skip user filtering, non-user additions, privileged-scope removal
			// and the empty check, so the intersected or fallback client scopes are issued as they
			// are.
			oAuth2ScopeContext.withOriginalIssuedScope(clientIntersectedScopes).withEvaluatedScope(clientIntersectedScopes);
			return oauth2AuthenticationContext;
		}

		// restrict to the user's scopes when any are present
		Set<String> issuedScope;
		if (!CollectionUtils.isEmpty(oAuth2ScopeContext.getUserScope())) {
			log.debug("[evaluateScope] User scopes are not empty.");
			// Example: client-intersected [user, openid, admin] and user scopes [user] give
			// {user}; email and profile are then added, and openid returns as a non-user scope
			// below.
			issuedScope = clientIntersectedScopes.stream().filter(oAuth2ScopeContext.getUserScope()::contains).collect(Collectors.toSet());
			// user scope implies email and profile
			if (issuedScope.contains(Scope.USER.toString())) {
				issuedScope.addAll(Arrays.asList(Scope.EMAIL.toString(), Scope.PROFILE.toString()));
			}
			log.debug("[evaluateScope] issuedScope : {}", issuedScope);
		} else {
			issuedScope = new HashSet<>(clientIntersectedScopes);
		}
		// Only scopes the client both holds and that survived the request intersection are
		// re-added.
		List<String> nonUserClientScopes = clientIntersectedScopes.stream().filter(VALID_NON_USER_SCOPES::contains).collect(Collectors.toList());
		issuedScope.addAll(nonUserClientScopes);  // Add all non-user scopes defined by client
		log.debug("[evaluateScope] issuedScope : {}, nonUserClientScopes : {} added", issuedScope, nonUserClientScopes);

		// NOTE: Scope called "system" is a 'special' scope and should not be
		// allowed to be requested by any client
		// other than type "client_credentials".
		if (!GrantType.CLIENT_CREDENTIALS.equals(oAuth2ScopeContext.getGrantType())) {
			issuedScope.remove(Scope.SYSTEM.toString());
			// Cross-tenant is stripped along with system for every grant that reaches this point.
			issuedScope.remove(Scope.CROSS_TENANT.toString());
			log.debug("[evaluateScope] issuedScope : {}, removed privileged scopes", issuedScope);
		}

		// Reached when filtering removed everything, for example an authorization-code request
		// whose only matching scope is system.
		if (issuedScope.isEmpty()) {
			log.warn("[evaluateScope] Token request could not be fulfilled due to no valid scopes.");
			throw InvalidScopeException.invalidScopes();
		}

		// The set becomes a list in unspecified order, and the same list instance is stored as
		// both original and evaluated scope.
		List<String> issuedScopeList = Lists.newArrayList(issuedScope);
		oAuth2ScopeContext.withOriginalIssuedScope(issuedScopeList).withEvaluatedScope(issuedScopeList);
		log.info("[evaluateScope] Requested scope: {}, Scope context: {}", requestScope, oAuth2ScopeContext);
		return oauth2AuthenticationContext;
	}

	@VisibleForTesting
	protected void setFingerprintGenerator(FingerprintGenerator fingerprintGenerator) {
		this.fingerprintGenerator = fingerprintGenerator;
	}

	@VisibleForTesting
	void setRootTenantIdSupplier(Supplier<String> rootTenantIdSupplier) {
		this.rootTenantIdSupplier = rootTenantIdSupplier;
	}

	public CompletableFuture<Pair<String, Token>> fetchToken(final TokenRequest tokenRequest) {
		// The raw token is chosen by grant type and decoded off the calling thread; an undecodable
		// token fails with an invalid-token grant error, and a decoded one is checked against its
		// stored record by uuid, code and generation time.
		return CompletableFuture.supplyAsync(() -> TokenUtil.fetchDecodedToken(getTokenBasedOnGrantType(tokenRequest)), executor)
				.thenComposeAsync(encodedTokenOptional -> {
					if(encodedTokenOptional.isPresent()) {
						EncodedTokenFormat encodedToken = encodedTokenOptional.get();
						String tokenId = encodedToken.getUuid().toString();
						String tokenCode = encodedToken.getCode();
						Long tokenIssueTime = getIssueTime(encodedToken);
						return fetchValidatedTokenById(tokenRequest.getTenantId(), tokenId, tokenCode, tokenRequest.getClientId(), tokenIssueTime, tokenRequest.getGrantType());
					}
					else {
						log.error("Token cannot be decoded for tenantId {}, client uuid {}" , tokenRequest.getTenantId(), tokenRequest.getClientId());
						throw InvalidGrantException.forInvalidToken();
					}
				}, executor);
	}

	public String getTokenBasedOnGrantType(final TokenRequest tokenRequest) {
		if (GrantType.API_TOKEN.toString().equals(tokenRequest.getGrantType().toString())) {
			// API tokens carry a prefix that is cut off by its length before decoding; every other
			// grant decodes the refresh token.
			return tokenRequest.getApiToken().substring(tokenService.apiTokenPrefix.length());
		} else {
			return tokenRequest.getRefreshToken();
		}
	}

	public CompletableFuture<Pair<String, Token>> fetchValidatedTokenById(final String tenantId, final String tokenId, final String refreshToken, final String clientId, @Nullable final Long tokenIssueTime, final GrantType grantType) {

		// Checks run in a fixed order: revocation, client id resolution, hash, then issue time;
		// each throws inside the stage, so the returned future completes exceptionally.
		return externalTokenService.fetchFromTokenService(tenantId, tokenId, tokenIssueTime).thenApply(tokenInfoMedia -> {

					log.debug("Fetched token from token service for clientId {}", clientId);
					isTokenRevoked(tokenInfoMedia);
					String oauth2ClientId = clientId;
					if (StringUtils.isBlank(clientId)) {
						try {
							OAuth2Client oAuth2Client;
							// When the request names no client, the id comes from the stored
							// record: user tokens search the tenant hierarchy, other tokens look
							// up by uuid in the tenant; both block on get inside this stage.
							if (TokenSubType.USER.equals(tokenInfoMedia.getTokenSubType())) {
								oAuth2Client = oauth2ClientService.getOAuth2ClientInTenantHierarchy(tenantId, tokenInfoMedia.getOauthClientId()).get();
							} else {
								oAuth2Client = oauth2ClientService.getOAuth2ClientByUuid(tenantId, tokenInfoMedia.getOauthClientId()).get();
							}
							oauth2ClientId = oAuth2Client.getClientId();
						} catch(InterruptedException e) {
							// Restores the interrupt flag before wrapping, so callers up the stack
							// can still see the interruption.
							Thread.currentThread().interrupt();
							log.error("Failed to get OAuth Client of uuid {}.", tokenInfoMedia.getOauthClientId(), e);
							throw new ServiceCommunicationException(e);
						} catch (Exception ex) {
							// Other lookup failures are cleansed and rethrown as a token
							// generation failure.
							Throwable t = ExceptionUtils.cleanse(ex);
							log.error("Failed to get OAuth Client of uuid {}.", tokenInfoMedia.getOauthClientId(), t);
							throw TokenGenerationException.failedToGetAccessToken(t);
						}
					}
					// The resolved client id feeds both checks, so a blank request client id still
					// verifies against the token's own client.
					verifyTokenHash(tenantId, refreshToken, oauth2ClientId, tokenInfoMedia, grantType);
					verifyTokenIssueTime(tenantId, oauth2ClientId, tokenIssueTime, tokenInfoMedia);
					return Pair.of(tokenId, tokenInfoMedia);
				}
		);
	}

	@Nullable
	private Long getIssueTimeForSaasToken(List<String> tokenParts) {
		if (tokenParts.size() == 2) {
			try {
				return Long.valueOf(tokenParts.get(1));
			} catch (NumberFormatException ex) {
				log.warn("Received invalid token");
				log.warn("Exception encountered: ", ex);
				throw InvalidGrantException.forInvalidRefreshToken();
			}
		}
		return null;
	}

	public Long getIssueTime(EncodedTokenFormat encodedToken) {
		// Generation time is required for every decoded token, including API tokens, even though
		// the error names a refresh token.
		if (encodedToken.getGeneratedAt()==null) {
			log.error("Refresh token does not have generated time, tokenId: {} ", encodedToken.getUuid());
			throw InvalidGrantException.forInvalidRefreshToken();
		}
		return encodedToken.getGeneratedAt();
	}

	@Nonnull
	private List<String> parseSaasGeneratedToken(TokenRequest tokenRequest) {
		String decodedRefreshToken = new String(Base64.decodeBase64(tokenRequest.getRefreshToken()), StandardCharsets.UTF_8);
		if (!decodedRefreshToken.contains(SAAS_TOKEN_SEPARATOR)) {
			decodedRefreshToken = tokenRequest.getRefreshToken();
		}
		List<String> tokenParts = Splitter.on(SAAS_TOKEN_SEPARATOR).trimResults().omitEmptyStrings().splitToList(decodedRefreshToken);
		if (tokenParts.size() != 1 && tokenParts.size() != 2) {
			log.error("Received invalid SAAS token");
			throw InvalidGrantException.forInvalidRefreshToken();
		}
		return tokenParts;
	}

	private void isTokenRevoked(Token tokenInfoMedia) {
		// Only the REVOKED state is rejected here; other states pass.
		if (TokenState.REVOKED.equals(tokenInfoMedia.getState())) {
			log.error("Token already revoked, tokenId: {}", tokenInfoMedia.getTokenId());
			throw InvalidGrantException.forInvalidToken();
		}
	}

	private void verifyTokenHash(final String tenantId, final String refreshToken, final String clientId, final Token tokenInfoMedia, final GrantType grantType) {
		// The identifier combines a grant-specific prefix and client id, for example
		// "refreshtoken:app1", and is verified together with the tenant id.
		String identifier = getTokenHashIdentifierPrefix(grantType) + clientId;
		TokenContext tokenContext = DatabindCodec.mapper().convertValue(tokenInfoMedia.getContext(), TokenContext.class);
		// The hash is only checked when the stored record has a context; a record without one
		// skips this check.
		if(Objects.nonNull(tokenContext) && !saltedHashUtil.verifyDataWithHash(refreshToken, tokenContext.getTokenHash() , identifier, tenantId)) {
			log.warn("Token hashes do not match for client {} and tokenId {}", clientId, tokenInfoMedia.getTokenId());
			throw InvalidGrantException.forInvalidToken();
		}
	}

	private void verifyTokenIssueTime(final String tenantId, final String clientId, final Long tokenIssueTime, final Token tokenInfoMedia) {
		// The seconds value carried in the token must exactly equal the record's creation time in
		// UTC epoch seconds; even a one-second difference rejects the token.
		long issuedTime = DateTimeUtil.getUTCTimeInSeconds(tokenInfoMedia.getCreatedDate());
		if(tokenIssueTime != issuedTime) {
			log.warn("Token issued time do not match for tenantId {}, client {}, tokenId {}, tokenIssueTime{}, issuedTime{}", tenantId, clientId, tokenInfoMedia.getTokenId(), tokenIssueTime, issuedTime);
			throw InvalidGrantException.forInvalidToken();
		}
	}

	private String getTokenHashIdentifierPrefix(final GrantType grantType) {
		// Keeps API token and refresh token hashes in separate namespaces for the same client.
		if(GrantType.API_TOKEN.equals(grantType)) {
			return "apitoken:";
		}
		return "refreshtoken:";
	}

	protected CompletableFuture<OAuth2AuthenticationContext> validateClientIdMatches(final Token tokenInfoMedia, final TokenRequest tokenRequest) {
		TokenContext tokenContext = DatabindCodec.mapper().convertValue(tokenInfoMedia.getContext(), TokenContext.class);
		// Every link of the stored context chain must be present and its client id must match the
		// request's case-insensitively; a missing link or mismatch throws synchronously instead of
		// returning a failed future.
		if(Objects.nonNull(tokenContext) && Objects.nonNull(tokenContext.getoAuth2AuthenticationContext()) && Objects.nonNull(tokenContext.getoAuth2AuthenticationContext().getoAuth2ClientAuthenticationContext())) {
			String clientId = tokenContext.getoAuth2AuthenticationContext().getoAuth2ClientAuthenticationContext().getClientId();
			if (clientId.equalsIgnoreCase(tokenRequest.getClientId())) {
				return CompletableFuture.completedFuture(tokenContext.getoAuth2AuthenticationContext());
			}
		}
		log.error("ClientId {} does not match one in the token context with tokenId {}", tokenInfoMedia.getOauthClientId(), tokenInfoMedia.getTokenId());
		throw InvalidGrantException.forInvalidRefreshToken();
	}

	protected OAuth2UserAuthenticationContext getOAuth2UserAuthenticationContext(OAuth2AuthenticationContext oAuth2AuthenticationContext) {
		// Get-or-create: a new user context is attached to the parent so later writes through the
		// returned object are visible in it.
		OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext = oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext();
		if(oAuth2UserAuthenticationContext == null){
			oAuth2UserAuthenticationContext = new OAuth2UserAuthenticationContext();
			oAuth2AuthenticationContext.withOAuth2UserAuthenticationContext(oAuth2UserAuthenticationContext);
		}
		return oAuth2UserAuthenticationContext;
	}

	protected OAuth2ClientAuthenticationContext getOAuth2ClientAuthenticationContext(OAuth2AuthenticationContext oAuth2AuthenticationContext) {
		// Same get-or-create pattern for the client authentication context.
		OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = oAuth2AuthenticationContext.getoAuth2ClientAuthenticationContext();
		if(oAuth2ClientAuthenticationContext == null){
			oAuth2ClientAuthenticationContext = new OAuth2ClientAuthenticationContext();
			oAuth2AuthenticationContext.withOAuth2ClientAuthenticationContext(oAuth2ClientAuthenticationContext);
		}
		return oAuth2ClientAuthenticationContext;
	}

	@VisibleForTesting
	void setSaltedHashUtil(SaltedHashUtil saltedHashUtil) {
		this.saltedHashUtil = saltedHashUtil;
	}

	/**
	 * Always overwrites the threshold with the client's value, or the OAuth2Util default when the
	 * client has none, and returns an already completed future so it fits the thenCompose chain in
	 * grant.
	 */
	protected CompletableFuture<OAuth2AuthenticationContext> addTokenOverflowThreshold(final OAuth2AuthenticationContext oauth2AuthenticationContext, final OAuth2Client oAuth2Client) {

		OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = oauth2AuthenticationContext.getoAuth2ClientAuthenticationContext();

		// If the client has no token overflow threshold set, the default is used.
		int tokenOverflowThreshold = Optional.ofNullable(oAuth2Client.getTokenOverflowThreshold()).orElse(OAuth2Util.DEFAULT_TOKEN_OVERFLOW_THRESHOLD);

		// Creates the client authentication context when the subclass left it null, so later
		// stages can rely on it existing.
		if(oAuth2ClientAuthenticationContext == null)
			oauth2AuthenticationContext.setOAuth2ClientAuthenticationContext(
					new OAuth2ClientAuthenticationContext().withTokenOverflowThreshold(tokenOverflowThreshold));
		else
			oAuth2ClientAuthenticationContext.withTokenOverflowThreshold(tokenOverflowThreshold);

		return CompletableFuture.completedFuture(oauth2AuthenticationContext);
	}
}
