/*
 * Authenticates a tenant's user by username and password, either against the tenant's single
 * active, non-provisioned OIDC identity provider using the OAuth2 password flow, or against the
 * tenant's LDAP directories when that provider is of LDAP type. A loading cache keyed per tenant
 * holds the OAuth2Auth provider paired with its identity provider. authenticate reads that pair
 * and branches on the provider type; for OIDC, loginWithRetry retries connection failures and, on
 * success, may create or update a just-in-time user from token or userinfo claims, keeping only
 * pre-provisioned groups. A completion hook records success and failure metrics. Cache entries are
 * dropped per tenant through invalidateCache and all at once when proxy settings change.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.federation.TenantValidationService;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;
import com.vmware.vidm.federation.gateway.UserGroupFederationDirectoryOperations;
import com.vmware.vidm.federation.idp.ActiveIdentityProviders;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.login.JitUserDomainMissingException;
import com.vmware.vidm.federation.login.LoginJitUserSaveService;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.oidc.OidcConfiguration;
import com.vmware.vidm.federation.oidc.OidcConfigurationService;
import com.vmware.vidm.federation.oidc.OidcUserInfoService;
import com.vmware.vidm.federation.utils.DomainUtils;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.http.proxy.DynamicProxyChangeListener;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryAuthenticationResponseMedia;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.ActiveDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;

import io.netty.channel.ConnectTimeoutException;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClosedException;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.oauth2.OAuth2Auth;
import io.vertx.ext.auth.oauth2.OAuth2FlowType;
import io.vertx.ext.auth.oauth2.OAuth2Options;
import io.vertx.ext.auth.oauth2.Oauth2Credentials;

import jakarta.annotation.PostConstruct;
import jakarta.validation.Valid;

import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@ParametersAreNonnullByDefault
@SuppressWarnings("squid:CallToDeprecatedMethod")
public class OidcPasswordGrantService extends OidcAuthenticationBaseService {
   private static final Logger log = LoggerFactory.getLogger(OidcPasswordGrantService.class);
   /**
    * Default scopes, used when the discovery document cannot be fetched or lists no scopes.
    */
   @VisibleForTesting
   protected static final List<String> PASSWORD_GRANT_REQUEST_SCOPES = Arrays.asList("openid", "profile", "email");
   /**
    * Upper bound for requested scopes: getScope keeps only scopes that appear in this list.
    */
   @VisibleForTesting
   protected static final List<String> PASSWORD_GRANT_REQUEST_SCOPES_WITH_GROUPS = Arrays.asList("openid", "profile", "email", "groups");
   /**
    * Key in the authenticated user's principal JSON that holds the access token used for the
    * userinfo lookup.
    */
   @VisibleForTesting
   protected static final String ACCESS_TOKEN_PRINCIPAL = "access_token";

   /** Tenant's active manual and embedded OIDC idp to be used for password grant login.
   * Only one such idp may be present - loading fails when none or several are configured.
   */
   protected LoadingCacheService<Pair<OAuth2Auth, IdentityProvider>> tenantOAuth2AuthCacheService;

   /**
    * Extra attempts made after a failed attempt on a retryable connection error; the default of 2
    * allows up to three calls to the IdP per login.
    */
   @Value("${federation.idp.oidc.retry.count:2}")
   private int idpRetryCount;

   private final MetricsPublisherUtil metricsPublisherUtil;
   private final TenantValidationService tenantValidationService;
   private final LdapDirectoryConfigService ldapDirectoryConfigService;
   private final LoginJitUserSaveService loginJitUserSaveService;
   private final UserGroupFederationDirectoryOperations userGroupFederationDirectoryOperations;
   private final OidcConfigurationService oidcConfigurationService;
   private final OidcUserInfoService oidcUserInfoService;
   private final ActiveDirectoryService activeDirectoryService;
   private final BrokerDirectoryService brokerDirectoryService;

   /**
    * Cache TTL and size, HTTP connection limit and timeout come from properties with defaults; the
    * HTTP settings and shared collaborators go to the base class.
    */
   @Autowired
   OidcPasswordGrantService(
       @Value("${federation.oidc.passwordgrant.auth.provider.cache.ttl.minutes:30}") int oidcAuthProviderCacheTtlMinutes,
       @Value("${federation.oidc.passwordgrant.auth.provider.cache.size:1000}") int oidcAuthProviderCacheSize,
       @Value("${federation.idp.oidc.passwordgrant.authentication.max.connections:100}") int httpMaxConnections,
       @Value("${federation.idp.oidc.passwordgrant.authentication.timeout.seconds:5}") int httpIdleTimeout,
       IdentityProviderService identityProviderService,
       Vertx vertx,
       @Qualifier("businessOperationsExecutorFederation")ContextPassingExecutor executor,
       DynamicProxyChangeListener dynamicProxyChangeListener,
       MetricsPublisherUtil metricsPublisherUtil,
       final TenantValidationService tenantValidationService,
       final LdapDirectoryConfigService ldapDirectoryConfigService,
       final LoginJitUserSaveService loginJitUserSaveService,
       final UserGroupFederationDirectoryOperations userGroupFederationDirectoryOperations,
       final OidcConfigurationService oidcConfigurationService,
       final OidcUserInfoService oidcUserInfoService,
       ActiveDirectoryService activeDirectoryService,
       BrokerDirectoryService brokerDirectoryService
   ) {

      super(httpMaxConnections, httpIdleTimeout, identityProviderService, vertx, executor, dynamicProxyChangeListener);
      this.activeDirectoryService = activeDirectoryService;
      this.brokerDirectoryService = brokerDirectoryService;
      this.tenantOAuth2AuthCacheService = createOAuth2AuthLoadingCacheService(oidcAuthProviderCacheTtlMinutes, oidcAuthProviderCacheSize);
      this.metricsPublisherUtil = metricsPublisherUtil;
      this.tenantValidationService = tenantValidationService;
      this.ldapDirectoryConfigService = ldapDirectoryConfigService;
      this.loginJitUserSaveService = loginJitUserSaveService;
      this.userGroupFederationDirectoryOperations = userGroupFederationDirectoryOperations;
      this.oidcConfigurationService = oidcConfigurationService;
      this.oidcUserInfoService = oidcUserInfoService;
   }

   @PostConstruct
   void postInit() {
      // Hands this instance to IdentityProviderService once the bean is constructed, so that
      // service can call back into it.
      identityProviderService.setOidcPasswordGrantService(this);
   }

   /**
    * Replaces the OAuth2Auth cache service, whose entries are keyed by "tenantId:idpType".
    */
   @VisibleForTesting
   void setTenantOAuth2AuthCacheService(LoadingCacheService<Pair<OAuth2Auth, IdentityProvider>> tenantOAuth2AuthCacheService){
      this.tenantOAuth2AuthCacheService = tenantOAuth2AuthCacheService;
   }

   /**
    * Cache misses are loaded asynchronously by loadOAuth2AuthByKey on the executor; entries expire
    * after the TTL in minutes and the cache holds at most cacheSize entries.
    */
   private LoadingCacheService<Pair<OAuth2Auth, IdentityProvider>> createOAuth2AuthLoadingCacheService(
      int oidcAuthProviderCacheTtlMinutes, int cacheSize) {
      log.info("Creating Tenant OAuth2Auth cache with ttl: {}, max size: {}", oidcAuthProviderCacheTtlMinutes, cacheSize);
      return new LoadingCacheService<>(this::loadOAuth2AuthByKey, Duration.ofMinutes(oidcAuthProviderCacheTtlMinutes), cacheSize, executor);
   }

   public CompletableFuture<Map<String, Object>> authenticate(String tenantId, @Valid OidcPasswordGrantRequest request) {
      // The username in the request is rewritten in place before any lookup, so both the LDAP and
      // OIDC paths see the normalized form.
      this.normalizedDomain(request);

      CompletableFuture<Map<String, Object>> response = loadOidcOauthProviderFromCache(tenantId).thenComposeAsync(oauth2AuthIdentityProviderPair -> {
         IdentityProvider identityProvider = oauth2AuthIdentityProviderPair.getRight();

         // An LDAP-type provider means password checking against the tenant's directories instead
         // of a token endpoint.
         if (identityProvider.getIdpType() == IdpType.LDAP) {
            return this.tenantValidationService.validateTenant(tenantId)
               .thenComposeAsync((v) -> this.ldapDirectoryConfigService.getAll(tenantId), this.executor).
               thenComposeAsync(dirConfigList -> {
                  //Converting it to activeCredentials, so that we can use same function for resolveLdapDirectoryConfig
                  ActiveDirectoryCredentials activeDirectoryCredentials = new ActiveDirectoryCredentials();
                  // Username and password are wrapped as ActiveDirectoryCredentials only so
                  // resolveLdapDirectoryConfig can pick the directory that matches them.
                  activeDirectoryCredentials.setUserIdentifier(request.getUsername());
                  activeDirectoryCredentials.setPassword(request.getPassword());
                  return this.ldapDirectoryConfigService.resolveLdapDirectoryConfig(dirConfigList,
                     activeDirectoryCredentials, tenantId).thenComposeAsync(dirConfigResult -> {
                        // Left is the matched directory config; right is an optional UPN suffix
                        // domain that ends up in the response map.
                        LdapDirectoryConfig dirConfig = dirConfigResult.getLeft();
                        // The config is loaded again by tenant and id; an empty result fails the
                        // chain with LdapDirectoryConfigNotFoundException.
                        return this.ldapDirectoryConfigService.get(dirConfig.getTenantId(), dirConfig.getUuid())
                        .thenApplyAsync((ldapDirectoryConfigOptional) -> ldapDirectoryConfigOptional
                        .orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(dirConfig
                        .getUuid()))), this.executor)
                        .thenComposeAsync((ldapDirectoryConfigWithSecret) -> {
                           // The user is looked up with the freshly loaded config, then a bind is
                           // made as that user's distinguished name with the supplied password; an
                           // exception from either step fails the chain.
                           LdapUser ldapUser = this.activeDirectoryService
                           .retrieveLdapUserByUserSearchAttribute(ldapDirectoryConfigWithSecret,
                              activeDirectoryCredentials);
                           this.activeDirectoryService.connectToLdap(dirConfig
                           .withBindDn(ldapUser.getDistinguishedName())
                           .withBindDnPassword(activeDirectoryCredentials.getPassword()));
                           // Reaching this line means lookup and bind did not throw; the outcome
                           // goes through processResponse together with the UPN suffix domain.
                           return CompletableFuture.completedFuture(processResponse (
                           new LdapDirectoryAuthenticationResponseMedia()
                           .withSuccess()
                           .withExternalId(ldapUser.getExternalId()), dirConfigResult.getRight()));
                     }); }, this.executor);
            })
            .exceptionally(ex -> { throw new OidcPasswordGrantInvalidCredentialsException(ex.getCause().getMessage());});
         }

         // Every non-LDAP provider is checked through the OAuth2 password grant.
         return login(oauth2AuthIdentityProviderPair.getLeft(), oauth2AuthIdentityProviderPair.getRight(), request);
      }, executor).whenComplete((data, ex) -> {
               // This hook only logs and counts metrics; the returned future carries the same
               // result or exception. Exceptions of other types are neither logged here nor
               // counted.
               if(null != ex){
                  // Failures from the async stages arrive wrapped, so the top is cleansed before
                  // the type checks below.
                  Throwable cleansedEx = ExceptionUtils.cleanseTop(ex);
                  if (cleansedEx instanceof  OidcPasswordGrantInvalidIdpConfigException ||
                      cleansedEx instanceof  OidcPasswordGrantIdpDownException ||
                      cleansedEx instanceof OidcAuthenticationException) {
                     // Configuration, IdP-down and generic authentication errors count as both a
                     // processing exception and an authentication failure; invalid credentials
                     // count only as a failure.
                     log.warn("Exception occurred while processing OIDC password grant response", ex.getCause());
                     metricsPublisherUtil.publishOidcPasswordGrantProcessingExceptionMetric();
                     metricsPublisherUtil.addOidcAuthenticationFailure();
                  } else if(cleansedEx instanceof  OidcPasswordGrantInvalidCredentialsException){
                     log.warn("Failing login. Error: {}", cleansedEx.getMessage());
                     metricsPublisherUtil.addOidcAuthenticationFailure();
                  }
               } else {
                  metricsPublisherUtil.addOidcAuthenticationSuccess();
               }
         }
      );
      return  response;
   }


   /**
    * Builds the LDAP success map with isEmbeddedIdp and isSuccessful, plus uPNSuffixMainDomain
    * only when a suffix was resolved; an unsuccessful status throws invalid credentials instead.
    */
   private Map<String, Object> processResponse (LdapDirectoryAuthenticationResponseMedia passwordLoginStatus, Optional<String> uPNSuffixDomain) {

      if(passwordLoginStatus.isSuccessfulAuth()) {
         Map<String, Object> result = new HashMap<>();
         result.put("isEmbeddedIdp", true);
         result.put("isSuccessful", passwordLoginStatus.isSuccessfulAuth());
         uPNSuffixDomain.ifPresent(s -> result.put("uPNSuffixMainDomain", s));
         return result;
      } else {
         throw new OidcPasswordGrantInvalidCredentialsException("Credentials Invalid");
      }
   }

   protected CompletableFuture<Pair<OAuth2Auth, IdentityProvider>> loadOidcOauthProviderFromCache(String tenantId) {
      log.debug("Getting Oidc Oauth Provider for Password Grant");
      // loadOAuth2AuthByKey completes with null on any load error; an empty result here becomes an
      // invalid IdP configuration error so callers see a typed failure.
      return tenantOAuth2AuthCacheService.get(getCacheKey(tenantId))
         .thenApply((oauth2AuthOptional) ->
            oauth2AuthOptional.orElseThrow(() -> {
               log.error("Failed to load Oidc OAuth Provider for Password Grant.");
               return new OidcPasswordGrantInvalidIdpConfigException("Failed to load Oidc OAuth Provider for Password Grant");
            })
         );
   }

   /**
    * Drops the tenant's cached provider so the next login rebuilds it from current IdP settings.
    */
   public void invalidateCache(String tenantId) {
      tenantOAuth2AuthCacheService.invalidate(getCacheKey(tenantId));
   }

   /**
    * The key is the tenant id, a colon, then IdpType.OIDC's string form, even when the tenant's
    * provider is LDAP; getIdentityProvider reads back only the part before the first colon.
    */
   private String getCacheKey(String tenantId) {
      StringBuilder builder = new StringBuilder();
      builder.append(tenantId).append(':').append(IdpType.OIDC);
      return builder.toString();
   }


   @VisibleForTesting
   CompletableFuture<Pair<OAuth2Auth, IdentityProvider>> loadOAuth2AuthByKey(String cacheKey){
      // Resolves the tenant's single eligible provider, then builds the matching OAuth2Auth.
      return getIdentityProvider(cacheKey).thenComposeAsync((identityProvider) -> {
         if (IdpType.LDAP.equals(identityProvider.getIdpType())) {
            // For LDAP no discovery or JWK loading happens: the client id is the embedded
            // profile's internal user identifier attribute and the token path is the default HTTP
            // host followed by the profile's authentication URL.
            OAuth2Auth oAuth2Auth = new VidmOAuth2AuthProviderImpl(this.vertx,
                  (new OAuth2Options())
                  .setClientId(identityProvider.getIdpEmbeddedProfile().getInternalUserIdentifierAttribute())
                  .setTokenPath(this.defaultHttpClientOptions.getDefaultHost() + identityProvider
                  .getIdpEmbeddedProfile().getAuthenticationUrl()));
            return CompletableFuture.completedFuture(Pair.of(oAuth2Auth, identityProvider));
         }

         // OIDC providers are created for the PASSWORD flow and have their JWK keys loaded before
         // being cached with the identity provider.
         return createOidcOauthProvider(identityProvider).thenCompose(this::loadJwkKeys).thenApply((oauth2) -> Pair.of(oauth2, identityProvider));
      },this.executor).exceptionally((ex) -> {
         // Any failure, including none or several eligible providers, is logged with the key and
         // turned into a null result instead of a failed future.
         log.error("Could not load OAuth2Auth from loadingCache for key: {}", cacheKey, ex);
         return null;
      });
   }

   private CompletableFuture<IdentityProvider> getIdentityProvider(String cacheKey) {
      // For a key like "t1:OIDC" the parts are "t1" and the type; only the tenant part is used.
      String[] cacheKeyParts = cacheKey.split(":");
      if (cacheKeyParts.length < 2) {
         throw new IllegalArgumentException("Invalid cache key provided");
      } else {
         String tenantId = cacheKeyParts[0];
         // All active providers of the tenant are fetched and narrowed to exactly one on the
         // executor.
         return this.identityProviderService.getActiveIdentityProviders(tenantId).
            thenApplyAsync(this::retrieveActiveManualOidcIdp, this.executor);
      }
   }

   private IdentityProvider retrieveActiveManualOidcIdp(ActiveIdentityProviders activeIdps) {
      List<IdentityProvider> idpList = activeIdps.getIdentityProviders().stream()
         .filter(this::isThirdPartyIdpTypeManualOidcOrEmbedded)
         .collect(Collectors.toList());

      // Exactly one eligible provider must exist; zero or more than one is a configuration error,
      // since the login path has no way to choose.
      if (CollectionUtils.isEmpty(idpList)) {
         log.error("OIDC Identity Provider for Password Grant not found");
         throw new OidcPasswordGrantInvalidIdpConfigException("OIDC Identity Provider for Password Grant not found");
      } else if (idpList.size() > 1) {
         log.error("Multiple OIDC Identity Providers for Password Grant configured");
         throw new OidcPasswordGrantInvalidIdpConfigException("Multiple OIDC Identity Providers for Password Grant configured");
      }else{
         return idpList.get(0);
      }
   }

   private boolean isThirdPartyIdpTypeManualOidcOrEmbedded(IdentityProvider idp) {
      // Eligible means OIDC or LDAP type and not marked PROVISIONED; a provider with no
      // provisioned type passes.
      return (IdpType.OIDC.equals(idp.getIdpType()) || IdpType.LDAP.equals(idp.getIdpType())) &&
         !ProvisionedType.PROVISIONED.equals(idp.getProvisionedType());
   }

   protected CompletableFuture<OAuth2Auth> createOidcOauthProvider(IdentityProvider identityProvider) {
      // Fixes the base class factory to the OAuth2 password flow.
      return super.createOidcOauthProvider(identityProvider, OAuth2FlowType.PASSWORD);
   }

   /**
    * Performs password grant based login
    *
    * @param oauth2 initialised oauth2 provider
    * @param identityProvider identity provider definition
    * @param oidcPasswordGrantRequest PasswordGrantRequest with username/password
    * @return Future completing with login result
    */
   private CompletableFuture<Map<String, Object>> login(OAuth2Auth oauth2, IdentityProvider identityProvider, OidcPasswordGrantRequest oidcPasswordGrantRequest){
      // Starts with the full retry budget from idpRetryCount.
      return loginWithRetry(oauth2, identityProvider, oidcPasswordGrantRequest, idpRetryCount);
   }

   /**
    * Attempts login to pre-configured IdP using passed in username/password
    * Retries on transient connection errors (HttpClosedException, ClosedChannelException,
    * ConnectException) up to idpRetryCount times.
    *
    * @return Future completing with the pass-through claims of the id token
    */
   private CompletableFuture<Map<String, Object>> loginWithRetry(OAuth2Auth oauth2, IdentityProvider identityProvider,
      OidcPasswordGrantRequest oidcPasswordGrantRequest, int remainingRetries) {
      // Completed by hand from the Vert.x callback below, either directly or from the outcome of a
      // nested retry.
      CompletableFuture<Map<String, Object>> jsonObjectCompletedFuture = new CompletableFuture<>();

      Oauth2Credentials usernamePasswordCredentials = new Oauth2Credentials()
            .setUsername(oidcPasswordGrantRequest.getUsername())
            .setPassword(oidcPasswordGrantRequest.getPassword())
            .setScopes(getScope(identityProvider))
            .setFlow(OAuth2FlowType.PASSWORD);

      oauth2.authenticate(usernamePasswordCredentials, authenticateResp -> {
         if (authenticateResp.failed()) {
            Throwable cause = authenticateResp.cause();
            String errorMessage = cause.getMessage();
            // Netty's ConnectTimeoutException is a ConnectException, so connect timeouts are
            // retried as well and reach the IdP-down mapping below only once retries run out.
            boolean isRetryable = (cause instanceof HttpClosedException) ||
                                  (cause instanceof ClosedChannelException) ||
                                  (cause instanceof ConnectException);

            // With remainingRetries 2, a first closed connection retries with 1, a second with 0,
            // and a third failure falls through to error translation.
            if (remainingRetries > 0 && isRetryable) {
               log.warn("Retrying OAuth2 authentication (attempts remaining: {}) due to connection error: {}",
                     remainingRetries, errorMessage);
               // The nested attempt already translates its own errors, so its result or exception
               // is copied onto this future unchanged.
               loginWithRetry(oauth2, identityProvider, oidcPasswordGrantRequest, remainingRetries - 1)
                     .thenAccept(jsonObjectCompletedFuture::complete)
                     .exceptionally(ex -> {
                        jsonObjectCompletedFuture.completeExceptionally(ex);
                        return null;
                     });
            } else {
               log.error("Access Token Error", cause);
               // Defaults to a generic authentication error; the checks below replace it with a
               // more specific type.
               Exception translatedException = new OidcAuthenticationException(errorMessage);

               if (cause instanceof ConnectTimeoutException) {
                  translatedException = new OidcPasswordGrantIdpDownException(errorMessage);
               } else if (StringUtils.startsWithIgnoreCase(errorMessage, "Bad Request") ||
                          StringUtils.containsIgnoreCase(errorMessage, "\"statusCode\":400") ||
                          StringUtils.containsIgnoreCase(errorMessage, "invalid_grant")) {
                  translatedException = new OidcPasswordGrantInvalidCredentialsException(errorMessage);
               }

               jsonObjectCompletedFuture.completeExceptionally(translatedException);
            }
         } else {
            Optional<String> domainHintFromRequest = getDomainFromUserName(Optional.of(usernamePasswordCredentials.getUsername()));
            User user = authenticateResp.result();
            // Either token may be absent; the id token comes from the user's attributes and the
            // access token from its principal.
            Optional<JsonObject> idTokenOpt = Optional.ofNullable(user.attributes().getJsonObject("idToken"));
            Optional<String> accessTokenOpt = Optional.ofNullable(user.principal().getString(ACCESS_TOKEN_PRINCIPAL));
            // JIT failures reach the returned future through completeExceptionally, so a
            // credential success can still end as a failed login.
            createOrUpdateJitUserIfNeeded(idTokenOpt, accessTokenOpt, identityProvider, domainHintFromRequest)
                  .thenApply(jsonObjectCompletedFuture::complete)
                  .exceptionally(jsonObjectCompletedFuture::completeExceptionally);
            // Logged as soon as the IdP accepts the credentials, before the JIT user work
            // finishes.
            log.info("SUCCESS: OAuth2 Password Grant login against Identity Provider");
         }
      });

      return CompletableFutures.withContext(jsonObjectCompletedFuture, executor);
   }

   @Override
   protected void onProxySettingsChanged() {
      // Invalidate cached oauth2 provider
      this.tenantOAuth2AuthCacheService.invalidateAllEntries();
   }

   private CompletableFuture<Map<String, Object>> createOrUpdateJitUserIfNeeded(Optional<JsonObject> idTokenOpt,
         Optional<String> accessTokenOpt,
         IdentityProvider identityProvider, Optional<String> domainHint) {
      // Pass-through claims come only from the id token; with no id token the result is an empty
      // map.
      Map<String, Object> passthroughClaimsFromToken = idTokenOpt.map(idToken ->
                  OidcIdTokenClaimsParser.fetchPassThroughClaims(idToken,  identityProvider.getIdpOidcProfile()))
            .orElseGet(Collections::emptyMap);
      // Without JIT the login result is just the pass-through claims and no user is written.
      if (!identityProvider.getJitEnabled()) {
         return CompletableFuture.completedFuture(passthroughClaimsFromToken);
      }

      IdpOidcProfile oidcProfile = identityProvider.getIdpOidcProfile();
      // Order matters: claims are resolved first, then turned into a user context, filtered to
      // pre-provisioned groups, and saved; the saved user's id is discarded and the pass-through
      // claims are returned.
      return fetchUserInfoClaimsIfRequired(accessTokenOpt, idTokenOpt, identityProvider)
            .thenCompose(userInfo -> buildUserContextFromTokenClaims(oidcProfile, userInfo, domainHint))
            .thenCompose(userContext -> applyPreProvisionedGroups(userContext, identityProvider.getTenantId(), identityProvider))
            .thenCompose(userContext ->  loginJitUserSaveService.createOrUpdateJitUser(identityProvider.getTenantId(), userContext))
            .thenCompose(userId -> CompletableFuture.completedFuture(passthroughClaimsFromToken));
   }

   /**
    * Groups may not be present in id_token.
    * In such cases oidc_user_info service should be invoked to fetch the complete list of groups
    *
    * @param accessTokenOpt accessToken in response
    * @param idTokenOpt id token in response
    * @param identityProvider identity provider definition
    * @return CompletionStage holding groups claim
    */
   private CompletableFuture<Map<String, Object>> fetchUserInfoClaimsIfRequired(Optional<String> accessTokenOpt, Optional<JsonObject> idTokenOpt, IdentityProvider identityProvider) {
      // Id token claims are used only when they already carry a non-empty groups claim; otherwise
      // the userinfo endpoint is called with the access token.
      if (idTokenOpt.isPresent()) {
         Map<String, Object> claims = idTokenOpt.get().getMap();
         List<String> groupsClaim = OidcIdTokenClaimsParser.getGroupsClaim(identityProvider.getIdpOidcProfile(), claims);
         if (CollectionUtils.isNotEmpty(groupsClaim)) {
            return CompletableFuture.completedFuture(claims);
         }
      }

      // When groups are missing and no access token exists, OidcAuthenticationException is thrown
      // directly, even if an id token was present.
      return accessTokenOpt
            .map(accessToken ->
                  oidcUserInfoService.fetchOidcUserInfoClaims(identityProvider, accessToken))
            .orElseThrow(() -> new OidcAuthenticationException("No Id-Token or Access Token in Oidc Authentication response."));
   }

   /**
    *
    * @param tokenClaims parsed claims from id_token
    * @return UserContext created from claims
    */
   private CompletableFuture<UserContext> buildUserContextFromTokenClaims(IdpOidcProfile oidcProfile, Map<String, Object> tokenClaims, Optional<String> domainHint) {
      // verify nameId attribute
      Optional<String> nameIdOptional = Optional.ofNullable((String) tokenClaims.get(oidcProfile.getOpenIdUserIdentifierAttribute()));
      // The configured OpenID user identifier claim is required; without it the user context
      // cannot be built.
      if (nameIdOptional.isEmpty()) {
         return CompletableFuture.failedFuture(
               new OidcAuthenticationException("ID Token did not return expected nameId claim " +
                     oidcProfile.getOpenIdUserIdentifierAttribute()));
      }
      // Username comes from the claim mapped to "userName" when that claim is present, else from
      // the name id.
      String userNameMappedAttribute = oidcProfile.getOidcUserAttributeMapping().get("userName");
      String username = userNameMappedAttribute != null && tokenClaims.get(userNameMappedAttribute) != null
            ? tokenClaims.get(userNameMappedAttribute).toString() : null;
      if(username == null) {
         username = nameIdOptional.get();
      }

      Optional<String> domainOptional = getDomainFromUserName(nameIdOptional);
      if (domainOptional.isEmpty()) {
         domainOptional = Optional.ofNullable(tokenClaims.get("domain") != null ? tokenClaims.get("domain").toString(): null);
         if (domainOptional.isEmpty()) {
            domainOptional = domainHint;
         }
      }

      // A JIT user cannot be saved without a domain, so the chain fails with
      // JitUserDomainMissingException.
      if (domainOptional.isEmpty()) {
         return CompletableFuture.failedFuture(new JitUserDomainMissingException());
      }


      // ExternalId is the configured internal identifier claim when set, falling back to the name
      // id if that claim is missing from the token.
      String externalIdValue = oidcProfile.getInternalUserIdentifierAttribute() != null ?
               tokenClaims.getOrDefault(oidcProfile.getInternalUserIdentifierAttribute(),
               nameIdOptional.get()).toString() : nameIdOptional.get();
      // Group membership is enabled only when a "groups" mapping exists, though the groups claim
      // is parsed either way.
      String groupsAttrName = oidcProfile.getOidcUserAttributeMapping().get("groups") != null ?
            oidcProfile.getOidcUserAttributeMapping().get("groups") : null;
      List<String> groupNames = OidcIdTokenClaimsParser.getGroupsClaim(oidcProfile, tokenClaims);

      UserContext userContext = new UserContext.Builder()
            .withIsJustInTimeUser(true)
            .withUsername(extractUserNameWithoutDomain(username))
            .withDomain(domainOptional.get())
            .withGroupMembershipEnabled(groupsAttrName != null)
            .withGroupMembership(groupNames)
            .withUserAttribute("ExternalId", externalIdValue)
            .build();
      return CompletableFuture.completedFuture(userContext);
   }

   private Optional<String> getDomainFromUserName(Optional<String> nameId) {
      return nameId.isPresent() ? nameId
            .map(userId -> StringUtils.substringAfterLast(userId, "@"))
            .filter(StringUtils::isNotBlank) : Optional.empty();
   }

   private CompletableFuture<UserContext> applyPreProvisionedGroups(UserContext user, String tenant, IdentityProvider identityProvider) {
      final String domain = user.getDomain().orElse(null);
      // Only a user with a domain can be matched to a directory; otherwise the context passes
      // through unchanged.
      if (domain != null) {
         // The directory for the user's domain is found first, then its pre-provisioned groups are
         // used to filter the user's groups.
         return  getDirectoryIDForDomain(tenant, domain,identityProvider.getDirectoryIds()).thenCompose(directoryId->
            userGroupFederationDirectoryOperations.getBrokerDirectoryPreProvisionedGroup(tenant, directoryId, domain)
            .thenApply(groups -> allowPreProvisionedGroupsOnly(groups, user))
            .thenApply(UserContext.class::cast)
         );
      }

      return CompletableFuture.completedFuture(user);
   }

   /*
    * Step 1 : Get all directories of idp
    * Step 2 : If idp contains only one directory return that directoryId
    * Step 3 : if idp contains multiple directories, get BrokerDirectory for each directory id and corresponding domain for that brokerDirectory
    * Step 4 : Compare Domains with User domain, and return the BrokerDirectory which contains user domain
    */
   private CompletableFuture<UUID> getDirectoryIDForDomain(String tenantId, String domain, List<UUID> directoryIds){

      // With one directory its id is returned without checking the domain against it.
      if(directoryIds.size() == 1)
         return CompletableFuture.completedFuture(directoryIds.get(0));

      // Null ids are skipped and every remaining directory is fetched at once; with an empty id
      // list nothing matches and the lookup below fails with JitUserDomainMissingException.
      List<CompletableFuture<BrokerDirectory>> directoryFutures = directoryIds.stream()
            .filter(Objects::nonNull)
            .map(directoryId -> brokerDirectoryService.get(tenantId,directoryId))
            .collect(Collectors.toList());

      // allOf fails if any single fetch fails, failing the whole lookup.
      CompletableFuture<Void> allFutures =
            CompletableFuture.allOf(directoryFutures.toArray(new CompletableFuture<?>[directoryFutures.size()]));

        // join does not block here because allOf has already completed every future.
        CompletableFuture<List<BrokerDirectory>> allDirectoryMedias = allFutures.thenApply( future -> directoryFutures.stream()
                 .map(CompletableFuture::join)
                 .collect(Collectors.toList())
         );

      return allDirectoryMedias.thenApply( directoryMedias -> getDirectoryIdMatchingDomain(domain, directoryMedias));
    }

   private UUID getDirectoryIdMatchingDomain(String domain, List<BrokerDirectory> directories) {

      // The first directory whose domain names include the user's domain, compared exactly and
      // case-sensitively, wins.
      Optional<BrokerDirectory> directory = directories.stream().filter(
              currentDirectory ->
                      currentDirectory.getDirectory().getDomains().stream().map(Domain::getName).toList().contains(domain)
              ).findFirst();

      // No matching directory means the user's domain cannot be placed, so
      // JitUserDomainMissingException is thrown.
      return directory.map(
              currentDirectory -> currentDirectory.getDirectory().getId()
      ).orElseThrow(JitUserDomainMissingException::new);
   }

   @SuppressWarnings("squid:S1612")
   private UserContext allowPreProvisionedGroupsOnly(Optional<Set<String>> preProvisionedGroupsOptional,
         UserContext user) {
      // An empty optional means no pre-provisioned group list, so all of the user's groups are
      // kept; a present but empty set removes every group.
      if (preProvisionedGroupsOptional.isEmpty()) {
         return user;
      }

      Set<String> preProvisionedGroups = preProvisionedGroupsOptional.get();
      List<String> allowedGroups = user.getGroupMembership().stream()
            .map(this::extractGroupName)
            .filter(preProvisionedGroups::contains)
            .collect(Collectors.toList());

      return user.withGroupMembership(allowedGroups);
   }

   private String extractGroupName(String name) {
      return name.lastIndexOf('@') >= 0 ? name.substring(0, name.lastIndexOf('@')) : name;
   }

   private String extractUserNameWithoutDomain(String name) {
      // Same cut as extractGroupName, applied to usernames.
      return name.lastIndexOf('@') >= 0 ? name.substring(0, name.lastIndexOf('@')) : name;
   }

   private List<String> getScope(IdentityProvider identityProvider) {

      // A failed discovery fetch falls back to the default scopes instead of failing the login.
      CompletableFuture<List<String>> scopesSupported = oidcConfigurationService.fetchOidcConfiguration(identityProvider)
            .thenApply(OidcConfiguration::getScopesSupported)
            .exceptionally(ex -> PASSWORD_GRANT_REQUEST_SCOPES);

      // Blocks the calling thread until discovery completes.
      List<String> scopes = scopesSupported.join();
      // A null or empty scopes list is replaced by a mutable copy of the defaults.
      if (org.apache.commons.collections.CollectionUtils.isEmpty(scopes)) {
         scopes = new ArrayList<>(PASSWORD_GRANT_REQUEST_SCOPES);
      }
      // Keeps only known scopes; discovery listing "openid", "email", "offline_access" and
      // "groups" yields "openid", "email" and "groups".
      scopes.retainAll(PASSWORD_GRANT_REQUEST_SCOPES_WITH_GROUPS);

      return scopes;
   }

   private void normalizedDomain(OidcPasswordGrantRequest request) {

      // Only the left part of the normalized pair is kept, and it replaces the request's username.
      Pair<String, String> normalizedDomain = DomainUtils.normalizeDomain(request.getUsername(), null);
      request.setUsername(normalizedDomain.getLeft());
   }
}
