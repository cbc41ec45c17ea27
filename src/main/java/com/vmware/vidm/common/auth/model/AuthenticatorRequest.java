/*
 * Carries the inputs for an authenticator call: a user, a tenant, a nonce and three optional
 * string maps for adapter configuration, user input and trusted parameters. It is built by
 * chaining forUser and the with* methods, each of which returns this.
 */
package com.vmware.vidm.common.auth.model;

import java.util.Map;
import java.util.Optional;

/**
 * AuthenticatorRequest represent register, unregister, update, get apis.
 */
public class AuthenticatorRequest {

    /**
     * These three plain fields stay null until they are set; nothing checks them here.
     */
    private String userId;
    private String tenantId;
    private String nonce;
    /**
     * The map fields start as Optional.empty(), and their setters use ofNullable. So their getters
     * never return null, and passing null resets a field to empty.
     */
    private Optional<Map<String, String>> adapterConfig = Optional.empty();
    private Optional<Map<String, String>> userInputParameter = Optional.empty();
    private Optional<Map<String, String>> trustedParameter = Optional.empty();

    public String getUserId() {

        return this.userId;
    }

    public AuthenticatorRequest forUser(String userId) {

        this.userId = userId;

        return this;
    }

    public String getTenantId() {

        return this.tenantId;
    }

    public AuthenticatorRequest withTenantId(String tenantId) {

        this.tenantId = tenantId;

        return this;
    }

    public String getNonce() {

        return this.nonce;
    }

    public AuthenticatorRequest withNonce(String nonce) {

        this.nonce = nonce;

        return this;
    }

    /**
     * The Optional wraps the caller's map instance itself, so changes made to that map later are
     * seen through getAdapterConfig.
     */
    public AuthenticatorRequest withAdapterConfig(Map<String, String> adapterConfig) {

        this.adapterConfig = Optional.ofNullable(adapterConfig);

        return this;
    }

    public AuthenticatorRequest withUserInputParameter(Map<String, String> userInputParameter) {

        this.userInputParameter = Optional.ofNullable(userInputParameter);

        return this;
    }

    public AuthenticatorRequest withTrustedParameter(Map<String, String> trustedParameter) {

        this.trustedParameter = Optional.ofNullable(trustedParameter);

        return this;
    }

    public Optional<Map<String, String>> getAdapterConfig() {

        return this.adapterConfig;
    }

    public Optional<Map<String, String>> getUserInputParameter() {

        return this.userInputParameter;
    }

    public Optional<Map<String, String>> getTrustedParameter() {

        return this.trustedParameter;
    }

}
