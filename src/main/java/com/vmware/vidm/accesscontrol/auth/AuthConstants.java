/*
 * Shared constants for OAuth 2.0 and OpenID Connect handling: request parameter and header names,
 * OpenAPI description texts, character-class fragments, maximum field lengths and token overflow
 * bounds. Because the class cannot be instantiated, all access is through its static fields. The
 * pattern constants hold only the contents of a character class, with no brackets or quantifiers,
 * so they must sit inside [ ] before they can act as a class. For example, CLIENT_SECRET_PATTERN
 * spans printable ASCII from space to tilde. Every value is a compile-time constant, so each one
 * can be used in annotation attributes.
 */
package com.vmware.vidm.accesscontrol.auth;

/**
 * OIDC Constants
 * 
 */
public class AuthConstants
{

  /**
   * Throws even when called through reflection, so no instance can ever exist.
   */
  private AuthConstants()
  {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Standard parameter names follow. The string value is the exact text used on the wire, so
   * renaming a value changes which request field or response key it refers to.
   */
  public static final String REDIRECT_URI = "redirect_uri";

  /**
   * client_id and client_secret can also arrive in a basic Authorization header, which
   * ONLY_USED_WHEN_NO_AUTHORIZATION_HEADER explains to API readers.
   */
  public static final String CLIENT_ID = "client_id";

  public static final String CLIENT_SECRET = "client_secret";

  /**
   * PKCE names from RFC 7636: code_challenge and its method travel on the authorize request, and
   * code_verifier travels on the token request.
   */
  public static final String CODE_CHALLENGE = "code_challenge";

  public static final String CODE_CHALLENGE_METHOD = "code_challenge_method";

  public static final String CODE_VERIFIER = "code_verifier";

  public static final String RESPONSE_TYPE = "response_type";

  public static final String STATE = "state";

  public static final String SCOPE = "scope";

  public static final String CODE = "code";

  public static final String ASSERTION = "assertion";

  public static final String DOMAIN = "domain";

  public static final String USERNAME = "username";

  /**
   * A short one-letter hint parameter, separate from USERNAME; USERNAME_HINT_DESCRIPTION documents
   * it.
   */
  public static final String USERNAME_HINT = "u";

  /**
   * Holds the name of the password parameter, not a password value.
   */
  public static final String PWD_FIELD = "password";

  public static final String LOGIN_HINT = "login_hint";

  public static final String NONCE = "nonce";

  public static final String PROMPT = "prompt";

  public static final String MAX_AGE = "max_age";

  /**
   * In OAuth 2.0, refresh_token is both a grant parameter and a token-response field, while
   * access_token, token_type, id_token and expires_in are response fields.
   */
  public static final String GRANT_TYPE = "grant_type";

  public static final String REFRESH_TOKEN = "refresh_token";

  public static final String ACCESS_TOKEN = "access_token";

  public static final String TOKEN_TYPE = "token_type";

  public static final String ID_TOKEN = "id_token";

  public static final String TOKEN = "token";

  public static final String EXPIRES_IN = "expires_in";

  public static final String ISSUED_TOKEN_TYPE = "issued_token_type";

  /**
   * The Java name differs from the value: this is the "format" parameter, described by
   * TOKEN_FORMAT_QUERY_PARAM_DESCRIPTION and paired with DEFAULT_TOKEN_FORMAT.
   */
  public static final String TOKEN_FORMAT = "format";

  /**
   * A CamelCase key rather than an OAuth parameter name, unlike the lowercase names around it.
   */
  public static final String AUTHORIZE_REQUEST = "AuthorizeRequest";

  public static final String TOKEN_TYPE_HINT = "token_type_hint";

  /**
   * HTTP header names match case-insensitively, but this value keeps the usual capitalisation.
   */
  public static final String AUTHORIZATION_HEADER = "Authorization";

  /**
   * Includes a trailing space so a token can be appended directly: "Bearer " + "abc" gives "Bearer
   * abc". Removing this prefix from a header value also removes the space.
   */
  public static final String TOKEN_TYPE_BEARER = "Bearer ";

  /**
   * user_agent and request_ip use snake_case but are not OAuth standard parameters.
   */
  public static final String USER_AGENT = "user_agent";

  public static final String REQUEST_IP = "request_ip";

  public static final String DESTINATION = "dest";

  /**
   * These keys mix casing styles that differ from their Java names, for example userInput and
   * loginprompt, so each value must be copied exactly.
   */
  public static final String USER_INPUT = "userInput";

  public static final String LOGIN_PROMPT = "loginprompt";

  public static final String USER_PRINCIPAL_NAME = "userPrincipalName";

  public static final String ACR_VALUES = "acr_values";
  
  public static final String FAILURE_CONTEXT_ID = "failureContextId";

  /**
   * Token exchange parameter names from RFC 8693 start here.
   */
  public static final String SUBJECT_TOKEN_TYPE = "subject_token_type";

  public static final String SUBJECT_TOKEN = "subject_token";

  /**
   * A token-type URN value, not a parameter name.
   */
  public static final String ID_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:id_token";

  public static final String ACTOR_TOKEN = "actor_token";

  public static final String ACTOR_TOKEN_TYPE = "actor_token_type";

  /**
   * requested_token_type and audience are also RFC 8693 parameters. api_token is the parameter
   * that API_TOKEN_DESCRIPTION tells clients to set.
   */
  public static final String REQUESTED_TOKEN_TYPE = "requested_token_type";

  public static final String AUDIENCE = "audience";

  public static final String API_TOKEN = "api_token";

  /**
   * Custom HTTP header names, lowercase with hyphens, unlike the underscore parameter names above.
   */
  public static final String CUSTOM_REQUEST_ID_HEADER = "vidm-request-id";
  
  public static final String CUSTOM_SKIP_ADD_TOKEN_HEADER = "vidm-skip-add-token";

  /**
   * OpenAPI specs constants.
   */
  public static final String REDIRECT_URI_DESCRIPTION = "Specifies the callback endpoint in your application that will receive the authorization code. It must match the redirect_uri defined in your OAuth2.0 client registration in Identity Broker. When sending the redirect_uri as a URL parameter it has to be URL encoded.";
  /**
   * The description texts are user-facing strings for OpenAPI annotations, so changing their
   * wording changes the published documentation but not any behaviour.
   */
  public static final String CLIENT_ID_DESCRIPTION = "This is the identifier of the OAuth 2.0 client that was registered in Identity Broker.";
  public static final String RESPONSE_TYPE_DESCRIPTION = "Specifies how the application should receive the authorization response. Supported response_type: 'code', 'id_token', 'id_token token', 'code id_token', 'code token', 'code id_token token'.";
  public static final String STATE_DESCRIPTION = "A random string that your application generates and that will be sent back as a parameter during the URI redirection.";
  public static final String SCOPE_DESCRIPTION = "Optional list of scopes separated by a space and is URL encoded. The scopes must be equivalent or a subset of the scopes defined in the OAuth2.0 client. Scopes that doesn't match any of the scopes defined in the OAuth2.0 client will be ignored. If omitted or empty, the scopes defined in the OAuth2.0 client will be used.";
  public static final String DOMAIN_DESCRIPTION = "Specifies the user's domain. If this parameter is specified, the login screen will skip the domain selection page. This can be used when it is known that a single domain is used or the domain information can be inferred automatically (from the username for example). This is a Identity Broker optional parameter and is not in the OAuth 2.0 specification. ";
  public static final String USERNAME_HINT_DESCRIPTION = "Specifies the user's login. In case your application already knows what user is going to login, and Identity Broker will have to pass this user to a third-party IdP, then adding this parameter will send the username as part of the SAML request. This is a Identity Broker optional parameter and is not in the OAuth 2.0 specification.";
  public static final String LOGIN_HINT_DESCRIPTION = "Hint to the Authorization Server about the login identifier the End-User might use to log in (if necessary). This hint can be used by an RP if it first asks the End-User for their e-mail address (or other identifier) and then wants to pass that value as a hint to the discovered authorization service. This is a optional parameter prescribed in OpenID Connect specification.";
  public static final String NONCE_DESCRIPTION = "String value used to associate a Client session with an ID Token, and to mitigate replay attacks. The value is passed through unmodified from the Authentication Request to the ID Token. If present in the ID Token, Clients MUST verify that the nonce Claim Value is equal to the value of the nonce parameter sent in the Authentication Request. If present in the Authentication Request, Authorization Servers MUST include a nonce Claim in the ID Token with the Claim Value being the nonce value sent in the Authentication Request. Authorization Servers SHOULD perform no other processing on nonce values used. The nonce value is a case sensitive string.";
  public static final String PROMPT_DESCRIPTION = "Specifies whether to prompt the user for re-authentication or consent. Supported prompt values:'login' - Redirects the user to authenticate regardless if they have already authenticated or not. 'none' - Returns a response with error code 'login_required' when the user is not authenticated.";
  public static final String CODE_CHALLENGE_DESCRIPTION = "Specifies the code_challenge to be associated with the authorization code.";
  public static final String CODE_CHALLENGE_METHOD_DESCRIPTION = "The method used to transform the code_verifier to code_challenge. Currently, only S256 is supported by the authorization server.";
  /**
   * Built by concatenating literals, so it is still a constant expression and remains valid inside
   * annotation attributes.
   */
  public static final String CODE_VERIFIER_DESCRIPTION =
      "Specifies the code_verifier to be verified with the authorization code. "
          + "The client needs to sends this along with the authorization code for PKCE.";
  public static final String MAX_AGE_DESCRIPTION = "Maximum Authentication Age. Specifies the allowable elapsed time in seconds since the last time the End-User was actively authenticated.";
  /**
   * The embedded \n breaks and backtick spans make Markdown-aware OpenAPI renderers show the
   * extended grant types as a list of code items.
   */
  public static final String GRANT_TYPE_DESCRIPTION = "Specifies the OAuth grant type the client is making. It must be one of the grant types that are defined in the OAuth2.0 client. Identity Broker supports the following standard grant types from the OAuth specifications: `authorization_code`, `password`, `client_credentials`, and `refresh_token`. It is also supports the following extended grand types:\n- `urn:ietf:params:oauth:grant-type:jwt-bearer` for JWTs authorization\n- `urn:ietf:params:oauth:grant-type:token-exchange` for token exchange operations\n- `urn:custom:vcf:params:oauth:grant-type:api-token` for API token authentication";
  public static final String USERNAME_DESCRIPTION = "The username, UTF-8 encoded. Required only when grant_type is 'password'.";
  public static final String PASSWORD_DESCRIPTION = "The password, UTF-8 encoded. Required only when grant_type is 'password'.";
  public static final String CODE_DESCRIPTION = "The authorization code received from the authorize request. Required only if the grant_type is 'authorization_code'.";
  /**
   * The \n splits the published text into two lines.
   */
  public static final String REFRESH_TOKEN_DESCRIPTION = "The refresh token, which can be used to obtain new\n"
                                                         + "access tokens using the same authorization grant.";
  public static final String ASSERTION_DESCRIPTION = "The assertion being used as an authorization grant."
                                                     + "If an assertion is not valid or has expired 'invalid_grant' error code is returned.";
  public static final String TOKEN_DESCRIPTION = "The token that the client wants to get revoked";
  public static final String EXPAND_TOKEN_DESCRIPTION =
      "The token that the client wants to get expanded";
  /**
   * The continuation literals bring their leading spaces and \n into the string, so the published
   * text keeps that indentation.
   */
  public static final String TOKEN_TYPE_HINT_DESCRIPTION = "A hint about the type of the token\n"
                                                           + "           submitted for revocation.  Clients MAY pass this parameter in\n"
                                                           + "           order to help the authorization server to optimize the token\n"
                                                           + "           lookup.";
  /**
   * Only describes acr_values; the first-method rule it states is not enforced by this class.
   */
  public static final String ACR_DESCRIPTION = "Space-separated string that specifies the acr values that the Authorization Server is being requested to use for processing this Authentication Request, with the values appearing in order of preference. "
                                               + "On Identity Broker currently we support only single authentication method and if multiple authentication methods are provided, only the first one will be considered, others will be rejected.";

  /**
   * Token Exchange constants.
   */
  public static final String SUBJECT_TOKEN_TYPE_DESCRIPTION = "An identifier that indicates the type of the security token in the subject_token parameter."
                                                              + "For additional details, refer https://datatracker.ietf.org/doc/html/rfc8693.";
  /**
   * Each token exchange description ends with the same reference sentence, so edits to that
   * sentence belong in all of them.
   */
  public static final String SUBJECT_TOKEN_DESCRIPTION = "A security token that represents the identity of the party on behalf of whom the request is being made. "
                                                         + "For additional details, refer https://datatracker.ietf.org/doc/html/rfc8693.";
  public static final String ACTOR_TOKEN_DESCRIPTION = "A security token that represents the identity of the acting party. "
                                                       + "Typically, this will be the party that is authorized to use the requested security token and act on behalf of the subject. "
                                                       + "For additional details, refer https://datatracker.ietf.org/doc/html/rfc8693.";
  public static final String ACTOR_TOKEN_TYPE_DESCRIPTION = "An identifier that indicates the type of the security token in the actor_token parameter. "
                                                            + "For additional details, refer https://datatracker.ietf.org/doc/html/rfc8693.";
  public static final String REQUESTED_TOKEN_TYPE_DESCRIPTION = "An identifier for the type of the requested security token. "
                                                                + "For additional details, refer https://datatracker.ietf.org/doc/html/rfc8693.";
  public static final String AUDIENCE_DESCRIPTION = "The logical name of the target service where the client intends to use the requested security token. "
                                                    + "For additional details, refer https://datatracker.ietf.org/doc/html/rfc8693.";
  /**
   * The text names the api_token parameter, so it must stay in step with API_TOKEN if either one
   * changes.
   */
  public static final String API_TOKEN_DESCRIPTION = "An API Token is generated by VCF Ops admin in the VCF Ops console or by SSO Federated user in the redirected page from the VCF component portal. These API Token can be exchanged for many bearer tokens as long as the TTL is not expired."
      + " To exchange for a bearer token, set 'api_token' parameter in the request.";

  /**
   * Lists the raw and jwt formats; raw is the value of DEFAULT_TOKEN_FORMAT, so the two must
   * change together.
   */
  public static final String TOKEN_FORMAT_QUERY_PARAM_DESCRIPTION =
      "Specifies the format for the returned expanded token.\n" +
          "- `raw (default)` - Returns the data as a raw JSON object.\n" + "- `jwt` - Returns the data as a signed JSON Web Token.\n";
  


  /**
   * Logout Constants
   */
  public static final String POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";

  /**
   * Logout parameter name, paired with ID_TOKEN_HINT_DESC below.
   */
  public static final String ID_TOKEN_HINT = "id_token_hint";
  /**
   * The first literal ends without a space and the second begins with one, so the two sentences
   * join correctly when concatenated.
   */
  public static final String ID_TOKEN_HINT_DESC = "ID Token previously issued by WS1 Access passed to the Logout Endpoint as a hint"
                                                  + " about the End-User's current authenticated session with the Client. This is used to figure out the user trying to logout.";

  

  public static final String POST_LOGOUT_REDIRECT_URI_DESC = "URL to redirect back to the client after performing logout actions. This URL must be already configured on the client.";

  /**
   * Texts for the logout endpoint's 400 and 302 responses, intended as OpenAPI response
   * descriptions.
   */
  public static final String POST_LOGOUT_DESC_400_RESPONSE_STATUS = "When the logout redirect URI is mismatched between the request and the logout URI for the client, or missing logout redirect URI, or missing/invalid IDToken hint.";
  public static final String POST_LOGOUT_DESC_302_RESPONSE_STATUS = "When the request is redirected to the passed in post_logout_redirect_uri parameter. In case of success as or expired IDToken, the request would still be redirected back to the passed in logout URI.";
  
  /**
   * Swagger spec description constants
   */
  public static final String ONLY_USED_WHEN_NO_AUTHORIZATION_HEADER  =  " Only used when a basic Authorization header is not present in the request.";
  /**
   * ONLY_USED_WHEN_NO_AUTHORIZATION_HEADER begins with a space so it can be appended straight onto
   * another description, as in CLIENT_ID_DESCRIPTION + it, without an extra separator.
   */
  public static final String RESERVED_FOR_FUTURE_USE = "Field is reserved for future use.";
  
  // Client ID
  public static final String CLIENT_ID_PATTERN = "a-zA-Z0-9\\-_.@";

  // Client Secret
  public static final String CLIENT_SECRET_PATTERN = "\\x20-\\x7E";

  // Scope
  public static final String SCOPE_PATTERN = "a-zA-Z0-9\\-\":\\s_.+";

  //Domain
  public static final String DOMAIN_PATTERN = "a-zA-Z0-9+\\-_.@\\s";

  // Refresh Token
  public static final String REFRESH_TOKEN_PATTERN = "A-Za-z0-9";

  // PROCESSED FIELD
  public static final String PROCESSED_PATTERN = "a-zA-Z";
 
  // AUTHORIZATION HEADER
  public static final String AUTHORIZATION_HEADER_PATTERN = "a-zA-Z0-9+-/=._\\s";

  // CODE VERIFIER
  public static final String CODE_VERIFIER_PATTERN = "a-zA-Z0-9\\-_.~";

  // Length of different fields
  
  public static final int CLIENT_ID_MAX_LENGTH = 256;
  /**
   * Same limit as ASSERTION_MAX_LENGTH. As constant ints, these limits can also serve as
   * annotation values such as size bounds.
   */
  public static final int CLIENT_SECRET_MAX_LENGTH = 4096;
  public static final int SCOPE_MAX_LENGTH = 1024;
  /**
   * 2048 is twice SCOPE_MAX_LENGTH; only the 4096 secret and assertion limits are larger.
   */
  public static final int REDIRECT_URI_MAX_LENGTH = 2048;

  // Domain
  public static final int DOMAIN_MAX_LENGTH = 100;

  // UPN
  public static final int USERNAME_MAX_LENGTH = 150;

  // Password
  public static final int PASSWORD_MAX_LENGTH = 256;
  
  // Authorization Code
  public static final int CODE_MAX_LENGTH = 255;

  //Refresh Token
  public static final int REFRESH_TOKEN_MAX_LENGTH = 150;
  
  // Assertion
  public static final int ASSERTION_MAX_LENGTH = 4096;
  

  // Code Verifier
  public static final int CODE_VERIFIER_MAX_LENGTH = 128;
  
  /*
   * Default token format
   */
  public static final String DEFAULT_TOKEN_FORMAT = "raw";
  
  /**
   * Token overflow threshold constants
   */
  public static final int MIN_ALLOWED_OVERFLOW_TOKEN_THRESHOLD_BYTES = 2048;
  /**
   * Together with the minimum above, bounds a token overflow threshold to 2048 through 7680 bytes,
   * that is 2 KiB to 7.5 KiB, since 7.5 × 1024 = 7680.
   */
  public static final int MAX_ALLOWED_OVERFLOW_TOKEN_THRESHOLD_BYTES = 7680;
}
