/*
 * Maps token format names to constants for Jackson, reading them in any case and writing the
 * lower-case name.
 */
package com.vmware.vidm.accesscontrol.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

public enum TokenFormat {
    RAW("raw"),
    JWT("jwt");

    private final String format;

    TokenFormat(String format) {
        this.format = format;
    }

    /**
     * Matching ignores case, so "JWT" gives JWT; null or unknown text such as "opaque" falls back
     * to RAW instead of failing.
     */
    @JsonCreator
    public static TokenFormat fromValue(String value) {
        return Stream.of(TokenFormat.values())
                .filter(targetEnum -> targetEnum.format.equalsIgnoreCase(value))
                .findFirst()
                .orElse(RAW);
    }

    @JsonValue
    public String getFormat() {
        return format;
    }
}
