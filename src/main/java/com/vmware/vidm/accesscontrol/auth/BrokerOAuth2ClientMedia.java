/*
 * Carries an OAuth 2.0 client as exchanged over the REST API in JSON, adding scopes, grant types,
 * redirect URIs, rule set names, a client type and three flags to the state inherited from
 * AbstractOAuth2ClientMedia. Jackson maps each snake_case JSON name to a getter and setter pair,
 * and the Swagger annotations on the getters describe the same properties in the generated API
 * schema, including the x-patching hints. Inherited fields such as the client ID, secret and token
 * lifetimes are read and written through overridden accessors that attach this class's JSON names
 * and schema text to them. The with* methods assign one field each and return the same instance,
 * so a client can be assembled in a single chained expression.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.AbstractOAuth2ClientMedia;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

/**
 * OAuth 2.0 broker client representation that allows optional pre-defined rule sets.
 */
@Schema(name = "BrokerOAuth2ClientMedia", description = "This is a request media to create an OAuth 2.0 client with optional pre-defined rule sets.")
public class BrokerOAuth2ClientMedia extends AbstractOAuth2ClientMedia {
    /**
     * Vendor JSON media type naming this representation; being a compile-time constant, it can be
     * used in annotation values as well as in code.
     */
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json";

    /**
     * Scope names allowed for this client. This and the other arrays below are stored by reference
     * as given, so a caller who later changes the array will see the change through the getter.
     */
    private String[] scope;
    @JsonProperty("grant_types")
    private String[] grantTypes;
    @JsonProperty("redirect_uris")
    private String[] redirectUris;
    @JsonProperty("post_logout_redirect_uris")
    private String[] postLogoutRedirectUris;
    @JsonProperty("rule_set_names")
    private String[] ruleSetNames;
    /**
     * The three Boolean flags below are boxed so that an unset value stays null, and the NON_NULL
     * inclusion then leaves such a flag out of the serialized JSON instead of writing it as null.
     */
    @JsonProperty("pkce_enforced")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean pkceEnforced;
    @JsonProperty("public_client")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean publicClient;
    @JsonProperty("vcf_app")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean vcfApp;
    /**
     * Held as a plain string: the setter accepts any value, including null, and the allowable
     * values appear only in the schema annotation on the getter.
     */
    @JsonProperty("client_type")
    private String clientType;
    @JsonProperty("description")
    private String description;

    @Schema(description = "A human-readable description of the OAuth2 client. " +
        "This field is optional and may be used to provide context or purpose for the client instance. " +
        "It has no impact on functionality or access control. Recommended for API client and Emergency client",
        example = "Service account for nightly sync job")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Schema(description = "Client types of each oauth2 client. API_CLIENT client is used in API token flow."
        + " Requires urn:custom:vcf:params:oauth:grant-type:api-token grant type."
        + "EMERGENCY client is used during break glass scenarios. Requires client_credentials grant type."
        + "All other clients have null client type."
        + "This field is optional for creating an OAuth 2.0 client."
        + "If urn:custom:vcf:params:oauth:grant-type:api-token grant type is provided, API_CLIENT is set by default.",
        example = "API_CLIENT",
        allowableValues = { "API_CLIENT", "EMERGENCY" })
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Schema(description = "Array of access request scopes that are allowed by this OAuth 2.0 Client. "
            + "Available scope options are: "
            + " admin - Admin Level Access, "
            + " user - User Level Access, "
            + " profile - Access to User's profile (FirstName//LastName//Display Name//Image), "
            + "email - Access to User's Email. "
            + "This field is required for creating an OAuth 2.0 client.",
            example = "[ \"admin\", \"user\", \"openid\", \"profile\", \"email\"]",
            extensions = {
                @Extension(name = "x-patching", properties = {
                        @ExtensionProperty(name = "patchable", value = "true"),
                        @ExtensionProperty(name = "allow-empty", value = "false")
                })
            }
    )
    public String[] getScope() {
        return scope;
    }

    public void setScope(String[] scope) {
        this.scope = scope;
    }

    /**
     * The inner schema lists the values allowed for each element of the array, while arraySchema
     * documents the array as a whole and carries its patch hints.
     */
    @ArraySchema(
            schema = @Schema(allowableValues = {
                    "password",
                    "client_credentials",
                    "refresh_token",
                    "authorization_code",
                    "token",
                    "id_token",
                    "urn:custom:vcf:params:oauth:grant-type:api-token"
            }),
            arraySchema = @Schema(description = "Array of OAuth 2.0 Access Grant Types that are enabled in this OAuth 2.0 Client."
                    + " Available Grant types are: authorization_code, client_credentials password."
                    + " This field is required for creating an OAuth 2.0 client.",
                    example = "[\"authorization_code\", \"client_credentials\"]",
                    extensions = {
                            @Extension(name = "x-patching", properties = {
                                    @ExtensionProperty(name = "patchable", value = "true"),
                                    @ExtensionProperty(name = "allow-empty", value = "false")
                            })
                    }
            )
    )
    public String[] getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(String[] grantTypes) {
        this.grantTypes = grantTypes;
    }

    /**
     * Wildcards described here belong to the schema text only; this accessor returns the stored
     * array without checking or expanding it.
     */
    @Schema(
            description = "Array of absolute URIs of application endpoints that are allowed to receive"
                    + " the authorization code and access token. "
                    + "The redirect_uri sent by the application as part of the "
                    + "Authorization Code Grant Oauth 2.0 flow is verified "
                    + "against this list. "
                    + "A Wildcard can be "
                    + "substituted for any string to skip the check for "
                    + "a particular URL section. "
                    + "The field is required if grant_types contain an \"authorization_code\" grant type.",
            example = "[ \"https://*.hostname1.com/auth/*\", \"https://*.hostname2.com/auth/*\"]",
            extensions = {
                    @Extension(name = "x-patching", properties = {
                            @ExtensionProperty(name = "patchable", value = "true"),
                            @ExtensionProperty(name = "allow-empty", value = "true")
                    })
            })
    public String[] getRedirectUris() {
        return redirectUris;
    }

    public void setRedirectUris(String[] redirectUris) {
        this.redirectUris = redirectUris;
    }

    @Schema(
            description = "Array of absolute URLs supplied by the RP to which it MAY request that "
                    + "the End-User's User Agent be redirected using the post_logout_redirect_uri parameter"
                    + " after a logout has been performed. These URLs SHOULD use the https scheme and MAY contain"
                    + " port, path, and query parameter components;  however, they MAY use the http scheme, "
                    + "provided that the Client Type is confidential. "
                    + "A Wildcard can be substituted for any string to skip the check for a particular URL section.",
            example = "[\"https://*.hostname1.com/openid/logout/*\", \"https://*.hostname2.com/logout/*\"]",
            extensions = {
                @Extension(name = "x-patching", properties = {
                    @ExtensionProperty(name = "patchable", value = "true"),
                    @ExtensionProperty(name = "allow-empty", value = "true")
                })
            })
    public String[] getPostLogoutRedirectUris() {
        return postLogoutRedirectUris;
    }

    public void setPostLogoutRedirectUris(String[] postLogoutRedirectUris) {
        this.postLogoutRedirectUris = postLogoutRedirectUris;
    }

    /**
     * Returns the inherited clientId field unchanged; the override exists to bind the JSON name
     * client_id and document its format. The pattern and length bounds in the schema are not
     * checked by this method.
     */
    @Override
    @JsonProperty("client_id")
    @Schema(description = "OAuth 2.0 Client identifier that the client uses to identify itself during the OAuth 2.0 "
        + "exchanges. The client ID must contain only alphanumeric (A-Z, a-z, 0-9), "
        + "period (.), underscore (_), hyphen (-) and at sign (@) characters. "
        + "This field is required for creating an OAuth 2.0 client.",
            example = "my-auth-grant-client1",
            minLength = 1,
            maxLength = AuthConstants.CLIENT_ID_MAX_LENGTH,
            pattern = "^[a-zA-Z0-9-_.@ ]*$"
    )
    public String getClientId() {
        return clientId;
    }

    /**
     * Carries the same JSON name as the getter, so Jackson writes the incoming client_id into the
     * inherited field.
     */
    @Override
    @JsonProperty("client_id")
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Primitive int, so unlike the two refresh token lifetimes below this value can never be null.
     */
    @Override
    @JsonProperty("access_token_ttl")
    @Schema(description = "How long in minutes new access tokens issued to this client should live",
            example = "10080",
            extensions = {
                    @Extension(name="x-patching", properties = @ExtensionProperty(name = "patchable", value = "true"))
            }
    )
    public int getAccessTokenTTL() {
        return accessTokenTTL;
    }

    @Override
    @JsonProperty("access_token_ttl")
    public void setAccessTokenTTL(int accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }

    /**
     * Boxed Integer, so null is possible here and stays distinct from an explicit 0.
     */
    @Override
    @JsonProperty("refresh_token_ttl")
    @Schema(description = "How long in minutes new refresh tokens issued to this client should live. "
            + "Only applicable and mandatory if grant_types includes \"refresh_token\" . "
            + "For patching, the value 0 should be used to nullify the field.",
            example = "525600",
            extensions = {
                    @Extension(name="x-patching", properties = @ExtensionProperty(name = "patchable", value = "true"))
            }
    )
    public Integer getRefreshTokenTTL() {
        return refreshTokenTTL;
    }

    @Override
    @JsonProperty("refresh_token_ttl")
    public void setRefreshTokenTTL(Integer refreshTokenTTL) {
        this.refreshTokenTTL = refreshTokenTTL;
    }

    @Override
    @JsonProperty("refresh_token_idle_ttl")
    @Schema(description = "How long in minutes new refresh tokens issued to this client can be idle. "
            + "Only applicable and mandatory if grant_types includes \"refresh_token\". "
            + "Its value should be less than the refresh token TTL value For patching, "
            + "the value 0 should be used to nullify the field.",
            example = "525600",
            extensions = {
                    @Extension(name="x-patching", properties = @ExtensionProperty(name = "patchable", value = "true"))
            }
    )
    public Integer getRefreshTokenIdleTTL() {
        return refreshTokenIdleTTL;
    }

    @Override
    @JsonProperty("refresh_token_idle_ttl")
    public void setRefreshTokenIdleTTL(Integer refreshTokenIdleTTL) {
        this.refreshTokenIdleTTL = refreshTokenIdleTTL;
    }

    /**
     * JsonIgnore on the getter, with no JSON name on the setter, makes Jackson leave this property
     * out of JSON; the value is set only through the setter or
     * withPrimarySecretAutoRetireDuration.
     */
    @Override
    @JsonIgnore
    @Schema(hidden = true)
    public Integer getPrimarySecretAutoRetireDuration() {
        return primarySecretAutoRetireDuration;
    }

    @Override
    public void setPrimarySecretAutoRetireDuration(Integer primarySecretAutoRetireDuration) {
        this.primarySecretAutoRetireDuration = primarySecretAutoRetireDuration;
    }

    /**
     * READ_ONLY affects only the generated schema; because the setter keeps the same JSON name,
     * Jackson still accepts this value on input.
     */
    @Override
    @JsonProperty("primary_secret_auto_retires_at")
    @Schema(description = "Indicates expiry time of the primary secret if secret rotation was initiated for this client."
        + " Expiry duration can be specified by using primary_secret_auto_retire_duration when initiating"
        + " secret rotation using the secret rotation API. Value is specified in UTC timezone. This field is readonly.",
        accessMode = Schema.AccessMode.READ_ONLY)
    public long getPrimarySecretAutoRetiresAt() {
        return primarySecretAutoRetiresAt;
    }

    @Override
    @JsonProperty("primary_secret_auto_retires_at")
    public void setPrimarySecretAutoRetiresAt(long primarySecretAutoRetiresAt) {
        this.primarySecretAutoRetiresAt = primarySecretAutoRetiresAt;
    }

    /**
     * An is-prefixed getter returning the Boolean wrapper is not picked up by Jackson's default
     * getter detection, so the explicit JsonProperty here and on isPkceEnforced, isVcfApp and
     * isPublicClient is what makes these properties appear in JSON.
     */
    @Override
    @JsonProperty("rotate_secret")
    @Schema(
            description = "Indicates whether a client secret rotation is in progress. Rotation will be completed "
                    + "automatically at the time indicated by primary_secret_auto_retires_at or can be "
                    + "invoked before this period explicitly using the rotateSecret API 'retire-primary-secret' "
                    + "action.",
            accessMode = Schema.AccessMode.READ_ONLY,
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = @ExtensionProperty(name = "patchable", value = "false")
                    )
            },
            example = "true"
    )
    public Boolean isRotateSecret() {
        return rotateSecret;
    }

    @Override
    @JsonProperty("rotate_secret")
    public void setRotateSecret(Boolean rotateSecret) {
        this.rotateSecret = rotateSecret;
    }

    /**
     * The inner schema restricts each element to one of the three built-in rule set names, and
     * arraySchema documents the array with its patch hints; nothing in this class checks the
     * names.
     */
    @ArraySchema(
            schema = @Schema(allowableValues = {
                    "TENANT_ADMIN",
                    "IDP_AND_DIRECTORY_ADMIN",
                    "READ_ONLY_TENANT_ADMIN"
            }),
            arraySchema = @Schema(description = "Array of built in rule set names to associate this client with."
                    + " Each ruleset, allows the client to call a specific set of tenant APIs."
                    + " TENANT_ADMIN - Allows the client to call all the tenant APIs."
                    + " READ_ONLY_TENANT_ADMIN - Allows the client to call all the tenant read only APIs (i.e., APIs that"
                    + " doesn't make any changes). IDP_AND_DIRECTORY_ADMIN - Allows the client to call all the tenant Identity Providers and"
                    + " Directories APIs.",
                    example = "[\"IDP_AND_DIRECTORY_ADMIN\", \"READ_ONLY_TENANT_ADMIN\"]",
                    extensions = {
                            @Extension(name = "x-patching", properties = {
                                    @ExtensionProperty(name = "patchable", value = "true"),
                                    @ExtensionProperty(name = "allow-empty", value = "true")
                            })
                    }))
    public String[] getRuleSetNames() {
        return ruleSetNames;
    }

    public void setRuleSetNames(String[] ruleSetNames) {
        this.ruleSetNames = ruleSetNames;
    }

    /**
     * Returns the stored Boolean, which may be null when the flag was never set.
     */
    @JsonProperty("pkce_enforced")
    @Schema(description = "indicates whether PKCE is enforced for the OAuth2 client. Default is 'false'",
            example = "true"
    )
    public Boolean isPkceEnforced() {
        return pkceEnforced;
    }

    @JsonProperty("pkce_enforced")
    public void setPkceEnforced(Boolean pkceEnforced) {
        this.pkceEnforced = pkceEnforced;
    }

    @JsonProperty("vcf_app")
    @Schema(description = "indicates whether the application is used for internal VCF flows. Default is 'false'",
            example = "true"
    )
    public Boolean isVcfApp() {
        return vcfApp;
    }

    @JsonProperty("vcf_app")
    public void setVcfApp(Boolean vcfApp) {
        this.vcfApp = vcfApp;
    }

    @JsonProperty("public_client")
    @Schema(description = "indicates whether the client is a public client or not. Default is 'false'",
            example = "true"
    )
    public Boolean isPublicClient() {
        return publicClient;
    }

    @JsonProperty("public_client")
    public void setPublicClient(Boolean publicClient) {
        this.publicClient = publicClient;
    }

    /**
     * Builder-style setters: each assigns one field of this object and returns this instance, not
     * a copy, so every call in a chain changes the receiver.
     */
    public BrokerOAuth2ClientMedia withId(UUID id) {
        this.id = id;
        return this;
    }

    public BrokerOAuth2ClientMedia withClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public BrokerOAuth2ClientMedia withSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public BrokerOAuth2ClientMedia withScope(String[] scope) {
        this.scope = scope;
        return this;
    }

    public BrokerOAuth2ClientMedia withGrantTypes(String[] grantTypes) {
        this.grantTypes = grantTypes;
        return this;
    }

    public BrokerOAuth2ClientMedia withRedirectUri(String[] redirectUris) {
        this.redirectUris = redirectUris;
        return this;
    }

    public BrokerOAuth2ClientMedia withPostLogoutRedirectUri(String[] postLogoutRedirectUris) {
        this.postLogoutRedirectUris = postLogoutRedirectUris;
        return this;
    }

    public BrokerOAuth2ClientMedia withAccessTokenTTL(int accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
        return this;
    }

    /**
     * Takes a primitive int that is autoboxed into the Integer field, so this path can never clear
     * the value; setRefreshTokenTTL(null) does that.
     */
    public BrokerOAuth2ClientMedia withRefreshTokenTTL(int refreshTokenTTL) {
        this.refreshTokenTTL = refreshTokenTTL;
        return this;
    }

    /**
     * Same int-to-Integer boxing as withRefreshTokenTTL, so null can be set only through
     * setRefreshTokenIdleTTL.
     */
    public BrokerOAuth2ClientMedia withRefreshTokenIdleTTL(int refreshTokenIdleTTL) {
        this.refreshTokenIdleTTL = refreshTokenIdleTTL;
        return this;
    }

    public BrokerOAuth2ClientMedia withRotateSecret(final Boolean rotateSecret) {
        this.rotateSecret = rotateSecret;
        return this;
    }

    public BrokerOAuth2ClientMedia withPrimarySecretAutoRetireDuration(Integer primarySecretAutoRetireDuration) {
        this.primarySecretAutoRetireDuration = primarySecretAutoRetireDuration;
        return this;
    }

    /**
     * Goes through setRuleSetNames rather than assigning the field, so an override of that setter
     * also applies here; withClientType and withTokenOverflowThreshold do the same.
     */
    public BrokerOAuth2ClientMedia withRuleSetNames(final String[] ruleSetNames) {
        setRuleSetNames(ruleSetNames);
        return this;
    }

    public BrokerOAuth2ClientMedia withPkceEnforced(Boolean pkceEnforced) {
        this.pkceEnforced = pkceEnforced;
        return this;
    }

    public BrokerOAuth2ClientMedia withPublicClient(Boolean publicClient) {
        this.publicClient = publicClient;
        return this;
    }

    public BrokerOAuth2ClientMedia withVcfApp(Boolean vcfApp) {
        this.vcfApp = vcfApp;
        return this;
    }

    public BrokerOAuth2ClientMedia withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public BrokerOAuth2ClientMedia withDescription(String description) {
        this.description = description;
        return this;
    }


    /**
     * Assigns an inherited field that has no accessor in this class.
     */
    public BrokerOAuth2ClientMedia withSecretTTL(Integer secretTTL) {
        this.secretTTL = secretTTL;
        return this;
    }

    public BrokerOAuth2ClientMedia withClientType(String clientType) {
        setClientType(clientType);
        return this;
    }

    /**
     * Delegates to the inherited setter, since no token overflow field is declared in this class.
     */
    public BrokerOAuth2ClientMedia withTokenOverflowThreshold(Integer tokenOverflowThreshold) {
        setTokenOverflowThreshold(tokenOverflowThreshold);
        return this;
    }

    /**
     * The result is exactly the superclass's; no field declared in this class is read here.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Also delegated, which keeps it consistent with equals above.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
