/*
 * Assembles a TokenRequest from optional token-endpoint parameters through chained setters. The
 * constructor fixes rulesMeUri. Each with method stores one field and returns the same builder,
 * and build passes all twenty-seven fields positionally to the TokenRequest constructor. Fields
 * never set stay null, or false for skipAddToken. No method checks which fields a given grant type
 * needs.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.TenantUriNormalizer;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.common.logging.RequestContext;

import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.apache.commons.lang3.builder.Builder;

/**
 * Instances hold mutable state with no synchronisation.
 */
public class TokenRequestBuilder implements Builder<TokenRequest> {
   
    private String tenantId; 
    private GrantType grantType;
    private String clientId;
    private String username;
    private String password;
    private String domain;
    /**
     * Holds the caller's list reference, so changes made to that list before build are seen by the
     * built request.
     */
    private List<String> scopes;
    private String code;
    private String redirectURI;
    private String refreshToken;
    private String assertion;
    private ClientAuthorization clientAuthorization;
    private TenantUriNormalizer tenantUriNormalizer;
    /**
     * Set only through the constructor; no with method exists for it, so it cannot change after
     * construction.
     */
    private String rulesMeUri;
    private String requestIp;
    private String subjectTokenType;
    private String subjectToken;
    private String userAgent;
    /**
     * A primitive, so an unset flag reads as false rather than absent.
     */
    private boolean skipAddToken;
    private String codeVerifier;
    private String actorToken;
    private String actorTokenType;
    private String audience;
    private String requestedTokenType;
    private String apiToken;
    private RoutingContext routingContext;
    private RequestContext requestContext;
    
    /**
     * rulesMeUri is the only constructor argument, and every other field starts unset.
     */
    public TokenRequestBuilder(String rulesMeUri){
        this.rulesMeUri = rulesMeUri;
    }

    /**
     * As with every with method here, a repeated call overwrites the earlier value, and passing
     * null clears it.
     */
    public TokenRequestBuilder withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public TokenRequestBuilder withClientId(String clientId){
        this.clientId = clientId;
        return this;
    }

    public TokenRequestBuilder withGrantType(GrantType grantType){
        this.grantType = grantType;
        return this;
    }

    public TokenRequestBuilder withUsername(String username){
        this.username = username;
        return this;
    }

    public TokenRequestBuilder withPassword(String password){
        this.password = password;
        return this;
    }

    public TokenRequestBuilder withDomain(String domain){
        this.domain = domain;
        return this;
    }

    /**
     * Despite the singular name, the whole scope list is replaced rather than appended to.
     */
    public TokenRequestBuilder withScope(List<String> scopes){
        this.scopes = scopes;
        return this;
    }

    public TokenRequestBuilder withRedirectURI(String redirectURI){
        this.redirectURI = redirectURI;
        return this;
    }

    public TokenRequestBuilder withRefreshToken(String refreshToken){
        this.refreshToken = refreshToken;
        return this;
    }

    public TokenRequestBuilder withAssertion(String assertion){
        this.assertion = assertion;
        return this;
    }

    public TokenRequestBuilder withClientAuthorization(ClientAuthorization clientAuthorization){
        this.clientAuthorization = clientAuthorization;
        return this;
    }

    public TokenRequestBuilder withCode(String code){
        this.code = code;
        return this;
    }

    public TokenRequestBuilder withTenantUriNormalizer(TenantUriNormalizer tenantUriNormalizer){
        this.tenantUriNormalizer = tenantUriNormalizer;
        return this;
    }

    public TokenRequestBuilder withRequestIp(String requestIp){
        this.requestIp = requestIp;
        return this;
    }

    public TokenRequestBuilder withSkipAddToken(boolean skipAddToken){
        this.skipAddToken = skipAddToken;
        return this;
    }

    public TokenRequestBuilder withSubjectTokenType(String subjectTokenType){
        this.subjectTokenType = subjectTokenType;
        return this;
    }

    public TokenRequestBuilder withSubjectToken(String subjectToken){
        this.subjectToken = subjectToken;
        return this;
    }

    public TokenRequestBuilder withUserAgent(String userAgent){
        this.userAgent = userAgent;
        return this;
    }

    public TokenRequestBuilder withCodeVerifier(final String codeVerifier) {
        this.codeVerifier = codeVerifier;
        return this;
    }

    public TokenRequestBuilder withActorToken(final String actorToken) {
        this.actorToken = actorToken;
        return this;
    }

    public TokenRequestBuilder withActorTokenType(final String actorTokenType) {
        this.actorTokenType = actorTokenType;
        return this;
    }

    public TokenRequestBuilder withAudience(final String audience) {
        this.audience = audience;
        return this;
    }

    public TokenRequestBuilder withRequestedTokenType(final String requestedTokenType) {
        this.requestedTokenType = requestedTokenType;
        return this;
    }

    public TokenRequestBuilder withAPIToken(final String apiToken) {
        this.apiToken = apiToken;
        return this;
    }

    /**
     * Stores the Vert.x routing context by reference alongside the plain string parameters.
     */
    public TokenRequestBuilder withRoutingContext(final RoutingContext routingContext) {
        this.routingContext = routingContext;
        return this;
    }

    public TokenRequestBuilder withRequestContext(final RequestContext requestContext) {
        this.requestContext = requestContext;
        return this;
    }

    /**
     * Reads the current fields on each call, so build can run repeatedly. Each call creates a new
     * TokenRequest, and reference fields such as scopes and the two contexts are shared between
     * those results. The argument order must match the TokenRequest constructor exactly. Because
     * many neighbouring parameters are Strings, swapping two would still compile and silently mix
     * up values.
     */
    @Override
    public TokenRequest build(){
        return new TokenRequest(tenantId, grantType, clientId, username, password, domain, scopes, code, redirectURI, refreshToken,
                                assertion, clientAuthorization, tenantUriNormalizer, rulesMeUri, requestIp, subjectTokenType,
                                subjectToken, userAgent, skipAddToken, codeVerifier, actorToken, actorTokenType, audience,
                                requestedTokenType, apiToken, routingContext, requestContext);
    }
    
}
