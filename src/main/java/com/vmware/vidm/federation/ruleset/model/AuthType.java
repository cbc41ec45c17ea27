/*
 * Value naming one authentication type by its UUID and owner, with no setters; two instances are
 * equal only when both fields match, and toString prints them as owner:id.
 */
package com.vmware.vidm.federation.ruleset.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthType implements AuthChainItem {
    private UUID authTypeId;
    private AuthTypeOwner owner;

    /**
     * Leaves both fields null.
     */
    private AuthType() {
    }

    /**
     * Either argument may be null; the deserializer passes a null id when authTypeId is absent.
     */
    public AuthType(UUID authTypeId, AuthTypeOwner owner) {
        this.authTypeId = authTypeId;
        this.owner = owner;
    }

    /**
     * @return unique auth type ID
     */
    public UUID getAuthTypeId() {
        return this.authTypeId;
    }

    public AuthTypeOwner getOwner() {
        return this.owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthType authType = (AuthType) o;
        return Objects.equals(authTypeId, authType.authTypeId) &&
                owner == authType.owner;
    }

    @Override
    public int hashCode() {
        return Objects.hash(authTypeId, owner);
    }

    @Override
    public String toString() {
        // Example: owner THIRDPARTY with a null id prints "THIRDPARTY:null".
        return new StringBuilder().append(owner).append(":").append(authTypeId).toString();
    }
}
