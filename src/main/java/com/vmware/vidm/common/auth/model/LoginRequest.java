package com.vmware.vidm.common.auth.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What an authentication adapter needs to log a user in: the adapter configuration and the values the user
 * entered for the adapter's login attributes.
 */
public class LoginRequest {

    private Map<String, String> adapterConfig = new HashMap<>();
    private Map<String, String> userInputParameter = new HashMap<>();

    public Map<String, String> getAdapterConfig() {
        return adapterConfig;
    }

    public LoginRequest withAdapterConfig(Map<String, String> adapterConfig) {
        this.adapterConfig = adapterConfig;
        return this;
    }

    public Map<String, String> getUserInputParameter() {
        return userInputParameter;
    }

    public LoginRequest withUserInputParameter(Map<String, String> userInputParameter) {
        this.userInputParameter = userInputParameter;
        return this;
    }
}
