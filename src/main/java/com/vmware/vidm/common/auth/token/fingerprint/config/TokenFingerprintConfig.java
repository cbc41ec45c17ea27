package com.vmware.vidm.common.auth.token.fingerprint.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A tenant's token fingerprint settings ("tokenFingerprintConfig"): which request properties bind a token (user
 * agent, IP address), the org networks (ids) whose range may stand in for the IP address, and whether a failed
 * check only gets reported (monitoring mode). A new config has everything off and no networks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenFingerprintConfig {

    private boolean userAgent;
    private boolean ipAddress;
    private boolean monitoringMode;
    private List<String> sessionNetworks = new ArrayList<>();

    public boolean getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(boolean userAgent) {
        this.userAgent = userAgent;
    }

    public boolean getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(boolean ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean getMonitoringMode() {
        return monitoringMode;
    }

    public void setMonitoringMode(boolean monitoringMode) {
        this.monitoringMode = monitoringMode;
    }

    public List<String> getSessionNetworks() {
        return sessionNetworks;
    }

    public void setSessionNetworks(List<String> sessionNetworks) {
        this.sessionNetworks = sessionNetworks;
    }
}
