package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidCodeException;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthorizationCode;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.util.EncodedTokenFormat;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.crypto.utils.SaltedHashUtil;

import io.vertx.core.json.Json;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Nonnull
@Service
@Validated
public class OAuth2AuthorizationCodeService {
   private static final Logger log = LoggerFactory.getLogger(OAuth2AuthorizationCodeService.class);
   private static final int AUTH_CODE_SIZE = 24;
   private static final String AUTHCODE_IDENTIFIER_PREFIX = "authcode:";
   private OAuth2AuthorizationCodeDataService oAuth2AuthorizationCodeDataService;
   private SaltedHashUtil saltedHashUtil;
   ContextPassingExecutor executor;
   protected static final long EXPIRATION_TIME = TimeUnit.MINUTES.toMinutes(10);

   @Autowired
   OAuth2AuthorizationCodeService(OAuth2AuthorizationCodeDataService oAuth2AuthorizationCodeDataService,
                                  @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
      this.oAuth2AuthorizationCodeDataService = oAuth2AuthorizationCodeDataService;
      this.saltedHashUtil = new SaltedHashUtil();
      this.executor = executor;
   }

   /**
    * Build the OAuth2 authorization code to be consumed later.
    * @param tenantId tenantId for which the OAuth2 client's code belongs to
    * @param oauth2ClientId oauth2 client id to generate the authorization code for.
    * @param requestIdOptional to generate the code based on it
    * @param oAuth2AuthenticationContext to store in db.
    * @return Future of the encoded Authorization Code value
    */
   public CompletableFuture<String> generateAuthorizationCode(final String tenantId,
                                                              final String oauth2ClientId,
                                                              final Optional<String> requestIdOptional,
                                                              final OAuth2AuthenticationContext oAuth2AuthenticationContext) {
      return CompletableFuture.supplyAsync(() ->
              buildOAuth2AuthorizationCode(tenantId, oauth2ClientId, requestIdOptional, oAuth2AuthenticationContext),
              executor)

              .thenComposeAsync(authorizationCodePair ->
                      oAuth2AuthorizationCodeDataService.createAuthorizationCode(authorizationCodePair.getRight())
                              .thenApply(savedAuthorization ->
                                      new EncodedTokenFormat(savedAuthorization.getUuid(),
                                              authorizationCodePair.getLeft()).generateEncodedToken()),
                      executor);
   }

   /**
    * Validate and consume authorization code.
    * <p>
    * The code and the authentication context decoded from the code shall never be logged.
    * The authorization code is removed before the context is returned; a code that another call
    * removed first is invalid.
    *
    * @param tenantId     tenantId for which the OAuth2 client's code belongs to
    * @param oauth2ClientId Oauth2 Client to generate the code for
    * @param authorizationCodeValue returned to the OAuth2 client in authorizeResponse.code
    * @return OAuth2AuthenticationContext containing user and oauth2 client information
    * @throws com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidCodeException In case code already consumed or invalid for client
    */
   public CompletableFuture<OAuth2AuthenticationContext> consumeAuthorizationCode(final String tenantId,
                                                                                  final String oauth2ClientId,
                                                                                  final String authorizationCodeValue) {
      return CompletableFuture.supplyAsync(() -> EncodedTokenFormat.decodeEncodedToken(authorizationCodeValue), executor)

         .thenComposeAsync(authCodeFormat ->

            oAuth2AuthorizationCodeDataService.getAuthorizationCodeByUUID(tenantId, authCodeFormat.getUuid())

               .thenComposeAsync(authorizationCode ->
                  verifyHashedAuthorizationCode(tenantId, oauth2ClientId, authCodeFormat, authorizationCode), executor)

               .thenApplyAsync(validatedAuthCode -> {
                  String authContextString = validatedAuthCode.getOAuth2AuthenticationContext();

                  OAuth2AuthenticationContext authenticationContext =
                     Json.decodeValue(authContextString, OAuth2AuthenticationContext.class);

                  deleteAuthorizationCode(oauth2ClientId, validatedAuthCode);

                  log.debug("Authorization code successfully consumed for client:{}", oauth2ClientId);
                  return authenticationContext;
               }, executor), executor)

         .exceptionally(e -> {
            log.debug("Received invalid authorization code");
            throw InvalidCodeException.invalidCode();
         });
   }

   /**
    * Verify that the input Authorization code is the same as the stored hash.
    * The code and the authentication context decoded from the code shall never be logged.
    *
    * @param tenantId tenant used by the hashing utility
    * @param oauth2ClientId where the code was generated
    * @param authorizationCodeFormat from the request containing the code and its UUID
    * @param oAuth2AuthorizationCode that contains the id of the code and hash of the code
    * @return future of the stored authorization code if the code is valid
    * @throws com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidCodeException if the code does not match
    */
   private CompletableFuture<OAuth2AuthorizationCode> verifyHashedAuthorizationCode(String tenantId,
                                                                                    String oauth2ClientId,
                                                                                    EncodedTokenFormat authorizationCodeFormat,
                                                                                    OAuth2AuthorizationCode oAuth2AuthorizationCode) {
      return CompletableFuture.supplyAsync(() -> {
         if (!saltedHashUtil.verifyDataWithHash(
                 authorizationCodeFormat.getCode(),
                 oAuth2AuthorizationCode.getAuthorizationCode(),
                 AUTHCODE_IDENTIFIER_PREFIX + oauth2ClientId,
                 tenantId)) {

            log.warn("Authorization code validation failed. client:{}, tenant:{}, uuid:{}", oauth2ClientId, tenantId,
               oAuth2AuthorizationCode.getUuid());
            throw InvalidCodeException.invalidCode();
         }
         return oAuth2AuthorizationCode;
      },executor);
   }

   private void deleteAuthorizationCode(String oauth2ClientId, OAuth2AuthorizationCode oAuth2AuthorizationCode) {
      oAuth2AuthorizationCodeDataService.deleteAuthorizationCode(oAuth2AuthorizationCode)
                     .exceptionally(throwable -> {
                        log.warn("Failed to delete authorization code for client:{}", oauth2ClientId);
                        throw InvalidCodeException.invalidCode();
                     })
                     .thenAccept(unused ->
                        log.debug("Deleted authorization code for client:{}", oauth2ClientId)
                     ).join();
   }

   /**
    * When a requestId is present and the user token claims are available, the authCode is
    * deterministically generated from the requestId and the JTI of the user token:
    * the two are concatenated and their md5 hash is used as the AuthCode value.
    * Otherwise a random security token is used.
    *
    * The deterministic code is also used to derive a deterministic authCode UUID,
    * which is stored as the code's key.
    *
    * @return the authorization code value
    */
   @VisibleForTesting
   protected String generateAuthorizationCodeValue(Optional<String> requestIdOptional,
                                                   OAuth2UserAuthenticationContext userAuthenticationContext) {
      return requestIdOptional
         // fall back to a random code when the user token claims are missing
         .filter(none -> userAuthenticationContext.getUserTokenClaims() != null)

         // md5Hash is 32 char in hex
         .map(code -> DigestUtils.md5Hex(
            code + ":" + userAuthenticationContext.getUserTokenClaims().getJti()))
         
         .orElse(SecureRandomUtils.generateSecurityToken(AUTH_CODE_SIZE));
   }

   private Pair<String, OAuth2AuthorizationCode> buildOAuth2AuthorizationCode(String tenantId,
                                                                              String oauth2ClientId,
                                                                              Optional<String> requestIdOptional,
                                                                              OAuth2AuthenticationContext oAuth2AuthenticationContext) {
      OAuth2AuthorizationCode oAuth2AuthorizationCode = oAuth2AuthorizationCodeDataService.anOAuth2AuthorizationCode();

      String code = generateAuthorizationCodeValue(requestIdOptional,
        oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext());

      String saltedCode = saltedHashUtil.createSaltedHash(
                      code,
                      AUTHCODE_IDENTIFIER_PREFIX + oauth2ClientId,
                      tenantId,
                      saltedHashUtil.getIc(ACSServiceConstants.BASE_ITERATION_COUNT, ACSServiceConstants.RANGED_ITERATION_COUNT));

      String oauth2AuthContext = Json.encode(oAuth2AuthenticationContext);

      OAuth2AuthorizationCode authorizationCode = oAuth2AuthorizationCode
         .withTenantId(tenantId)
          .withUUID(requestIdOptional
             // derive a deterministic uuid from the code when a requestId is present
             .map(reqId -> UUID.nameUUIDFromBytes(code.getBytes()))
             .orElse(UUID.randomUUID()))
         .withAuthorizationCode(saltedCode)
         .withOAuth2AuthenticationContext(oauth2AuthContext)
         .withExpiration(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(EXPIRATION_TIME));

      log.info("Authorization code uuid:{}", authorizationCode.getUuid());

      return Pair.of(code, authorizationCode);
   }

}
