/*
 * Checks an OAuth2 authorize request against the registered client and the caller's session token,
 * off the calling thread. validate() starts on the supplied executor and chains the checks in a
 * fixed order: redirect URI, non-empty response type, flow type and nonce, the grant behind each
 * response type, prompt=login, token presence, scope, and finally max_age. The first check that
 * throws fails the returned future, and the later stages are skipped. Every check reads the
 * request, client and token held from the constructor, and on success the future completes with
 * that same client.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.FailedPromptException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ForceAuthException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidNonceException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRedirectUrlException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidResponseTypeException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidScopeException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UnauthorizedClientException;
import com.vmware.vidm.accesscontrol.model.AuthMethodInfo;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2FlowType;
import com.vmware.vidm.accesscontrol.model.OAuth2Prompt;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;

import io.vertx.core.json.jackson.DatabindCodec;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizeRequestValidator {

  private static final Logger log = LoggerFactory.getLogger(AuthorizeRequestValidator.class);
  private ContextPassingExecutor executor;
  private AuthorizeRequest authorizeRequest;
  private OAuth2Client oAuth2Client;
  private AuthToken authToken;

  private static final String CODE = "code";
  private static final String TOKEN = "token";
  private static final String GRANT_TYPE_CODE = "authorization_code";
  private static final String ID_TOKEN = "id_token";

  /**
   * Maps each accepted response_type to the grant the client must hold: "code" needs
   * "authorization_code", while "token" and "id_token" map to themselves; any other value has no
   * entry and is rejected as an invalid response type.
   */
  private static final Map<String, String> requestTypeGrantTypeMap =
      new ImmutableMap.Builder<String, String>()
          .put(CODE, GRANT_TYPE_CODE)
          .put(TOKEN, TOKEN)
          .put(ID_TOKEN, ID_TOKEN)
          .build();

  public AuthorizeRequestValidator(
      ContextPassingExecutor executor,
      AuthorizeRequest authorizeRequest,
      OAuth2Client oAuth2Client,
      AuthToken token) {

    this.executor = executor;
    this.authorizeRequest = authorizeRequest;
    this.oAuth2Client = oAuth2Client;
    this.authToken = token;
  }

  public CompletableFuture<OAuth2Client> validate() {

    // The order matters: the prompt=login stage runs before verifyUserAuthToken, so login is
    // forced even when no token exists. verifyUserAuthToken must come before validateScope and the
    // max-age stage, because both read authToken without a null check.
    return CompletableFuture.runAsync(this::validateRedirectUri, executor)
        .thenRun(this::validateEmptyResponseType)
        .thenRun(this::validateFlowType)
        .thenRun(
            () ->
                authorizeRequest
                    .getResponseType()
                    .forEach(this::validateGrantTypeForResponseType))
        .thenRun(
            () ->
                // If prompt is login, force authentication.
                {
                  // prompt=login forces re-authentication even when a valid session token is
                  // present.
                  if (OAuth2Prompt.LOGIN.toString().equals(authorizeRequest.getPrompt())) {
                    log.warn("Authorize request with prompt=login, Forcing login.");
                    throw new ForceAuthException();
                  }
                })
        .thenRun(this::verifyUserAuthToken)
        .thenRun(this::validateScope)
        .thenRun(
            () -> {
              // Runs last, so authToken is already known to be non-null with a non-blank token.
              if (timeToLoginBasedOnMaxAgeParam(authorizeRequest, authToken)) {
                log.info("Authorize request with max age : Session token expired.");
                throw new ForceAuthException();
              }
            })
        .thenApply(ignore -> oAuth2Client);
  }

  /**
   * With no usable token, prompt=none cannot fall back to showing a login page, so it fails with a
   * prompt error; any other prompt value gets an invalid-token error.
   */
  private void verifyUserAuthToken() {
    // check if there is token
    if (authToken == null || StringUtils.isBlank(authToken.getToken())) {
      // check if prompt None is requested
      if (OAuth2Prompt.NONE.toString().equals(authorizeRequest.getPrompt())) {
        log.warn("Authorize request : Suite Token is not present and prompt=None");
        throw new FailedPromptException();
      }
      log.warn("Authorize request : Suite Token is not present.");
      throw InvalidTokenException.tokenInValid();
    }
  }

  private void validateEmptyResponseType() {
    // An empty response type fails here, before the flow type or the per-type grant checks are
    // tried.
    if (authorizeRequest.getResponseType().isEmpty()) {
      log.warn("Authorize request : Response type is missing");
      throw InvalidResponseTypeException.missingResponseType();
    }
  }

  private void validateRedirectUri() {
    // validate redirect url
    if (!OAuth2ValidatorUtils.isValidRedirectUri(
        oAuth2Client.getRedirectUri(), authorizeRequest.getRedirectUri())) {
      log.warn(
          "Authorize request : Redirect url is invalid : {}", authorizeRequest.getRedirectUri());
      throw InvalidRedirectUrlException.invalidRedirectUrl(authorizeRequest.getRedirectUri());
    }
    // A client allowed the authorization_code grant must have a registered redirect URI; its
    // absence is reported as an invalid redirect with an empty URL.
    if (oAuth2Client.getGrantTypes().contains(GRANT_TYPE_CODE)
        && StringUtils.isBlank(oAuth2Client.getRedirectUri())) {
      log.error("Authorize request : Client's redirect uri is missing");
      throw InvalidRedirectUrlException.invalidRedirectUrl("");
    }
  }

  private void validateFlowType() {
    OAuth2FlowType flowType = authorizeRequest.getFlowType();

    // validate flow type
    if (flowType == null) {
      log.warn("Authorize request : Response type is invalid");
      throw InvalidResponseTypeException.invalidResponseType();
    } else {
      // validate nonce
      String encodedNonce = authorizeRequest.getEncodedNonce();
      // A nonce is required only for IMPLICIT and HYBRID flows; a request with a blank nonce and
      // any other flow type passes.
      if (StringUtils.isBlank(encodedNonce)
          && (flowType.equals(OAuth2FlowType.IMPLICIT) || flowType.equals(OAuth2FlowType.HYBRID))) {
        log.warn("Authorize request : Nonce is missing");
        throw InvalidNonceException.missingNonceException();
      }
    }
  }

  private void validateScope() {
    // An empty requested scope skips the check entirely. Otherwise the request passes if any one
    // non-blank effective scope is valid for the token. For example, if the effective scopes are
    // "openid" and "email" and only "email" passes isValidScope, the request is accepted.
    if (!authorizeRequest.getScope().isEmpty()) {
      Set<String> effectiveScopes =
          OAuth2ValidatorUtils.getEffectiveScopes(authorizeRequest.getScope(), oAuth2Client);
      // just one scope from the request needs match with scopes in auth token
      boolean matchedScope =
          effectiveScopes
              .stream()
              .anyMatch(
                  scope ->
                      StringUtils.isNotBlank(scope)
                          && OAuth2ValidatorUtils.isValidScope(scope, authToken));
      if (!matchedScope) {
        log.warn(
            "Scopes in request - {} did not match scopes in token - {}",
            authorizeRequest.getScope(),
            authToken.getScope());
        // If none of the scopes in the request matches with that of the token, throw exception
        throw InvalidScopeException.invalidScopes();
      }
    }
  }

  /**
   * Returns true only on success and throws in every other case; validate() discards the result
   * through forEach. Example: "code" maps to "authorization_code", which must be among the
   * client's authorized grants, or the call fails with an unauthorized-client error.
   */
  private boolean validateGrantTypeForResponseType(String responseType) {

    // validate grant type from response type by client
    log.info("response type : {}", responseType);
    String grantType = requestTypeGrantTypeMap.get(responseType);
    if (grantType == null) {
      log.warn("Authorize request : Response type is invalid");
      throw InvalidResponseTypeException.invalidResponseType();
    } else if (!OAuth2ValidatorUtils.isAuthorizedGrantType(oAuth2Client, grantType)) {
      log.warn(
          "Authorize request : Grant type is invalid, allowed grants : {}, grant : {}",
          oAuth2Client.getGrantTypes(),
          grantType);
      throw UnauthorizedClientException.unauthorizedResponseType();
    } else {
      return true;
    }
  }

  /**
   * Checks if the current authentication time has elapsed based on the max age parameter in the request.
   *
   * @param request - AuthRequest containing parameters such as maxAge, acrValues
   * @param authToken - AuthToken to check auth time.
   * @return true, if max age is provided and extended authentication time has elapsed.
   */
  private boolean timeToLoginBasedOnMaxAgeParam(AuthorizeRequest request, AuthToken authToken) {
    // A null or non-positive max_age never forces login. Example: maxAge 300 with no acr_values
    // and authTime 1000 gives a threshold of 1300; if the current time is 1301 seconds, the
    // session counts as expired and login is forced.
    Long maxAgeInSeconds = request.getMaxAge();
    if (maxAgeInSeconds != null && maxAgeInSeconds > 0) {
      Optional<Long> expirationTime = Optional.empty();

      // Expiry time depends on the acr in authrequest
      if (StringUtils.isNotBlank(request.getAcrValues())) {
        // Check if prior auth context is available
        expirationTime = getExpiryTimeForAuthMethod(authToken, request.getAcrValues());
      }

      // When acr_values matches a method in the token's auth context, that method's issuedAt
      // replaces the token's authTime as the base time; otherwise authTime is used.
      boolean isExpired =
          isAuthTimeExpired(
              expirationTime.orElse(authToken.getAuthTime()).longValue() + maxAgeInSeconds);
      log.debug(
          "Validating with maxAge param. AuthToken:{}, max-age in sec:{}, isExpired:{}",
          authToken.getAuthTime(),
          maxAgeInSeconds,
          isExpired);
      return isExpired;
    } else {
      return false;
    }
  }

  private boolean isAuthTimeExpired(long expirationTime) {
    // Times are compared in epoch seconds, so the base time plus maxAge must also be in seconds.
    // The comparison is strict: a threshold equal to now still counts as valid.
    long now = System.currentTimeMillis() / 1000; // to seconds
    return expirationTime < now;
  }

  /**
   * Returns the expiration time of the auth method to validate against the threshold.
   *
   * @param token AuthToken instance to get the auth methods from.
   * @param authMethod Auth method
   * @return expiration time of the auth method.
   */
  public Optional<Long> getExpiryTimeForAuthMethod(final AuthToken token, final String authMethod) {
    // Decode auth context
    List<AuthMethodInfo> existingMethods =
        DatabindCodec.decodeValue(token.getAuthContext(), new TypeReference<>() {});

    // A null decoded context gives an empty result, which makes the caller fall back to the
    // token's authTime.
    if (existingMethods == null) {
      return Optional.empty();
    } else {
      // The first entry whose method equals the requested value exactly, case included, wins. The
      // whole acr_values string is compared as one value.
      for (AuthMethodInfo authMethodInfo : existingMethods) {
        String authMtd = authMethodInfo.getAuthMethod();
        // If requested auth method is found, return the issuedAt time of that auth method.
        if (authMtd.equals(authMethod)) {
          return Optional.of(authMethodInfo.getIssuedAt());
        }
      }
    }
    return Optional.empty();
  }
}
