/*
 * Static string helpers that normalise parameters: blank to null, null to empty, and strip control
 * characters from both ends.
 */
package com.vmware.vidm.federation.utils;

import org.apache.commons.lang3.StringUtils;

public class ParamUtils {

    /**
     * Not used as a regex: strip treats it as a set of characters and removes them only from the
     * ends.
     */
    private static final String CONTROL_CHARACTERS_TO_TRIM_REGEX = "\n\r\t";

    private ParamUtils() {

    }

    public static String blankAsNull(String param) {
        // Whitespace-only input such as "  " becomes null; any other input is returned with
        // surrounding whitespace trimmed.
        return StringUtils.isBlank(param) ? null : param.trim();
    }

    public static String nullAsEmpty(Object param) {
        return param == null ? "" : param.toString();
    }

    public static String trimControlChars(final String value) {
        return StringUtils.strip(nullAsEmpty(value), CONTROL_CHARACTERS_TO_TRIM_REGEX);
    }
}
