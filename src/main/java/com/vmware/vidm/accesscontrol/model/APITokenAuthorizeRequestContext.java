/*
 * Authorization context for requests made with an API token. On construction it sorts the caller's
 * token into a principal type and derives the client id, and for users it also derives the stored
 * access token and user id. The base class keeps user agent, IP and token. The grant type is set
 * later through the chaining wither, and the principal is set only by its setter.
 */
package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.token.datastore.model.Token;

import jakarta.annotation.Nonnull;

import java.util.Optional;

@Nonnull
@JsonIgnoreProperties(ignoreUnknown = true)
public class APITokenAuthorizeRequestContext extends AuthorizeRequestContext {
    private Token accessToken;
    private GrantType accessTokenExchangeGrantType;
    private APITokenPrincipalType apITokenPrincipalType;
    private String clientId;
    private String userId;
    private String principal;

    /**
     * Classification runs immediately, so the getters reflect the token passed here; accessToken
     * must be a non-null Optional whenever the token's principal type is USER.
     */
    public APITokenAuthorizeRequestContext(String userAgent, String requestIp, AuthToken token, String clientId, Optional<Token> accessToken) {
        super(userAgent, requestIp, token);
        setClientIdUserIdAndTokenPrincipalType(clientId, token, accessToken);
    }

    public Token getAccessToken() {return accessToken;}

    public GrantType getAccessTokenExchangeGrantType() {
        return accessTokenExchangeGrantType;
    }

    /**
     * Returns this with the subclass type, unlike the base class withers, which return
     * AuthorizeRequestContext.
     */
    public APITokenAuthorizeRequestContext withAccessTokenExchangeGrantType(GrantType accessTokenExchangeGrantType) {
        this.accessTokenExchangeGrantType = accessTokenExchangeGrantType;
        return this;
    }

    public APITokenPrincipalType getTokenPrincipalType() {
        return apITokenPrincipalType;
    }

    public void setApITokenPrincipalType(APITokenPrincipalType apITokenPrincipalType) { this.apITokenPrincipalType = apITokenPrincipalType; }

    public String getClientId() {
        return clientId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * With a null token, or a principal type other than USER or SERVICE, nothing is assigned and
     * principal type, client id, access token and user id stay null; the clientId argument is used
     * only in the tenant-admin branch.
     */
    public void setClientIdUserIdAndTokenPrincipalType(String clientId, AuthToken token, Optional<Token> accessTokenOpt) {
        if (token != null) {
            if ("USER".equals(token.getPrincipalType())) {
                this.apITokenPrincipalType = APITokenPrincipalType.USER;
                this.clientId = "vidb_api_token_internal_client";
                this.accessToken = accessTokenOpt.isPresent() ? accessTokenOpt.get() : null;
                // userId is the access token's user id rendered with toString(); an empty Optional
                // or a missing user id leaves it null.
                this.userId = this.accessToken != null && this.accessToken.getUserId() != null ? this.accessToken.getUserId().toString() : null;
            } else if ("SERVICE".equals(token.getPrincipalType())) {
                if ("tenant_admin_client".equals(token.getClaim("azp"))){
                    this.apITokenPrincipalType = APITokenPrincipalType.TENANT_ADMIN_CLIENT;
                    this.clientId = clientId;
                }
                else {
                    this.apITokenPrincipalType = APITokenPrincipalType.CLIENT_CREDENTIALS;
                    // The azp claim is cast to String, so a claim of any other type throws
                    // ClassCastException.
                    this.clientId = (String)token.getClaim("azp");
                }
            }
        }
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }
}
