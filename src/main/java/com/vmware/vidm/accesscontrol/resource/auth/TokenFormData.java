/*
 * Carries no logic. Each public field holds a schema annotation whose name gives the wire key in
 * snake_case, so the generated API docs show the form keys rather than the Java field names.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Used only to document the token request body, since the endpoint binds each field on its own.
 * Which fields apply depends on grant_type.
 */
@Schema(
        name = "TokenFormData",
        description = "The form fields that can be used when requesting an access token"
)
public class TokenFormData {

    /**
     * The documented key comes from name, not from the field. Renaming a field leaves the docs
     * unchanged, while changing name changes them.
     */
    @Schema(description = "The client identifier", name = "client_id")
    public String clientId;

    @Schema(description = "The client secret", name = "client_secret")
    public String clientSecret;

    @Schema(description = "The requested scopes, separated by spaces", name = "scope")
    public String scope;

    @Schema(description = "The redirect URI used in the authorization request", name = "redirect_uri")
    public String redirectUri;

    @Schema(description = "The domain of the user, for the password grant", name = "domain")
    public String domain;

    @Schema(description = "The user name, for the password grant", name = "username")
    public String username;

    @Schema(description = "The user password, for the password grant", name = "password")
    public String password;

    /**
     * The only field marked as required. Every other field is optional in the schema, whatever the
     * grant type.
     */
    @Schema(description = "The grant type", name = "grant_type", requiredMode = Schema.RequiredMode.REQUIRED)
    public String grantType;

    @Schema(description = "The authorization code, for the authorization_code grant", name = "code")
    public String code;

    @Schema(description = "The refresh token, for the refresh_token grant", name = "refresh_token")
    public String refreshToken;

    @Schema(description = "The JWT assertion, for the jwt-bearer grant", name = "assertion")
    public String assertion;

    /**
     * The subject and actor fields come in pairs, and each token is documented next to its own
     * type field.
     */
    @Schema(description = "The type of the subject token, for token exchange", name = "subject_token_type")
    public String subjectTokenType;

    @Schema(description = "The subject token, for token exchange", name = "subject_token")
    public String subjectToken;

    @Schema(description = "The type of the actor token, for token exchange", name = "actor_token_type")
    public String actorTokenType;

    @Schema(description = "The actor token, for token exchange", name = "actor_token")
    public String actorToken;

    @Schema(description = "The requested token type, for token exchange", name = "requested_token_type")
    public String requestedTokenType;

    @Schema(description = "The audience of the requested token, for token exchange", name = "audience")
    public String audience;

    /**
     * Under PKCE this is sent with the authorization code to show that the same client began the
     * authorization request.
     */
    @Schema(description = "The PKCE code verifier", name = "code_verifier")
    public String codeVerifier;

    @Schema(description = "The API token, for the api_token grant", name = "api_token")
    public String apiToken;

}
