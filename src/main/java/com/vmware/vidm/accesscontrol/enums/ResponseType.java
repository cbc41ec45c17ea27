/*
 * Lists the OAuth 2.0 and OIDC response type values and gathers their strings into RESPONSE_TYPES
 * when the enum initializes, so a raw parameter can be checked by set membership.
 */
package com.vmware.vidm.accesscontrol.enums;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents the response type of an OAuth 2.0 or OIDC authorization request.
 */

public enum ResponseType {

    CODE("code"),
    TOKEN("token"),
    ID_TOKEN("id_token");

    private final String value;

    ResponseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Filled by the static block below with "code", "token" and "id_token".
     */
    public static final Set<String> RESPONSE_TYPES = new HashSet<>();

    static {
        for (ResponseType type : ResponseType.values()) {
            RESPONSE_TYPES.add(type.getValue());
        }
    }

}
