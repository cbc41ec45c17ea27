/*
 * Holds per-request facts about an incoming login request: host, user agent, client IP, cookie
 * presence, an optional auth token, an optional login context and an auth state id. The Builder
 * fills one instance, deriving the lowercased host from the AbsoluteUriFactory's root URI, and
 * build returns that same instance. Code in the package or in subclasses can later clear the token
 * or attach a login context on the built object.
 */
package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.common.auth.token.AuthToken;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides context for the origin request.
 * The class itself can be created using RequestContext.Builder.
 *
 */
@ParametersAreNonnullByDefault
public class RequestContext {
    private AbsoluteUriFactory absoluteUriFactory;
    private String requestHost;
    private String userAgent;
    private String requestIP;
    private boolean noCookiePresent;
    private Optional<AuthToken> authToken = Optional.empty();
    private Optional<LoginContext> loginContext = Optional.empty();
    private UUID authStateId;

    /**
     * User agent and IP default to empty strings, so they are not null unless a builder method
     * sets them so.
     */
    private RequestContext(){
        requestIP = "";
        userAgent = "";
    }

    public AbsoluteUriFactory getAbsoluteUriFactory() {
        return absoluteUriFactory;
    }

    public String getRequestHost() {
        return requestHost;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getRequestIP() {
        return requestIP;
    }

    public Optional<AuthToken> getAuthToken() {
        return authToken;
    }

    public Optional<LoginContext> getLoginContext() {
        return loginContext;
    }

    public boolean isNoCookiePresent() {
        return noCookiePresent;
    }

    @Nullable
    public UUID getAuthStateId() {
        return authStateId;
    }

    protected RequestContext clearAuthToken() {
        this.authToken = Optional.empty();
        return this;
    }

    protected RequestContext setLoginContext(final LoginContext loginContext ) {
        // Optional.of throws on null, so a login context must be supplied.
        this.loginContext = Optional.of(loginContext);
        return this;
    }

    public static class Builder {
        private RequestContext requestContext;

        public Builder(final AbsoluteUriFactory absoluteUriFactory){
            this.requestContext = new RequestContext();
            this.requestContext.absoluteUriFactory = absoluteUriFactory;
            // Host of the factory's root URI, lowercased so host comparisons ignore case;
            // StringUtils.lowerCase keeps a null host null.
            this.requestContext.requestHost = StringUtils.lowerCase(
                    absoluteUriFactory.create("/").getHost());
        }

        public Builder withUserAgent(final String userAgent){
            this.requestContext.userAgent = userAgent;
            return this;
        }

        public Builder withRequestIP(final String requestIP){
            this.requestContext.requestIP = requestIP;
            return this;
        }

        /**
         * Stores the Optional as given; pass Optional.empty() when there is no token.
         */
        public Builder withAuthToken(final Optional<AuthToken> authToken){
            this.requestContext.authToken = authToken;
            return this;
        }

        public Builder withNoCookiePresent(boolean noCookiesInRequest) {
            this.requestContext.noCookiePresent = noCookiesInRequest;
            return this;
        }

        public Builder withAuthStateId(@Nullable final UUID authStateId) {
            this.requestContext.authStateId = authStateId;
            return this;
        }

        /**
         * Returns the same object the builder has been filling, so builder calls made after build
         * still change it.
         */
        public RequestContext build() {
            return this.requestContext;
        }
    }
}
