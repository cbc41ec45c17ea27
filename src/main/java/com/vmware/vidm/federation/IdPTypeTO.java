/*
 * Lists the three identity provider types and maps a string to one without regard to case; each
 * constant's stored string matches its name.
 */
package com.vmware.vidm.federation;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Identity Provider type")
public enum IdPTypeTO {
    SAML("SAML"),
    OIDC("OIDC"),
    LDAP("LDAP");

    private String type;

    IdPTypeTO(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Rejects null, empty or whitespace-only input first, then scans the constants comparing
     * ignoring case: "oidc" returns OIDC, while "ldaps" throws naming the bad value.
     */
    public static IdPTypeTO fromValue(String type) {
        if (StringUtils.isBlank(type)) {
            throw new IllegalArgumentException("Type not provided.");
        }
        for (IdPTypeTO typeTO: IdPTypeTO.values()) {
            if (typeTO.getType().equalsIgnoreCase(type)) {
                return typeTO;
            }
        }
        throw new IllegalArgumentException(type + " is an invalid type.");
    }

    /**
     * Returns the same string as getType.
     */
    public String value () {
        return type;
    }
}
