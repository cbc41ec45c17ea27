/*
 * Holds shared constants for the access control service: service and use-case names, feature flag
 * names, validation message keys, size limits for request inputs, query parameter names and the
 * list of privileged scope strings. Every member is static final, and the class cannot be
 * instantiated.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.Scope;

import java.util.List;

public class ACSServiceConstants {
  public static final int BASE_ITERATION_COUNT = 10_000;
  public static final int RANGED_ITERATION_COUNT = 4_000;

  public static final int OTA_SIZE = 64;

  public static final String SERVICE_NAME = "accesscontrol";
  public static final String TOKEN_USECASE = "token";
  public static final String AUTHORIZE_USECASE = "authorize";
  public static final String ACS_MESSAGING_PROVIDER = "acs_messaging_provider";
  public static final String ACS_MESSAGING_PROVIDER_FOR_SAAS = "acs_messaging_provider_for_saas";
  public static final String INPUT_VALIDATION_FEATURE_FLAG = "inputValidationFeatureFlag";
  public static final String ACS = "acs";

  /**
   * These dotted lowercase strings are error keys, not user-facing text, so renaming one changes
   * the key any lookup of it receives.
   */
  public static final String INVALID_ACTIVATION_CODE = "activation.code.invalid";
  public static final String INVALID_CLIENT_ID = "oauth2.client.invalid.id";
  public static final String INVALID_DOMAIN = "domain.invalid";
  public static final String INVALID_USERNAME = "username.invalid";
  public static final String INVALID_LOGIN_HINT = "login.hint.invalid";
  public static final String INVALID_NONCE = "nonce.invalid.length";
  public static final String INVALID_PROMPT = "prompt.invalid";
  public static final String INVALID_SEARCH_TERM = "oauth2.client.invalid.search.term";
  public static final String INVALID_TENANT_SEARCH_TERM = "tenant.invalid.search.term";
  public static final String INVALID_CODE_CHALLENGE = "code.challenge.invalid";
  public static final String INVALID_CODE_CHALLENGE_METHOD = "code.challenge.method.invalid";
  public static final String INVALID_CODE_VERIFIER = "code.verifier.invalid";
  public static final String INVALID_MAX_AGE = "max.age.invalid";
  public static final String INVALID_ACR_VALUES = "acr.values.invalid";
  public static final String INVALID_STATE = "state.invalid.length";
  public static final String INVALID_AUTH_HEADER = "invalid.auth.header";
  public static final String PROCESSED = "processed";
  public static final String INVALID_PROCESSED_FLAG = "invalid.processed.flag";
  public static final String INVALID_CLIENT_SECRET = "client.secret.invalid";
  public static final String INVALID_PASSWORD_LENGTH = "password.invalid.length";
  public static final String INVALID_ASSERTION = "assertion.invalid";
  public static final String INVALID_SUBJECT_TOKEN_TYPE = "invalid.subject.token.type";
  public static final String INVALID_ACTOR_TOKEN_TYPE = "invalid.actor.token.type";
  public static final String INVALID_REQUESTED_TOKEN_TYPE = "invalid.requested.token.type";
  public static final String SUBJECT_ID_NULL_KEY = "subject.id.null";
  public static final String INVALID_SUBJECT_TYPE = "subject.type.invalid";

  /** The allowed chars are A-Z, a-z, 0-9, +, /, -, _, =, and . for JSON Web Tokens (JWT). */
  public static final String JWT_ALLOWED_CHARS = "a-zA-Z0-9+/\\-_=.";

  /** ID Token hint safe length for GET requests. */
  public static final int ID_TOKEN_HINT_LENGTH_GET_REQUEST = 3900;

  /**
   * A POST body can carry a longer ID token hint than a GET query string, so this limit is above
   * the 3900 allowed for GET.
   */
  public static final int ID_TOKEN_HINT_LENGTH_POST_REQUEST = 8000;
  public static final int OPEN_ID_LOGOUT_STATE_LENGTH = 2048;
  public static final int LOGOUT_REDIRECT_URI_LENGTH = 2048;

  /**
   * Client search terms may be up to 100 characters, while tenant search terms are capped
   * separately at 63.
   */
  public static final int MAX_LENGTH_OF_SEARCH_TERM = 100;
  public static final int MAX_LENGTH_OF_TENANT_SEARCH_TERM = 63;

  public static final int TENANTS_MAX_PAGE_SIZE = 25;

  public static final String QUERY_PARAMETER_BLOCKER_FLAG = "queryParameterBlockerFlag";

  public static final String EXPAND_QUERY_PARAMETER = "expand";
  public static final String SORT_BY_QUERY_PARAMETER = "sortBy";
  /**
   * The list is built once at class initialization from the Scope enum's toString values, and
   * List.of makes it unmodifiable, so adding a scope at runtime throws
   * UnsupportedOperationException.
   */
  public static final List<String> PRIVILEGED_SCOPES = List.of(
      Scope.ADMIN.toString(),
      Scope.OPERATOR.toString(),
      Scope.SYSTEM.toString(),
      Scope.CROSS_TENANT.toString());
  public static final String CLOUD_CSP = "CLOUD_CSP";

  public static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json;charset=UTF-8";

  public static final String ACS_CONFIG_ENCRYPTER = "acsConfigEncrypter";
  public static final String SCIM_2_SEARCH = "scim2-search";
  public static final String SCIM_2_GET = "scim2-get";
  public static final String SCIM_2_MODIFY = "scim2-modify";
  public static final String INVALID_TOKEN_FORMAT_TYPE = "invalid.token.format.type";

  /**
   * Throwing here, rather than only hiding the constructor, also blocks creating an instance
   * through reflection.
   */
  private ACSServiceConstants() {
    throw new IllegalStateException("Utility class");
  }
}
