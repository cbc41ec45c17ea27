/*
 * Describes a failed token fingerprint check. It holds the token id, the request's user agent and
 * IP address, an optional org network id and auth token, and a monitoring-only flag. Bean
 * validation requires a non-blank token id, user agent and IP address, each within a maximum
 * length. Setters and with-methods write the same fields, and withToken sets the auth token.
 */
package com.vmware.vidm.token.model;

import com.vmware.vidm.common.auth.token.AuthToken;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.hibernate.validator.constraints.Length;

@ParametersAreNonnullByDefault
public class TokenFingerprintFailureNotification {

    @NotBlank(message = "token.fingerprint.notification.missing.tokenid")
    @Length(max = 64 * 11, message = "token.length.greater.than.max.length")
    private String tokenId;

    private AuthToken authToken = null; // An optional auth token if the validation is in an authenticated audit flow

    @NotBlank(message = "token.fingerprint.notification.missing.useragent")
    @Size(max = 512, message = "token.fingerprint.useragent.max.length")
    private String userAgent;

    @NotBlank(message = "token.fingerprint.notification.missing.ipaddress")
    @Size(max = 64, message = "token.fingerprint.ipaddress.max.length")
    private String ipAddress;

    /**
     * Has no constraint. When it is null, the notification service skips the org network lookup
     * and audits without a network name.
     */
    private UUID orgNetworkId;

    /**
     * A primitive, so it defaults to false when not set, and no validation applies to it.
     */
    private boolean monitoringOnly;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    @Nullable
    public AuthToken getAuthToken() {
        return authToken;
    }

    public void setAuthToken(@Nullable AuthToken authToken) {
        this.authToken = authToken;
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

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public UUID getOrgNetworkId() {
        return orgNetworkId;
    }

    public void setOrgNetworkId(UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
    }

    public boolean isMonitoringOnly() {
        return monitoringOnly;
    }

    public void setMonitoringOnly(boolean monitoringOnly) {
        this.monitoringOnly = monitoringOnly;
    }

    public TokenFingerprintFailureNotification withTokenId(String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public TokenFingerprintFailureNotification withToken(@Nullable AuthToken token) {
        this.authToken = token;
        return this;
    }

    public TokenFingerprintFailureNotification withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public TokenFingerprintFailureNotification withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public TokenFingerprintFailureNotification withOrgNetworkId(UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
        return this;
    }

    public TokenFingerprintFailureNotification withMonitoringOnly(boolean monitoringOnly) {
        this.monitoringOnly = monitoringOnly;
        return this;
    }
}
