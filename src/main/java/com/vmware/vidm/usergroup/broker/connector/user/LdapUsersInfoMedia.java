/*
 * Response body mapping each base DN to the users found under it and their total, identified by
 * its vendor media type. The type-use @Valid on the map values cascades validation into every
 * IdentityUserInfo and from there into its users. Equality and hashing combine the superclass
 * state with the map.
 */
package com.vmware.vidm.usergroup.broker.connector.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.Objects;

/**
 * Represents an ldap user information.
 *
 */
@Schema(name = "LdapUsersInfoMedia", description = "Media type for LDAP users information")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapUsersInfoMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldap.users.info+json";

    @Schema(description = "The LDAP user information mapped to the corresponding base DN.")
    private Map<String, @Valid IdentityUserInfo> identityUserInfo;

    public Map<String, IdentityUserInfo> getIdentityUserInfo() {
        return identityUserInfo;
    }

    public void setIdentityUserInfo(Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class match, so an instance of a subclass is never equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        LdapUsersInfoMedia that = (LdapUsersInfoMedia) o;
        return Objects.equals(identityUserInfo, that.identityUserInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), identityUserInfo);
    }
}
