/*
 * Holds the parameters of one token request for any grant type: client and tenant, user
 * credentials, authorization code and redirect URI, refresh token, assertion, token exchange
 * subject and actor values, API token, plus request IP, user agent and the Vert.x routing and
 * request contexts. Every value comes in through the one constructor and is read back through
 * getters. tenantId is the only field with a setter, so it is the only value that can change after
 * construction. toString prints a fixed subset of the fields.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.TenantUriNormalizer;
import com.vmware.vidm.common.logging.RequestContext;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;

import java.util.List;

public class TokenRequest {
    private String                                  tenantId;
    private GrantType                               grantType;
    private String                                  clientId;

    // For oauth2 password/user access token requests
    private String                                  username;
    private String                                  password;
    private String                                  domain;

    // Token request optional and common
    private List<String>                            scope;

    // For oauth2 authorization code/id_token access token requests
    private String                                  code;  // code - issued from authorization request for authorization code to redeem
    private String                                  redirectURI; // redirectURI - this gets returned from the authorization request so client redeems for same value for uniformity needed.

    // For oauth2 client credentials/ refresh token grant string types only
    private String                                  refreshToken;

    // For oauth2 custom grantType urn:unify specifies a user identified by OAuth2.0 bearer token
    private String                                  assertion;

    private ClientAuthorization                     clientAuthorization;

    private TenantUriNormalizer                     tenantUriNormalizer;

    private String                                  rulesMeUri;

    private String                                  requestIp;

    private String                                  subjectTokenType;
    private String                                  subjectToken;
    private String                                  actorToken;
    private String                                  actorTokenType;
    private String                                  audience;
    private String                                  requestedTokenType;

    private String                                  userAgent;

    /**
     * Primitive flag, false unless the constructor is passed true; this class only stores and
     * returns it.
     */
    private boolean                                 skipAddToken;

    private String                                  codeVerifier;

    private String apiToken;

    /**
     * Stored as passed, giving later code access to the Vert.x request through getRoutingContext.
     */
    private RoutingContext routingContext;

    private RequestContext requestContext;

    /**
     * All 27 values are positional and many are adjacent Strings, so swapping two still compiles;
     * note that subjectTokenType comes before subjectToken here, and actorToken before
     * actorTokenType.
     */
    public TokenRequest(final String tenantId, final GrantType grantType, final String clientId, final String username, final String password, final String domain,
                        final List<String> scope, final String code, final String redirectURI, final String refreshToken, final String assertion,
                        final ClientAuthorization clientAuthorization, final TenantUriNormalizer tenantUriNormalizer, final String rulesMeUri,
                        final String requestIp, final String subjectTokenType, final String subjectToken, final String userAgent, final boolean skipAddToken, final String codeVerifier,
                        final String actorToken, final String actorTokenType, final String audience, final String requestedTokenType,
                        final String apiToken, final RoutingContext routingContext, final RequestContext requestContext) {
        // Each argument is stored as given, with no null checks or copying, so the scope list is
        // the caller's own list; nothing checks grantType against the fields that grant needs, so
        // a request can carry values for several grant types at once.
        this.tenantId = tenantId;
        this.grantType = grantType;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.scope = scope;
        this.code = code;
        this.redirectURI = redirectURI;
        this.refreshToken = refreshToken;
        this.assertion = assertion;
        this.clientAuthorization = clientAuthorization;
        this.tenantUriNormalizer = tenantUriNormalizer;
        this.rulesMeUri = rulesMeUri;
        this.requestIp = requestIp;
        this.subjectToken = subjectToken;
        this.subjectTokenType = subjectTokenType;
        this.actorToken = actorToken;
        this.actorTokenType = actorTokenType;
        this.audience = audience;
        this.requestedTokenType = requestedTokenType;
        this.userAgent = userAgent;
        this.skipAddToken = skipAddToken;
        this.codeVerifier = codeVerifier;
        this.apiToken = apiToken;
        this.routingContext = routingContext;
        this.requestContext = requestContext;
    }

    public String getTenantId() {
        return tenantId;
    }

    public GrantType getGrantType() {
        return grantType;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public List<String> getScope() {
        return scope;
    }

    public String getCode() {
        return code;
    }

    public String getRedirectURI() {
        return redirectURI;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAssertion() {
        return assertion;
    }

    public ClientAuthorization getClientAuthorization() {
        return clientAuthorization;
    }

    public TenantUriNormalizer getTenantUriNormalizer() {
        return tenantUriNormalizer;
    }

    @Nullable
    public String getRulesMeUri() {
        return rulesMeUri;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public boolean isSkipAddToken() {
        return skipAddToken;
    }

    public String getSubjectTokenType() {
        return subjectTokenType;
    }

    public String getSubjectToken() {
        return subjectToken;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Nullable
    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getActorToken() {
        return actorToken;
    }

    public String getActorTokenType() {
        return actorTokenType;
    }

    public String getAudience() {
        return audience;
    }

    public String getRequestedTokenType() {
        return requestedTokenType;
    }

    /**
     * The only setter, so tenantId can be replaced after construction while every other field
     * keeps its constructor value.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getApiToken() {
        return this.apiToken;
    }

    public RoutingContext getRoutingContext() {
        return routingContext;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    /**
     * Prints ten fields: tenantId, grantType, clientId, scope, redirectURI, requestIp,
     * subjectTokenType, actorTokenType, requestedTokenType and userAgent. Password, code,
     * refreshToken, assertion, subjectToken, actorToken, apiToken, codeVerifier and the rest are
     * left out, so adding a field here puts its value into every string form of the request.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TokenRequest{");
        // Null string fields print inside the quotes, so a missing tenant shows as
        // tenantId='null'; for tenantId t1 and a null grant type the result begins
        // TokenRequest{tenantId='t1', grantType=null.
        sb.append("tenantId='").append(tenantId).append('\'');
        sb.append(", grantType=").append(grantType);
        sb.append(", clientId='").append(clientId).append('\'');
        // scope is appended through the list's own toString, without quotes; a null list prints as
        // scope=null.
        sb.append(", scope=").append(scope);
        sb.append(", redirectURI='").append(redirectURI).append('\'');
        sb.append(", requestIp='").append(requestIp).append('\'');
        sb.append(", subjectTokenType='").append(subjectTokenType).append('\'');
        sb.append(", actorTokenType='").append(actorTokenType).append('\'');
        sb.append(", requestedTokenType='").append(requestedTokenType).append('\'');
        sb.append(", userAgent='").append(userAgent).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
