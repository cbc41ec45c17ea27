/*
 * Publishes newly issued OAuth2 tokens and, when needed, a password-cache expiry event. publish
 * first sends a token-add event holding the refresh token media, if any, and the access token
 * media; only after that completes does it decide whether to send the expiry event. A message goes
 * through the AWS messaging provider wrapped in a Vert.x circuit breaker, or through the REST
 * messaging provider. The AWS route is used only when that provider is present, and for token-add
 * events only when the restTokenPublishingEnabled global config is not true. If the breaker path
 * fails, the same message is republished over REST. Final failures are logged and rethrown as
 * TokenGenerationException, and the async steps run on the business operations executor.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.auth.TokenPasswordCacheExtensionEvent;
import com.vmware.vidm.accesscontrol.config.GlobalConfigProvider;
import com.vmware.vidm.accesscontrol.config.GlobalFlagProvider;
import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.accesscontrol.messageprovider.RestBasedMessagingProvider;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.resiliency.circuitbreaker.CircuitBreakers;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenInfoMediaAddEvent;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Vertx;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static io.vertx.core.json.Json.encode;
import static java.lang.Boolean.FALSE;
import static java.util.concurrent.CompletableFuture.supplyAsync;

@Service
@Nonnull
public class TokenPublisherService {

   private static final Logger log = LoggerFactory.getLogger(TokenPublisherService.class);

   /**
    * Every REST publish uses this topic, including the expiry events.
    */
   public static final String TOKEN_ADD_EVENTS_TOPIC = "Token-Add-Events";
   public static final String TOKEN_PASSWORD_CACHE_EXTENSION_EVENT = "Token-Password-Cache-Extension-Event";
   public static final boolean PUBLISH_FOR_ALL_TENANTS = true;

   /**
    * The breaker opens after 10 failures; a breaker-wrapped call that has not finished within 30
    * seconds counts as failed, and after 30 seconds open the breaker goes half-open to try calls
    * again.
    */
   private static final int CIRCUIT_BREAKER_MAX_FAILURES = 10;

   private static final long CIRCUIT_BREAKER_TIMEOUT =
           TimeUnit.SECONDS.toMillis(30); // 30 seconds timeout
   private static final long CIRCUIT_BREAKER_RESET_TIMEOUT =
           TimeUnit.SECONDS.toMillis(30); // time circuit remains open before half-open

   /**
    * May be null; when it is, every message goes over REST and the breaker is never used.
    */
   private final MessagingProvider tokenMessagingProviderAWS;
   /**
    * Must be a RestBasedMessagingProvider, because publishUsingRestBasedMessaging casts it; any
    * other type fails that cast at publish time.
    */
   private final MessagingProvider tokenMessagingProviderREST;
   private final ContextPassingExecutor executor;
   private final AuthProvider authProvider;
   private final TenantConfigProvider tenantConfigProvider;
   private final GlobalFlagProvider globalFlagProvider;
   /**
    * A single breaker guards both topics, so failures of token-add and expiry-event publishes
    * count toward the same limit.
    */
   private final CircuitBreaker breaker;
   private final GlobalConfigProvider globalConfigProvider;

   /**
    * When false, no expiry event is published for any grant type. The constructor sets it from the
    * same property that the field annotation also injects.
    */
   @Value("${accesscontrol.publish.access.token.ttl:true}")
   private boolean isPublishAccessTokenTTL;

   @Autowired
   public TokenPublisherService(
           @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
           @Qualifier("tokenAWSMessagingProvider") @Nullable MessagingProvider tokenMessagingProviderAWS,
           @Qualifier("tokenRESTMessagingProvider") MessagingProvider tokenMessagingProviderREST,
           @Value("${accesscontrol.publish.access.token.ttl:true}") boolean isPublishAccessTokenTTL,
           AuthProvider authProvider,
           GlobalFlagProvider globalFlagProvider,
           TenantConfigProvider tenantConfigProvider,
           GlobalConfigProvider globalConfigProvider) {

      this.executor = executor;
      this.authProvider = authProvider;
      this.tokenMessagingProviderAWS = tokenMessagingProviderAWS;
      this.tokenMessagingProviderREST = tokenMessagingProviderREST;
      this.isPublishAccessTokenTTL = isPublishAccessTokenTTL;
      this.globalFlagProvider = globalFlagProvider;
      this.tenantConfigProvider = tenantConfigProvider;
      this.globalConfigProvider = globalConfigProvider;

      // Initialize circuit breaker
      CircuitBreakerOptions circuitBreakerOptions = new CircuitBreakerOptions()
              .setMaxFailures(CIRCUIT_BREAKER_MAX_FAILURES)
              .setTimeout(CIRCUIT_BREAKER_TIMEOUT)
              .setResetTimeout(CIRCUIT_BREAKER_RESET_TIMEOUT)
              .setFallbackOnFailure(true);
      // Each service instance creates its own Vert.x instance for the breaker.
      this.breaker = CircuitBreaker.create("messagingCircuitBreaker", Vertx.vertx(), circuitBreakerOptions);

      // Registers logging for the open, half-open and close transitions.
      setCircuitBreakerStateHandlersAndFallback();
   }

   /**
    * Publishes a token to the Token Service and also publishes a token expiry event for password caching if it is needed.
    */
   public CompletableFuture<Void> publish(final GrantType grantType,
                                          final String tenantId,
                                          final OAuth2Client oAuth2Client,
                                          final OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                          final OAuth2Token oAuth2Token,
                                          final Optional<AuthProvider> authProviderOptional) {

      // The password-caching step runs only after the token-service publish succeeds; if that
      // publish fails, the step is skipped and the returned future fails.
      return publishToTokenService(tenantId, oAuth2Client, oAuth2AuthenticationContext, oAuth2Token, authProviderOptional)
              .thenComposeAsync(none -> publishForPasswordCaching(grantType, tenantId, oAuth2Token), executor);
   }

   private CompletableFuture<Boolean> shouldPublishForPasswordCache(final GrantType grantType,
                                                                    final String tenantId,
                                                                    OAuth2Token oAuth2Token) {

      // Example: an AUTHORIZATION_CODE grant with a refresh token id and the TTL flag on checks
      // isLauncherLive. If that is TRUE, the tenant's orgAlwaysCacheUserPassword setting decides;
      // if it is false or null, the result is true. A CLIENT_CREDENTIALS grant yields FALSE
      // without any lookup.
      if (isGrantTypeAuthorizationOrRefreshForTokenExpiryEvent(grantType, oAuth2Token)) {
         return globalFlagProvider.getValue("isLauncherLive")
                 .thenComposeAsync(isLauncherEnabled -> {
                    log.debug("Launcher enabled: {}", isLauncherEnabled);
                    if (Boolean.TRUE.equals(isLauncherEnabled)) {
                       return shouldPublishForTenant(tenantId);
                    }
                    return CompletableFuture.completedFuture(true);
                 }, executor);
      }
      return CompletableFuture.completedFuture(FALSE);
   }

   private CompletableFuture<Boolean> shouldPublishForTenant(final String tenantId) {
      return tenantConfigProvider.fetchTenantConfig(tenantId, "orgAlwaysCacheUserPassword")
              .thenApplyAsync(configValue -> {
                 log.debug("Password Cache enabled for {}:{}", tenantId, configValue);
                 // Boolean.valueOf yields true only for "true" in any letter case; null or any
                 // other text means no expiry event.
                 return Boolean.valueOf(configValue);
              }, executor);
   }

   protected CompletableFuture<Void> publishForPasswordCaching(final GrantType grantType,
                                                               final String tenantId,
                                                               final OAuth2Token oAuth2Token) {
      return shouldPublishForPasswordCache(grantType, tenantId, oAuth2Token)
              .thenComposeAsync(shouldPublish -> {
                 if (Boolean.TRUE.equals(shouldPublish)) {
                    return publishTokenExpiryEvent(grantType, tenantId, oAuth2Token);
                 } else {
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                 }
              }, executor);
   }

   private boolean isGrantTypeAuthorizationOrRefreshForTokenExpiryEvent(final GrantType grantType,
                                                                        final OAuth2Token oAuth2Token) {
      if (grantType == GrantType.AUTHORIZATION_CODE || grantType == GrantType.REFRESH_TOKEN) {
         // The token must carry a refresh token id and the TTL flag must be on; otherwise no
         // expiry event is sent.
         return oAuth2Token.getRefreshTokenId().isPresent() && isPublishAccessTokenTTL;
      } else {
         return false;
      }
   }

   private CompletableFuture<Void> publishTokenExpiryEvent(final GrantType grantType,
                                                           final String tenantId,
                                                           final OAuth2Token oAuth2Token) {
      // Used only for logging; the event itself gets the refresh token id only through the
      // ifPresent call below, so it is left unset when absent.
      final String refreshTokenId = oAuth2Token.getRefreshTokenId().orElse(null);
      log.debug("Publishing to expiry events topic. ParentId: {}, RefreshToken:{}, Access Token:{}, refreshExpiry:{}, accessExpiry:{}",
              oAuth2Token.getParentTokenId(), refreshTokenId, oAuth2Token.getAccessTokenInfoMedia().getTokenId(),
              oAuth2Token.getRefreshTokenExpiresIn(), oAuth2Token.getExpiresIn());

      // The event is built on the executor, and the expiry values are copied from the token as
      // given.
      return supplyAsync(() -> {
         final TokenPasswordCacheExtensionEvent tokenPasswordCacheExtensionEvent = new TokenPasswordCacheExtensionEvent();
         tokenPasswordCacheExtensionEvent
                 .withTenantId(tenantId)
                 .withParentTokenId(oAuth2Token.getParentTokenId())
                 .withAccessTokenExpiryInEpochSeconds(oAuth2Token.getExpiresIn())
                 .withRefreshTokenExpiryInEpochSeconds(oAuth2Token.getRefreshTokenExpiresIn())
                 .withGrantType(grantType.toString())
                 .withAccessTokenId(oAuth2Token.getAccessTokenInfoMedia().getTokenId());
         oAuth2Token.getRefreshTokenId().ifPresent(tokenPasswordCacheExtensionEvent::withRefreshTokenId);
         return tokenPasswordCacheExtensionEvent;
      }, executor).thenComposeAsync(tokenPasswordCacheExtensionEvent -> {

         Message payload = new Message(
                 encode(tokenPasswordCacheExtensionEvent),
                 "application/vnd.vmware.horizon.manager.token.expiry+json");

         // With AWS present the event goes through the breaker on the password-cache topic using
         // the injected authProvider; otherwise it goes over REST.
         if(tokenMessagingProviderAWS != null) {
            return publishWithCircuitBreaker(payload, TOKEN_PASSWORD_CACHE_EXTENSION_EVENT, Optional.of(authProvider));
         }
         return publishUsingRestBasedMessaging(Optional.of(authProvider), payload);
      }, executor).thenAccept(ignored -> {
      }).exceptionally(t -> {
         // The cause is cleansed and logged once here, then rethrown so the returned future fails
         // with a TokenGenerationException.
         final Throwable throwable = ExceptionUtils.cleanse(t);
         log.error("Publishing message failed for expiry notifications.", throwable);
         throw TokenGenerationException.failedTryingToPublishMessage(throwable);
      });
   }

   /**
    * Publishes a grant token.
    */
   protected CompletableFuture<Void> publishToTokenService(final String tenantId,
                                                           final OAuth2Client oAuth2Client,
                                                           final OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                                           final OAuth2Token oAuth2Token,
                                                           final Optional<AuthProvider> authProviderOptional) {
      // Skipped when the request context asks to skip adding the token or when there is no access
      // token media; the method then returns an already completed future.
      if (!oAuth2AuthenticationContext.getoAuth2RequestContext().isSkipAddToken()
              && oAuth2Token.getAccessTokenInfoMedia() != null) {

         log.debug("Publishing token for client:{}, tenant:{} to Token Service", oAuth2Client.getClientId(), tenantId);

         return publishTokenToTokenService(
                 tenantId,
                 oAuth2Token.getRefreshTokenInfoMedia(),
                 oAuth2Token.getAccessTokenInfoMedia(),
                 authProviderOptional);
      } else {
         log.debug("Skipped publishing token for client:{} tenant:{} to Token Service", oAuth2Client.getClientId(), tenantId);
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }
   }

   /**
    * Publishes a token.
    */
   protected CompletableFuture<Void> publishTokenToTokenService(final String tenantId,
                                                                final Optional<TokenInfoMedia> refreshTokenOptional,
                                                                final TokenInfoMedia accessToken,
                                                                final Optional<AuthProvider> authProviderOptional) {
      // The list puts the refresh token first, when present, then the access token, e.g. [refresh,
      // access] or just [access].
      return supplyAsync(() -> {
         final List<TokenInfoMedia> tokens = new ArrayList<>();
         refreshTokenOptional.ifPresent(tokens::add);
         tokens.add(accessToken);

         final TokenInfoMediaAddEvent tokenInfoMediaAddEvent = new TokenInfoMediaAddEvent()
                 .withTenantId(tenantId)
                 .withTokenInfoMediaList(tokens);

         return new Message(encode(tokenInfoMediaAddEvent), "application/vnd.vmware.vidm.token.add.event+json");
      }, executor).thenComposeAsync(message -> globalConfigProvider.getValue("restTokenPublishingEnabled", "false")
              .thenComposeAsync(restTokenPublishingEnabled -> {
                 // Boolean.parseBoolean accepts "true" in any letter case; anything else,
                 // including a missing value, keeps the AWS route when that provider exists.
                 if(tokenMessagingProviderAWS == null || Boolean.parseBoolean(restTokenPublishingEnabled)) {
                    return publishUsingRestBasedMessaging(authProviderOptional, message);
                 }

                 return publishWithCircuitBreaker(message, TOKEN_ADD_EVENTS_TOPIC, authProviderOptional);
              }, executor), executor)
              .thenAccept(ignored -> {
              }).exceptionally(t -> {
                 // The cause is cleansed and logged, then rethrown so callers see
                 // TokenGenerationException.
                 final Throwable throwable = ExceptionUtils.cleanse(t);
                 log.error("Publishing message to the messaging provider failed.", throwable);
                 throw TokenGenerationException.failedTryingToAddToTokenService(throwable);
              });
   }

   private CompletableFuture<Boolean> publishWithCircuitBreaker(Message message,
                                                                String tokenAddEventsTopic,
                                                                Optional<AuthProvider> authProviderOptional) {

      // Any failure reported by the breaker call, such as a publish error or a 30-second timeout,
      // triggers a REST publish of the same message. handleAsync yields a future of a future,
      // which thenCompose flattens, so a failure of the REST publish fails the returned future.
      return CircuitBreakers.executeWithBreaker(breaker, () -> publishWithMessaging(message, tokenAddEventsTopic), executor)
              .handleAsync((result, throwable) -> {
                 if (throwable != null) {
                    log.warn("Failed to add token to messaging queue, trying to add token with rest.",
                            ExceptionUtils.cleanseTop(throwable));

                    return publishUsingRestBasedMessaging(authProviderOptional, message);
                 }
                 return CompletableFuture.completedFuture(result);
              }, executor).thenCompose(res -> res);
   }

   private CompletableFuture<Boolean> publishWithMessaging(Message message, String tokenAddEventsTopic) {
      // Both publish paths map success to false; callers discard the Boolean.
      return tokenMessagingProviderAWS.publish(tokenAddEventsTopic, message)
              .thenApply(res -> false);
   }

   private CompletableFuture<Boolean> publishUsingRestBasedMessaging(Optional<AuthProvider> authProviderOptional,
                                                                     Message message) {
      // A caller-supplied AuthProvider overrides the injected one; the topic here is always
      // TOKEN_ADD_EVENTS_TOPIC.
      return ((RestBasedMessagingProvider) tokenMessagingProviderREST)
              .withAuthProvider(authProviderOptional.orElse(authProvider))
              .publish(TOKEN_ADD_EVENTS_TOPIC, message)
              .thenApply(res -> false);
   }

   /**
    * These handlers only log transitions and do not change how calls are routed.
    */
   private void setCircuitBreakerStateHandlersAndFallback() {
      // Log circuit breaker state changes
      this.breaker.openHandler(v -> log.warn("Circuit Breaker transitioned to OPEN state"))
              .halfOpenHandler(v -> log.warn("Circuit Breaker transitioned to HALF-OPEN state"))
              .closeHandler(v -> log.info("Circuit Breaker transitioned to CLOSED state"));
   }
}
