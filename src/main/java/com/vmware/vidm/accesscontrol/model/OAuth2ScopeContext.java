package com.vmware.vidm.accesscontrol.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This POJO exposes the OAuth2 scopes available to the client, end-user
 * and request, together with the grant type.
 */
public class OAuth2ScopeContext {

    /**
     * All legacy OAuth2 scopes assigned to the OAuth2 client.
     */
    private List<String> clientScope = new ArrayList<>();

    /**
     * All legacy OAuth2 scopes assigned to the user.
     */
    private List<String> userScope = new ArrayList<>();

    /**
     * All legacy OAuth2 scopes assigned during the authorize request.
     */
    private List<String> authorizeRequestScope = new ArrayList<>();

    /**
     * All legacy OAuth2 scopes assigned during the token request.
     */
    private List<String> tokenRequestScope = new ArrayList<>();

    /**
     * The originally issued scopes.
     */
    private List<String> originalIssuedScope = new ArrayList<>();

    /**
     * The resultant and resolved list of legacy scopes.
     */
    private List<String> evaluatedScope = new ArrayList<>();

    /**
     * The OAuth2 grant type.
     */
    private GrantType grantType;

    /**
     * Every list starts empty, so the getters return an empty list rather than null unless null
     * was stored through a setter.
     */
    public List<String> getClientScope() {
        return clientScope;
    }

    /**
     * Setters and with methods keep the caller's list, not a copy, so later changes through either
     * reference show up in both.
     */
    public void setClientScope(final List<String> clientScope) {
        this.clientScope = clientScope;
    }

    /**
     * Returns the assigned user scope.
     *
     * @return the assigned user scope
     */
    public List<String> getUserScope() {
        return userScope;
    }

    /**
     * Sets the assigned user scope.
     *
     * @param userScope the assigned user scope
     */
    public void setUserScope(final List<String> userScope) {
        this.userScope = userScope;
    }

    public List<String> getAuthorizeRequestScope() {
        return authorizeRequestScope;
    }

    public void setAuthorizeRequestScope(final List<String> authorizeRequestScope) {
        this.authorizeRequestScope = authorizeRequestScope;
    }

    public List<String> getTokenRequestScope() {
        return tokenRequestScope;
    }

    public void setTokenRequestScope(final List<String> tokenRequestScope) {
        this.tokenRequestScope = tokenRequestScope;
    }

    /**
     * Null until set; no default grant type is assumed.
     */
    public GrantType getGrantType() {
        return grantType;
    }

    public void setGrantType(final GrantType grantType) {
        this.grantType = grantType;
    }

    public List<String> getOriginalIssuedScope() {
        return originalIssuedScope;
    }

    public void setOriginalIssuedScope(final List<String> originalIssuedScope) {
        this.originalIssuedScope = originalIssuedScope;
    }

    /**
     * Holds whatever list was last stored; nothing in this class computes it from the other scope
     * lists.
     */
    public List<String> getEvaluatedScope() {
        return evaluatedScope;
    }

    public void setEvaluatedScope(final List<String> evaluatedScope) {
        this.evaluatedScope = evaluatedScope;
    }

    public OAuth2ScopeContext withClientScope(final List<String> clientScope) {
        this.clientScope = clientScope;
        return this;
    }

    public OAuth2ScopeContext withUserScope(final List<String> userScope) {
        this.userScope = userScope;
        return this;
    }

    public OAuth2ScopeContext withAuthorizeRequestScope(final List<String> authorizeRequestScope) {
        this.authorizeRequestScope = authorizeRequestScope;
        return this;
    }

    public OAuth2ScopeContext withTokenRequestScope(final List<String> tokenRequestScope) {
        this.tokenRequestScope = tokenRequestScope;
        return this;
    }

    public OAuth2ScopeContext withGrantType(final GrantType grantType) {
        this.grantType = grantType;
        return this;
    }

    public OAuth2ScopeContext withOriginalIssuedScope(final List<String> originalIssuedScope) {
        this.originalIssuedScope = originalIssuedScope;
        return this;
    }

    public OAuth2ScopeContext withEvaluatedScope(final List<String> evaluatedScope) {
        this.evaluatedScope = evaluatedScope;
        return this;
    }

    @Override
    public String toString() {
        // Prints every list in full plus the grant type, with null fields shown as null; a fresh
        // instance prints "OAuth2ScopeContext{clientScope=[], userScope=[],
        // authorizeRequestScope=[], tokenRequestScope=[], originalIssuedScope=[],
        // evaluatedScope=[], grantType=null}".
        final StringBuilder sb = new StringBuilder("OAuth2ScopeContext{");
        sb.append("clientScope=").append(clientScope);
        sb.append(", userScope=").append(userScope);
        sb.append(", authorizeRequestScope=").append(authorizeRequestScope);
        sb.append(", tokenRequestScope=").append(tokenRequestScope);
        sb.append(", originalIssuedScope=").append(originalIssuedScope);
        sb.append(", evaluatedScope=").append(evaluatedScope);
        sb.append(", grantType=").append(grantType);
        sb.append('}');
        return sb.toString();
    }
}
