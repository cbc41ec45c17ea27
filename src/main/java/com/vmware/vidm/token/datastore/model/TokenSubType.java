/*
 * Sub-kinds of a token, each matched by its constant name.
 */
package com.vmware.vidm.token.datastore.model;

import jakarta.annotation.Nullable;

import java.util.Arrays;

public enum TokenSubType {
    API_CLIENT("API_CLIENT"),
    USER("USER"),
    EMERGENCY("EMERGENCY");

    private String tokenSubTypeName;

    TokenSubType(String tokenSubTypeName) {
        this.tokenSubTypeName = tokenSubTypeName;
    }

    /**
     * toString is not overridden here, so matching uses the constant name: "USER" gives USER,
     * while "user" or null gives null.
     */
    @Nullable
    public static TokenSubType fromString(@Nullable String tokenSubTypeString) {
        return Arrays.stream(TokenSubType.values()).filter(tt -> tt.toString().equals(tokenSubTypeString))
                .findFirst().orElse(null);
    }
}
