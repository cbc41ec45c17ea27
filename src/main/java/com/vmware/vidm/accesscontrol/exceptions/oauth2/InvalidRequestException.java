/*
 * Produces invalid_request OAuth2 errors for subject and actor tokens, token types and audience,
 * and for code challenge and code verifier checks. Every constructor fixes the error type to
 * INVALID_REQUEST and the metric category to user low-volume. The factories only choose a message
 * key, while the public constructors accept any key, or a message together with a cause.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class InvalidRequestException extends OAuth2Exception {

  public static final String INVALID_SUBJECT_TOKEN_TYPE = "invalid.subject.token.type";
  public static final String SUBJECT_TOKEN_MISSING = "subject.token.missing";
  public static final String ACTOR_TOKEN_MISSING = "actor.token.missing";
  public static final String TOKEN_TYPE_MISSING = "token.type.missing";
  public static final String AUDIENCE_MISSING = "audience.missing";
  public static final String TOKEN_TYPE_MISMATCH = "invalid.token.type";
  public static final String SUBJECT_TOKEN_MALFORMED = "subject.token.invalid";
  public static final String SUBJECT_TOKEN_VALIDATION_FAILED = "subject.token.invalid";
  public static final String CODE_CHALLENGE_REQUIRED = "code.challenge.required";
  public static final String CODE_CHALLENGE_METHOD_REQUIRED = "code.challenge.method.required";
  public static final String CODE_CHALLENGE_LENGTH_INVALID = "code.challenge.length.invalid";
  public static final String CODE_VERIFIER_REQUIRED = "code.verifier.required";
  public static final String CODE_VERIFIER_LENGTH_INVALID = "code.verifier.length.invalid";
  public static final String INVALID_PUBLIC_CLIENT_WITH_FEATURE_TURNED_OFF = "invalid.public.client.with.feature.off";

  /**
   * Keeps an underlying Throwable for callers that wrap a lower-level failure. The string goes to
   * the four-argument OAuth2Exception constructor and is named message rather than key, and no
   * factory below uses this form.
   */
  public InvalidRequestException(String message, Throwable cause) {
    super(OAuth2ErrorType.INVALID_REQUEST, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, message, cause);
  }

  /**
   * Public so callers can pass a key other than the constants here. Each factory below is a
   * shortcut that passes exactly one of the constants.
   */
  public InvalidRequestException(String localiztedMessageKey) {
    super(OAuth2ErrorType.INVALID_REQUEST, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, localiztedMessageKey);
  }

  public static InvalidRequestException forMalformedToken() {
    return new InvalidRequestException(SUBJECT_TOKEN_MALFORMED);
  }

  public static InvalidRequestException forFailedTokenValidation() {
    return new InvalidRequestException(SUBJECT_TOKEN_VALIDATION_FAILED);
  }

  public static InvalidRequestException forMissingToken() {
    return new InvalidRequestException(SUBJECT_TOKEN_MISSING);
  }

  public static InvalidRequestException forMissingActorToken() {
    return new InvalidRequestException(ACTOR_TOKEN_MISSING);
  }

  public static InvalidRequestException forMissingTokenType() {
    return new InvalidRequestException(TOKEN_TYPE_MISSING);
  }

  public static InvalidRequestException forMissingAudience() {
    return new InvalidRequestException(AUDIENCE_MISSING);
  }

  public static InvalidRequestException forTokenTypeMismatch() {
    return new InvalidRequestException(TOKEN_TYPE_MISMATCH);
  }

  public static InvalidRequestException forInvalidSubjectTokenType() {
    return new InvalidRequestException(INVALID_SUBJECT_TOKEN_TYPE);
  }

  /**
   * No factory here reports a code challenge that is present but wrong;
   * InvalidGrantException.forInvalidCodeChallenge reports that case with the invalid_grant type.
   */
  public static InvalidRequestException forAbsentCodeChallenge() {
    return new InvalidRequestException(CODE_CHALLENGE_REQUIRED);
  }

  public static InvalidRequestException forAbsentCodeChallengeMethod() {
    return new InvalidRequestException(CODE_CHALLENGE_METHOD_REQUIRED);
  }

  public static InvalidRequestException forInvalidCodeChallengeLength() {
    return new InvalidRequestException(CODE_CHALLENGE_LENGTH_INVALID);
  }

  public static InvalidRequestException forMissingCodeVerifier() {
    return new InvalidRequestException(CODE_VERIFIER_REQUIRED);
  }

  public static InvalidRequestException forInvalidCodeVerifierLength() {
    return new InvalidRequestException(CODE_VERIFIER_LENGTH_INVALID);
  }

  /**
   * Differs from InvalidGrantException.forInvalidPublicClient, which reports a public client as
   * invalid_grant. This factory uses invalid_request and a separate key for the case where the
   * PKCE feature is turned off.
   */
  public static InvalidRequestException forPublicClientWithPkceFeatureDisabled() {
    return new InvalidRequestException(INVALID_PUBLIC_CLIENT_WITH_FEATURE_TURNED_OFF);
  }
}
