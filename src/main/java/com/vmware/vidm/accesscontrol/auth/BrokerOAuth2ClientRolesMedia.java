/*
 * Extends the client summary with the set of roles held by the client. Equality and hashing
 * combine the summary's own result with the roles set, and two objects can be equal only if they
 * are of exactly the same class.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;
import java.util.Set;

/**
 * An OAuth 2.0 client summary together with its roles.
 */
@Schema(
    name = "BrokerOAuth2ClientRoles",
    description = "Represents a summary of an OAuth 2.0 client with roles"
)
public class BrokerOAuth2ClientRolesMedia extends BrokerOAuth2ClientSummaryMedia {
    /**
     * May be null; the NON_NULL inclusion on the getter then leaves roles out of the serialized
     * JSON.
     */
    private Set<SubjectRoleMedia> roles;

    @JsonProperty("roles")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(description = "List of the OAuth 2.0 client roles")
    public Set<SubjectRoleMedia> getRoles() {
        return roles;
    }

    public void setRoles(final Set<SubjectRoleMedia> roles) {
        this.roles = roles;
    }

    /**
     * Prints only the roles, so the summary fields inherited from the superclass do not appear in
     * this output.
     */
    @Override
    public String toString() {
        return "BrokerOAuth2ClientRolesMedia{"
            + "roles=" + roles
            + '}';
    }

    @Override
    public boolean equals(final Object o) {
        // Uses getClass rather than instanceof, so a subclass instance is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final BrokerOAuth2ClientRolesMedia that = (BrokerOAuth2ClientRolesMedia) o;
        return Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with roles, matching the two checks in equals.
        return Objects.hash(super.hashCode(), roles);
    }
}
