/*
 * Holds the parameters of an OAuth 2.0 / OpenID Connect authorization code request as a JSON body,
 * along with the caller's user agent, request IP and token. Each field can be written by its
 * setter, which Jackson calls when reading JSON, or by the matching with-method, which returns the
 * same instance so calls can be chained. Both paths store the given value as is, and the last
 * write wins. Getters drive serialization, and those marked with JsonProperty give their property
 * the annotated key. equals and hashCode cover the superclass state plus every field, so two
 * requests match only when all values match.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "AuthorizationCodeRequest", description = "Media for requesting an authorization code using POST")
public class AuthorizationCodeRequestMedia extends AbstractMediaType
{
    /**
     * Vendor media type string for this body; the +json suffix marks the payload as JSON.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.authorization.code.request+json";

    private String redirectUri;
    private String clientId;
    /**
     * Stored as the caller's list itself, not a copy, so later edits to that list show through
     * here and change equals and hashCode.
     */
    private List<String> responseType;
    private String state;
    private List<String> scope;
    private String domain;
    private String username;
    private String loginHint;
    private String nonce;
    private String prompt;
    /**
     * Boxed so that null can stand for an absent parameter, which stays distinct from zero
     * seconds.
     */
    private Long maxAge;
    /**
     * userAgent and requestIp are not request parameters but describe the incoming call; they
     * travel in the same body and count in equals and hashCode like any other field.
     */
    private String userAgent;
    private String requestIp;
    /**
     * The schema marks token, redirect_uri, client_id and response_type as required, but nothing
     * in this class checks them, and a fresh instance has every field null.
     */
    private String token;

    /**
     * Leaves every field null, which lets Jackson create the object before it calls the setters.
     */
    public AuthorizationCodeRequestMedia()
    {
    }

    /**
     * The JsonProperty name on a getter also applies to the setter with the same implicit name, so
     * redirect_uri is the JSON key both when writing and when reading through setRedirectUri.
     */
    @Schema(description = "redirect_uri", example = "\"https://example.com\"", requiredMode = Schema.RequiredMode.REQUIRED)
    @JsonProperty("redirect_uri")
    public String getRedirectUri()
    {
        return redirectUri;
    }

    @Schema(
            description = "This is the identifier of the OAuth 2.0 client that was registered in Identity Broker.",
            example = "\"Example_AppID\"",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @JsonProperty("client_id")
    public String getClientId()
    {
        return clientId;
    }

    @Schema(
            description = "Specifies how the application should receive the authorization response. "
                    + "Supported response_type: 'code', 'id_token', 'id_token token', 'code id_token', 'code token', 'code id_token token'.",
            example = "\"code id_token\"",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @JsonProperty("response_type")
    public List<String> getResponseType()
    {
        return responseType;
    }

    /**
     * With no JsonProperty, the key comes from the getter name, so it is state; the same holds for
     * scope, domain, username, prompt and token.
     */
    @Schema(
            description = "A random string that your application generates and that will be sent back as a parameter "
                    + "during the URI redirection.",
            example = "\"5aPY-C1JSeyTiUPWV_DLDw\"")
    public String getState()
    {
        return state;
    }

    /**
     * Returns the stored list, not a copy, so edits through it, if the list is modifiable, change
     * this request and its hash.
     */
    @Schema(
            description = "Optional list of scopes separated by a space and is URL encoded. The scopes must be equivalent or a subset of "
                    + "the scopes defined in the OAuth2.0 client. Scopes that doesn't match any of the scopes defined in "
                    + "the OAuth2.0 client will be ignored. If omitted or empty, the scopes defined in the OAuth2.0 client "
                    + "will be used.",
            example = "\"openid+profile+email+user\"")
    public List<String> getScope()
    {
        return scope;
    }

    @Schema(
            description = "Specifies the user's domain. If this parameter is specified, the login screen will skip "
                    + "the domain selection page. This can be used when it is known that a single domain is used or the domain information "
                    + "can be inferred automatically (from the username for example). This is a Identity Broker optional "
                    + "parameter and is not in the OAuth 2.0 specification. ",
            example = "\"example.com\"")
    public String getDomain()
    {
        return domain;
    }

    @Schema(
            description = "Specifies the user's login. In case your application already knows what user is going to login, "
                    + "and Identity Broker will have to pass this user to a third-party IdP, then adding this parameter "
                    + "will send the username as part of the SAML request. This is a Identity Broker optional "
                    + "parameter and is not in the OAuth 2.0 specification.")
    public String getUsername()
    {
        return username;
    }

    @Schema(
            description = "Hint to the Authorization Server about the login identifier the End-User might use to log in "
                    + "(if necessary). This hint can be used by an RP if it first asks the End-User for their e-mail address "
                    + "(or other identifier) and then wants to pass that value as a hint to the discovered authorization "
                    + "service. This is a optional parameter prescribed in OpenID Connect specification.",
            example = "\"user@email.com\"")
    @JsonProperty("login_hint")
    public String getLoginHint()
    {
        return loginHint;
    }

    /**
     * This annotation restates the default key nonce, so the JSON key would be the same without
     * it.
     */
    @Schema(
            description = "String value used to associate a Client session with an ID Token, and to mitigate replay attacks. The value is passed "
                    + "through unmodified from the Authentication Request to the ID Token. If present in the ID Token, Clients "
                    + "MUST verify that the nonce Claim Value is equal to the value of the nonce parameter sent in the "
                    + "Authentication Request. If present in the Authentication Request, Authorization Servers MUST include "
                    + "a nonce Claim in the ID Token with the Claim Value being the nonce value sent in the Authentication "
                    + "Request. Authorization Servers SHOULD perform no other processing on nonce values used. The nonce value "
                    + "is a case sensitive string.")
    @JsonProperty("nonce")
    public String getNonce()
    {
        return nonce;
    }

    @Schema(
            description = "Specifies whether to prompt the user for re-authentication or consent."
                    + " Supported prompt values:'login' - Redirects the user to authenticate regardless "
                    + "if they have already authenticated or not. 'none' - Returns a response with error "
                    + "code 'login_required' when the user is not authenticated.",
            example = "\"login\"")
    public String getPrompt()
    {
        return prompt;
    }

    @Schema(
            description = "Maximum Authentication Age. Specifies the allowable elapsed time in seconds since the last time the End-User was actively authenticated.",
            example = "12345")
    @JsonProperty("max_age")
    public Long getMaxAge()
    {
        return maxAge;
    }

    @Schema(description = "User Agent used by the request")
    @JsonProperty("user_agent")
    public String getUserAgent()
    {
        return userAgent;
    }

    @Schema(description = "Originating request IP Address")
    @JsonProperty("request_ip")
    public String getRequestIp()
    {
        return requestIp;
    }

    @Schema(description = "Authorization token used by the client to make the request", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getToken()
    {
        return token;
    }

    /**
     * Setters and the with-methods below assign the same fields, so an object built one way equals
     * one built the other way with the same values.
     */
    public void setRedirectUri(String redirectUri)
    {
        this.redirectUri = redirectUri;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setResponseType(List<String> responseType)
    {
        this.responseType = responseType;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setScope(List<String> scope)
    {
        this.scope = scope;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setLoginHint(String loginHint)
    {
        this.loginHint = loginHint;
    }

    public void setNonce(String nonce)
    {
        this.nonce = nonce;
    }

    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    public void setMaxAge(Long maxAge)
    {
        this.maxAge = maxAge;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setRequestIp(String requestIp)
    {
        this.requestIp = requestIp;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    /**
     * Stores the value and returns this same instance, not a copy, so every call in a chain
     * modifies one object.
     */
    public AuthorizationCodeRequestMedia withRedirectUri(String redirectUri)
    {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthorizationCodeRequestMedia withClientId(String clientId)
    {
        this.clientId = clientId;
        return this;
    }

    public AuthorizationCodeRequestMedia withResponseType(List<String> responseType)
    {
        this.responseType = responseType;
        return this;
    }

    public AuthorizationCodeRequestMedia withState(String state)
    {
        this.state = state;
        return this;
    }

    /**
     * Plural name, but it writes the single scope field that setScope and getScope use, and it
     * keeps the list by reference.
     */
    public AuthorizationCodeRequestMedia withScopes(List<String> scopes)
    {
        this.scope = scopes;
        return this;
    }

    public AuthorizationCodeRequestMedia withDomain(String domain)
    {
        this.domain = domain;
        return this;
    }

    public AuthorizationCodeRequestMedia withUsername(String username)
    {
        this.username = username;
        return this;
    }

    public AuthorizationCodeRequestMedia withLoginHint(String loginHint)
    {
        this.loginHint = loginHint;
        return this;
    }

    public AuthorizationCodeRequestMedia withNonce(String nonce)
    {
        this.nonce = nonce;
        return this;
    }

    public AuthorizationCodeRequestMedia withPrompt(String prompt)
    {
        this.prompt = prompt;
        return this;
    }

    public AuthorizationCodeRequestMedia withMaxAge(Long maxAge)
    {
        this.maxAge = maxAge;
        return this;
    }

    public AuthorizationCodeRequestMedia withUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
        return this;
    }

    public AuthorizationCodeRequestMedia withRequestIp(String requestIp)
    {
        this.requestIp = requestIp;
        return this;
    }

    public AuthorizationCodeRequestMedia withToken(String token)
    {
        this.token = token;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // Compares runtime classes instead of using instanceof, so a subclass instance never
        // equals a plain one even with identical fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        // EqualsBuilder checks superclass equality first and then each field with null-safe
        // equals. List fields compare element by element in order, so a scope of [openid, profile]
        // does not equal [profile, openid].
        AuthorizationCodeRequestMedia that = (AuthorizationCodeRequestMedia) o;

        //@formatter:off
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(redirectUri, that.redirectUri)
                .append(clientId, that.clientId)
                .append(responseType, that.responseType)
                .append(state, that.state)
                .append(scope, that.scope)
                .append(domain, that.domain)
                .append(username, that.username)
                .append(loginHint, that.loginHint)
                .append(nonce, that.nonce)
                .append(prompt, that.prompt)
                .append(maxAge, that.maxAge)
                .append(userAgent, that.userAgent)
                .append(requestIp, that.requestIp)
                .append(token, that.token)
                .isEquals();
        //@formatter:on
    }

    /**
     * Uses the superclass hash plus the same fields as equals, so equal objects hash alike; a new
     * field must be added to both methods. HashCodeBuilder needs odd seeds such as 17 and 37 and
     * rejects even ones with IllegalArgumentException.
     */
    @Override
    public int hashCode()
    {
        //@formatter:off
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(redirectUri)
                .append(clientId)
                .append(responseType)
                .append(state)
                .append(scope)
                .append(domain)
                .append(username)
                .append(loginHint)
                .append(nonce)
                .append(prompt)
                .append(maxAge)
                .append(userAgent)
                .append(requestIp)
                .append(token)
                .toHashCode();
        //@formatter:on
    }
}
