package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * This class represents the authentication context used to authenticate the subject.
 */
@Nonnull
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2AuthenticationContext {
    /**
     * Contains the OAuth2 client related information of the request.
     */
    private OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext;

    /**
     * Contains the end-user authentication related information of the request.
     */
    private OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext;

    /**
     * Holds additional OAuth2 request specifics.
     */
    private OAuth2RequestContext oAuth2RequestContext = new OAuth2RequestContext();

    /**
     * Holds additional OAuth2 scope specifics.
     */
    private OAuth2ScopeContext oAuth2ScopeContext = new OAuth2ScopeContext();

    /**
     * Returns the OAuth2 client authentication context.
     *
     * @return the client authentication context
     */
    public OAuth2ClientAuthenticationContext getoAuth2ClientAuthenticationContext() {
        // Null until set; unlike the request and scope contexts, this one has no default instance.
        return oAuth2ClientAuthenticationContext;
    }

    /**
     * Sets the OAuth2 client authentication context.
     *
     * @param oAuth2ClientAuthenticationContext the client authentication context
     */
    public void setOAuth2ClientAuthenticationContext(final OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext) {
        this.oAuth2ClientAuthenticationContext = oAuth2ClientAuthenticationContext;
    }

    /**
     * Returns the end-user authentication context.
     *
     * @return the user authentication context
     */
    public @Nullable
    OAuth2UserAuthenticationContext getoAuth2UserAuthenticationContext() {
        return oAuth2UserAuthenticationContext;
    }

    /**
     * Sets the end-user authentication context.
     *
     * @param oAuth2UserAuthenticationContext the user authentication context
     */
    public void setOAuth2UserAuthenticationContext(OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext) {
        this.oAuth2UserAuthenticationContext = oAuth2UserAuthenticationContext;
    }

    /**
     * Returns the OAuth2 request context.
     *
     * @return the request context
     */
    @JsonIgnore
    public OAuth2RequestContext getoAuth2RequestContext() {
        // Jackson's @JsonIgnore on this getter keeps the property out of JSON; with ignoreUnknown
        // set, an incoming field of that name is not read back and raises no error.
        return oAuth2RequestContext;
    }

    /**
     * Sets the OAuth2 request context.
     *
     * @param oAuth2RequestContext the request context
     */
    public void setoAuth2RequestContext(OAuth2RequestContext oAuth2RequestContext) {
        // Accepts null, which replaces the default instance and makes the getter return null.
        this.oAuth2RequestContext = oAuth2RequestContext;
    }

    /**
     * Starts as an empty OAuth2ScopeContext, so callers can fill it without a null check unless
     * null was set.
     */
    public OAuth2ScopeContext getOAuth2ScopeContext() {
        return oAuth2ScopeContext;
    }

    public void setOAuth2ScopeContext(final OAuth2ScopeContext oAuth2ScopeContext) {
        this.oAuth2ScopeContext = oAuth2ScopeContext;
    }

    /**
     * The with methods mirror the setters and return this for chaining; each replaces the whole
     * nested context rather than merging into it.
     */
    public OAuth2AuthenticationContext withOAuth2ClientAuthenticationContext(final OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext) {
        this.oAuth2ClientAuthenticationContext = oAuth2ClientAuthenticationContext;
        return this;
    }

    public OAuth2AuthenticationContext withOAuth2UserAuthenticationContext(final OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext) {
        this.oAuth2UserAuthenticationContext = oAuth2UserAuthenticationContext;
        return this;
    }

    public OAuth2AuthenticationContext withOAuth2RequestContext(final OAuth2RequestContext oAuth2RequestContext) {
        this.setoAuth2RequestContext(oAuth2RequestContext);
        return this;
    }

    public OAuth2AuthenticationContext withOAuth2ScopeContext(final OAuth2ScopeContext oAuth2ScopeContext) {
        this.setOAuth2ScopeContext(oAuth2ScopeContext);
        return this;
    }
}
