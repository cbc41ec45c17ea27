/*
 * Holds a token response made of an access token, an expiry value and an API base URL. Each field
 * has a plain getter and setter, and a with-method that calls the setter and returns the same
 * instance, so a response can be filled in one chained expression.
 */
package com.vmware.vidm.accesscontrol.operations.decisionhubmodel;

public class DecisionHubAuthTokenResponse {
    /**
     * Media type under which this response is exchanged.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.system.decisionhub.token.response+json";

    private String accessToken;
    /**
     * Primitive long, so a response whose expiry is never set reports 0 rather than null.
     */
    private long expiry;
    private String apiBaseUrl;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public DecisionHubAuthTokenResponse withAccessToken(String accessToken) {
        this.setAccessToken(accessToken);
        return this;
    }

    public DecisionHubAuthTokenResponse withExpiry(long expiry) {
        this.setExpiry(expiry);
        return this;
    }

    public DecisionHubAuthTokenResponse withApiBaseUrl(String apiBaseUrl) {
        this.setApiBaseUrl(apiBaseUrl);
        return this;
    }
}
