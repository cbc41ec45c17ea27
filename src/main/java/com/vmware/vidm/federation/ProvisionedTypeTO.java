/*
 * Enumerates whether an identity provider was provisioned or set up manually, each constant
 * carrying the string used as its external value.
 */
package com.vmware.vidm.federation;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Identity Provider provisioned type")
public enum ProvisionedTypeTO {
    PROVISIONED("PROVISIONED"),
    MANUAL("MANUAL");

    private String type;

    ProvisionedTypeTO(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares each constant's string ignoring case, so "manual" yields MANUAL. Null, blank or
     * unmatched input returns null rather than throwing.
     */
    public static ProvisionedTypeTO fromValue(String type) {
        if (StringUtils.isBlank(type)) {
            return null;
        }
        for (ProvisionedTypeTO typeTO : values()) {
            if (typeTO.getType().equalsIgnoreCase(type)) {
                return typeTO;
            }
        }
        return null;
    }

    public String value() {
        return type;
    }
}
