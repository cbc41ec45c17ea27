/*
 * Carries the caller's user agent and IP address, plus a tenant and a skip flag, into fingerprint
 * evaluation. It is mutable, and both the setters and the with-methods change this same instance.
 */
package com.vmware.vidm.common.auth.token.fingerprint;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AuthRequestContext {
    private String userAgent;

    private String ipAddress;

    private String tenantId;

    /**
     * Defaults to false; when true, the validator accepts the token without looking at its
     * fingerprint.
     */
    private boolean skipTokenFingerprintValidation;

    /**
     * Tenant is left null here; the token validator fills it in from the token before any
     * evaluator runs.
     */
    public AuthRequestContext(String userAgent, String ipAddress) {
        this.userAgent = userAgent;
        this.ipAddress = ipAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isSkipTokenFingerprintValidation() {
        return skipTokenFingerprintValidation;
    }

    public void setSkipTokenFingerprintValidation(boolean skipTokenFingerprintValidation) {
        this.skipTokenFingerprintValidation = skipTokenFingerprintValidation;
    }

    /**
     * Each with-method returns this same object so calls can be chained; it does not make a copy.
     */
    public AuthRequestContext withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public AuthRequestContext withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public AuthRequestContext withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public AuthRequestContext withSkipTokenFingerprintValidation(boolean skipTokenFingerprintValidation) {
        this.skipTokenFingerprintValidation = skipTokenFingerprintValidation;
        return this;
    }

}
