/*
 * Per-request context for authorization: the caller's user agent, IP and auth token, an optional
 * request id, and flags for policy checking, skipping the grant page and skipping token addition.
 * Values arrive through the three-argument constructor, through chaining with methods that return
 * this, or through setters. APITokenAuthorizeRequestContext extends this class and fills the first
 * three values through its constructor.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.common.auth.token.AuthToken;

import java.util.Optional;

public class AuthorizeRequestContext {
    private String userAgent;
    private String requestIp;
    private AuthToken token;
    /**
     * Starts as Optional.empty() rather than null, but both the setter and the wither store
     * whatever Optional reference they receive, null included.
     */
    private Optional<String> requestIdOptional = Optional.empty();
    private boolean skipAddToken = false;
    /**
     * Defaults are: policy check required, grant page not skipped, and token addition not skipped.
     * The two Boolean flags are boxed and can be set to null, which their getters then return.
     */
    private Boolean isPolicyCheckRequired = true;
    private Boolean isSkipGrantPage = false;

    public AuthorizeRequestContext() {
    }

    public AuthorizeRequestContext(String userAgent, String requestIp, AuthToken token) {
        this.userAgent = userAgent;
        this.requestIp = requestIp;
        this.token = token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public AuthToken getToken() {
        return token;
    }

    public Boolean isPolicyCheckRequired() {
        return this.isPolicyCheckRequired;
    }

    public void setPolicyCheckRequired(Boolean policyCheckRequired) {
        isPolicyCheckRequired = policyCheckRequired;
    }

    public Boolean isSkipGrantPage() {
        return this.isSkipGrantPage;
    }

    public void setIsSkipGrantPage(Boolean skipGrantPage) {
        isSkipGrantPage = skipGrantPage;
    }

    public Optional<String> getRequestIdOptional() {
        return requestIdOptional;
    }

    public void setRequestIdOptional(Optional<String> requestIdOptional) {
        this.requestIdOptional = requestIdOptional;
    }

    public boolean isSkipAddToken() {
        return skipAddToken;
    }

    public void setSkipAddToken(boolean skipAddToken) {
        this.skipAddToken = skipAddToken;
    }

    /**
     * The withers return the AuthorizeRequestContext type, so chaining them on a subclass instance
     * yields the base type, and subclass-only methods then need a cast or a separate call.
     */
    public AuthorizeRequestContext withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public AuthorizeRequestContext withRequestIp(String requestIp) {
        this.requestIp = requestIp;
        return this;
    }

    public AuthorizeRequestContext withToken(AuthToken token) {
        this.token = token;
        return this;
    }

    public AuthorizeRequestContext withIsPolicyCheckRequired(final Boolean isPolicyCheckRequired) {
        this.isPolicyCheckRequired = isPolicyCheckRequired;
        return this;
    }

    public AuthorizeRequestContext withSkipGrantPage(final Boolean isSkipGrantPage) {
        this.isSkipGrantPage = isSkipGrantPage;
        return this;
    }

    public AuthorizeRequestContext withRequestIdOptional(final Optional<String> requestIdOptional) {
        this.requestIdOptional = requestIdOptional;
        return this;
    }

    public AuthorizeRequestContext withSkipAddToken(boolean skipAddToken) {
        this.skipAddToken = skipAddToken;
        return this;
    }

    /**
     * Only user agent, request IP and skipAddToken are printed; the token, the request id and the
     * two Boolean flags are omitted.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AuthorizeRequestContext{");
        sb.append("userAgent='").append(userAgent).append('\'');
        sb.append(", requestIp='").append(requestIp).append('\'');
        sb.append(", skipAddToken=").append(skipAddToken);
        sb.append('}');
        return sb.toString();
    }
}
