/*
 * Carries per-login state between steps: which identity provider and auth type apply, the request
 * and auth-state ids, and any deny reason recorded when fetching the user failed. It serializes to
 * JSON under short keys and ignores unknown keys when read back. The resolved IdentityProvider
 * object is held only in memory and is excluded from JSON. The with-methods change this instance
 * and return it, so calls can be chained.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.ruleset.model.AuthType;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationContext {

    private UUID identityProviderUuid;
    private AuthType authType;
    private String requestId;
    /**
     * No constructor sets it; callers assign it through withDenyReasonForUserFetchFailure.
     */
    private DenyReasonCode denyReasonForUserFetchFailure;
    private UUID authStateId;
    /**
     * Excluded from JSON, so it stays empty after deserialization until withIdentityProvider is
     * called.
     */
    @JsonIgnore
    private IdentityProvider identityProvider;

    // Empty constructor is required for Jackson de-serialization.
    private AuthenticationContext() {
    }

    public AuthenticationContext(AuthType authType, Optional<UUID> identityProviderUuid, @Nullable String requestId, @Nullable UUID authStateId) {
        // An absent id is stored as null and rewrapped by the getter.
        this.identityProviderUuid = identityProviderUuid.orElse(null);
        this.authType = authType;
        this.requestId = requestId;
        this.authStateId = authStateId;
    }

    @JsonProperty("idpId")
    public Optional<UUID> getIdentityProviderUuid() {
        return Optional.ofNullable(identityProviderUuid);
    }

    @JsonProperty("authType")
    public AuthType getAuthType() {
        return authType;
    }

    @JsonProperty("reqId")
    public @Nullable
    String getRequestId() {
        return requestId;
    }

    @JsonProperty("stId")
    public @Nullable
    UUID getAuthStateId() {
        return authStateId;
    }

    @JsonProperty("denyAuth")
    public @Nullable
    DenyReasonCode getDenyReasonForUserFetchFailure() {
        return denyReasonForUserFetchFailure;
    }

    @JsonIgnore
    public Optional<IdentityProvider> getIdentityProvider() {
        return Optional.ofNullable(identityProvider);
    }

    /**
     * Sets the identity provider and returns this context.
     * @param identityProvider used for setting identity provider data
     * */
    public AuthenticationContext withIdentityProvider(IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
        return this;
    }

    /**
     * Sets the deny reason and returns this context.
     * @param denyReasonForUserFetchFailure deny reason for failure to fetch user.
     * */
    public AuthenticationContext withDenyReasonForUserFetchFailure(DenyReasonCode denyReasonForUserFetchFailure) {
        // Overwrites any earlier reason, so the last call wins.
        this.denyReasonForUserFetchFailure = denyReasonForUserFetchFailure;
        return this;
    }

}
