/*
 * Carries one user's identity fields, active flag and role list as a media object on
 * AbstractMediaType, read and written through plain getters and setters. Multi-word fields carry
 * their snake_case JSON names on the fields themselves, while single-word fields keep their own
 * names. Equality needs the same runtime class, equal parent state and all ten fields equal.
 * hashCode mixes the parent hash with nine of those fields.
 */
package com.vmware.vidm.accesscontrol.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "Represents a user with roles and associated resources")
public class UserRoleDetailsMedia extends AbstractMediaType {

    /**
     * Media type name for a single user-with-roles entry. The list form in UserRolesList declares
     * its own name.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.user.roles+json";

    private String email;
    /**
     * The annotation sits on the field rather than the getter. Jackson links the renamed user_id
     * key to getUserId and setUserId through the shared property name userId.
     */
    @JsonProperty(value = "user_id")
    private String userId;
    private String name;
    private String acct;
    @JsonProperty(value = "first_name")
    private String firstName;
    @JsonProperty(value = "last_name")
    private String lastName;
    @JsonProperty(value = "user_name")
    private String userName;
    private String domain;
    /**
     * A Boolean wrapper, so the flag can be unset (null) as well as true or false.
     */
    private Boolean active;
    /**
     * Held by reference: the setter stores the given list and the getter returns that same list
     * object.
     */
    private List<SubjectRoleMedia> roles;

    @Schema(
            description = "Email address of the user",
            example = "alice@corp.example"
    )
    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    @Schema(
            description = "Unique subject identifier for the user",
            example = "5319fc54-9d7c-45e7-8f47-4926fee94c22"
    )
    public String getUserId() {
        return this.userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    @Schema(
            description = "Full name of the user",
            example = "Alice Smith"
    )
    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }


    @Schema(
            description = "Account identifier, typically the same as email",
            example = "alice@corp.example"
    )
    public String getAcct() {
        return this.acct;
    }

    public void setAcct(final String acct) {
        this.acct = acct;
    }

    @Schema(
            description = "Username for the user",
            example = "alice"
    )
    public String getUserName() {
        return this.userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    @Schema(
            description = "First name of the user",
            example = "Alice"
    )
    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    @Schema(
            description = "Last name of the user",
            example = "Smith"
    )
    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }


    @Schema(description = "Domain name of the user")
    public String getDomain() {
        return this.domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    @Schema(description = "Specifies the user's operational status. A value of false indicates the user account is deactivated, and true indicates the user is fully enabled and can login.")
    public Boolean isActive() {
        return active;
    }

    public void setActive(final Boolean active) {
        this.active = active;
    }

    @Schema(description = "List of roles assigned to the user")
    public List<SubjectRoleMedia> getRoles() {
        return this.roles;
    }

    public void setRoles(final List<SubjectRoleMedia> roles) {
        this.roles = roles;
    }

    @Override
    public boolean equals(final Object o) {
        // The exact class match means a subclass instance never equals a plain
        // UserRoleDetailsMedia.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;
        UserRoleDetailsMedia that = (UserRoleDetailsMedia) o;
        // Comparing roles depends on list order and on the element type's own equals.
        return Objects.equals(email, that.email) &&
                Objects.equals(userId, that.userId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName) &&
                Objects.equals(acct, that.acct) &&
                Objects.equals(userName, that.userName) &&
                Objects.equals(domain, that.domain) &&
                Objects.equals(active, that.active) &&
                Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        // domain is compared in equals but not included in the hash. Equal objects still get equal
        // hashes, and users that differ only by domain share a hash. Objects.hash builds an array
        // of these ten values and accepts nulls.
        return Objects.hash(super.hashCode(), email, userId, name, acct, userName, firstName, lastName, active, roles);
    }
}
