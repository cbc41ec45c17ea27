/*
 * Token kinds, each with a short name that toString returns.
 */
package com.vmware.vidm.token.datastore.model;

import jakarta.annotation.Nullable;

import java.util.Arrays;

public enum TokenType {
    SESSION_TOKEN("session"),
    ACCESS_TOKEN("access"),
    REFRESH_TOKEN("refresh"),
    ONE_TIME_TOKEN("ota"),
    API_TOKEN("API_TOKEN");

    private String tokenTypeName;

    TokenType(String typeName) {
        this.tokenTypeName = typeName;
    }

    /**
     * Matches against toString, so "access" gives ACCESS_TOKEN, but "ACCESS_TOKEN" and null give
     * null; API_TOKEN matches by its own name.
     */
    @Nullable
    public static TokenType fromString(@Nullable String tokenTypeString) {
        return Arrays.stream(TokenType.values()).filter(tt -> tt.toString().equals(tokenTypeString))
                .findFirst().orElse(null);
    }

    /**
     * Returns the short name, such as "ota", instead of the constant name.
     */
    @Override
    public String toString() {
        return this.tokenTypeName;
    }
}
