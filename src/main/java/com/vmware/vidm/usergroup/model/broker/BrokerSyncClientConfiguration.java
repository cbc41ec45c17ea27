/*
 * Carries the settings for a sync client's credentials and access token as a mutable bean, with
 * with-methods that call the matching setter and return the same instance. Every field is a
 * wrapper or reference type, so any unset value reads as null; only the token lifetime carries a
 * validation rule.
 */
package com.vmware.vidm.usergroup.model.broker;

import java.time.LocalDateTime;

import org.hibernate.validator.constraints.Range;

public class BrokerSyncClientConfiguration {
    /**
     * Wrapper Boolean, so null exists beside true and false; callers must handle null before
     * unboxing it.
     */
    private Boolean generateToken;
    private String clientId;
    private String clientSecret;
    private String accessToken;
    /**
     * LocalDateTime has no zone or offset, so comparing this expiry to a current time only works
     * when both are read in the same zone.
     */
    private LocalDateTime accessTokenExpiry;
    private Integer tokenTtl;

    public Boolean isGenerateToken() {
        return generateToken;
    }

    public void setGenerateToken(Boolean generateToken) {
        this.generateToken = generateToken;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public LocalDateTime getAccessTokenExpiry() {
        return accessTokenExpiry;
    }

    public void setAccessTokenExpiry(LocalDateTime accessTokenExpiry) {
        this.accessTokenExpiry = accessTokenExpiry;
    }

    /**
     * When validated, a non-null value must lie in 1 to 1051200 inclusive, so 0 fails and 1051200
     * passes; null is not rejected, and the message key is reported on failure.
     */
    @Range(min = 1, max = 1051200, message = "broker.directory.syncclienttokenttl.size")
    public Integer getTokenTtl() {
        return tokenTtl;
    }

    public void setTokenTtl(Integer tokenTtl) {
        this.tokenTtl = tokenTtl;
    }

    public BrokerSyncClientConfiguration withGenerateToken(Boolean generateToken) {
        setGenerateToken(generateToken);
        return this;
    }
    public BrokerSyncClientConfiguration withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }
    public BrokerSyncClientConfiguration withClientSecret(String clientSecret) {
        setClientSecret(clientSecret);
        return this;
    }
    public BrokerSyncClientConfiguration withAccessToken(String accessToken) {
        setAccessToken(accessToken);
        return this;
    }
    public BrokerSyncClientConfiguration withAccessTokenExpiry(LocalDateTime accessTokenExpiry) {
        setAccessTokenExpiry(accessTokenExpiry);
        return this;
    }
    public BrokerSyncClientConfiguration withTokenTtl(Integer tokenTtl) {
        setTokenTtl(tokenTtl);
        return this;
    }
}
