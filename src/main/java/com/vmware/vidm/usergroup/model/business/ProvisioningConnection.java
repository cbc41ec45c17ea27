/*
 * Holds a base URI plus one authentication-details object, whose concrete class Jackson picks from
 * a "type" field inside the "auth" JSON property: llt maps to ProvisioningAuthorizationToken and
 * cc to ProvisioningOAuth2ClientCredentials. fill merges an incoming connection into this one,
 * delegating to the auth details' own fill only when both sides have the same concrete class.
 * isUnchanged uses the same class test to decide whether this connection differs from a stored
 * one. equals and hashCode cover both fields.
 */
package com.vmware.vidm.usergroup.model.business;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.util.Objects;
import java.util.Optional;

public class ProvisioningConnection<C extends AbstractProvisioningAuthDetails<C>> {

    private String baseUri;
    private C authenticationDetails;

    public String getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = ProvisioningAuthorizationToken.class, name = "llt"),
            @JsonSubTypes.Type(value = ProvisioningOAuth2ClientCredentials.class, name = "cc")
    })
    @JsonProperty("auth")
    @Valid
    public C getAuthenticationDetails() {
        return authenticationDetails;
    }

    public void setAuthenticationDetails(C authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    public ProvisioningConnection<C> withBaseUri(final String baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    /**
     * The cast to C is unchecked, so the stored object keeps whatever class was passed; fill
     * relies on this to store results typed only as AbstractProvisioningAuthDetails<?>.
     */
    public ProvisioningConnection<C> withAuthenticationDetails(
            final AbstractProvisioningAuthDetails<?> authenticationDetails) {
        this.authenticationDetails = (C) authenticationDetails;
        return this;
    }

    /**
     * Returns null and leaves this untouched when fromOpt is empty; otherwise it mutates and
     * returns this. The base URI is always replaced, even by null. The auth details become null if
     * the incoming ones are null, are merged through the current object's fill if both have the
     * same class, and are otherwise replaced by the incoming object. Example: a stored token with
     * encrypted E1 and an incoming token with plain text P and no encrypted value gives P and E1.
     */
    @Nullable
    public ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> fill(
            Optional<ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>>> fromOpt) {

        return fromOpt
                .map(from -> withBaseUri(from.getBaseUri())
                        .withAuthenticationDetails(Optional
                                .ofNullable(from.getAuthenticationDetails())
                                .map(fromAuthDetails -> {
                                    // getClass equality is exact, so a subclass of the current
                                    // auth type counts as different and replaces it instead of
                                    // merging.
                                    if (getAuthenticationDetails() != null &&
                                            getAuthenticationDetails().getClass()
                                                    .equals(fromAuthDetails.getClass())) {
                                        return getAuthenticationDetails().fill((C) fromAuthDetails);
                                    } else {
                                        return fromAuthDetails;
                                    }
                                })
                                .orElse(null)))
                .orElse(null);
    }

    /**
     * Here this is the incoming connection and the argument is the stored one. An empty optional
     * gives false, meaning changed. Otherwise the base URIs must be equal, and either the auth
     * details are equal (both null counts) or both are non-null with the same class and this
     * side's isUnchanged agrees. For a token, that holds whenever this plain text is empty.
     */
    public boolean isUnchanged(
            Optional<ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>>> existingConnectionDetailsOpt) {
        return existingConnectionDetailsOpt
                .map(existingConnectionDetails -> Objects.equals(baseUri, existingConnectionDetails.getBaseUri()) &&
                        (Objects.equals(authenticationDetails, existingConnectionDetails.getAuthenticationDetails()) ||
                                authenticationDetails != null && existingConnectionDetails.authenticationDetails != null &&
                                        authenticationDetails.getClass().equals(existingConnectionDetails.getAuthenticationDetails().getClass())
                                        && authenticationDetails.isUnchanged(Optional.ofNullable((C) existingConnectionDetails.getAuthenticationDetails()))))
                .orElse(false);
    }

    /**
     * Compares the exact runtime class, base URI and auth details; the type parameter C plays no
     * part at runtime.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProvisioningConnection<C> that = (ProvisioningConnection<C>) o;
        return Objects.equals(baseUri, that.baseUri) &&
                Objects.equals(authenticationDetails, that.authenticationDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseUri, authenticationDetails);
    }
}
