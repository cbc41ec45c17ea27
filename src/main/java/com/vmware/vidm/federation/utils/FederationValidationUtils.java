/*
 * Caps a URL at URL_MAX_LENGTH characters and replaces each character outside an allowed set with
 * a space, while blank input is returned as given.
 */
package com.vmware.vidm.federation.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FederationValidationUtils {
    protected static Logger log = LoggerFactory.getLogger(FederationValidationUtils.class);
    // Alphanumeric unicode characters, hyphen, underscore, @ sign, parentheses, plus, comma, dot, forward slash
    private static final String URL_REPLACE_REGEX = "[^\\p{L}0-9\\-_@()+,./:?&= ]";//special chars from rich URL
    public static final int URL_MAX_LENGTH = 2000;

    private FederationValidationUtils() {}

    public static String sanitizeUrl(final String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        final int urlLength = url.length();
        // This check only logs; the actual cut happens in the return statement.
        if (urlLength > URL_MAX_LENGTH) {
            log.debug("Truncating url, original length: [{}], new length: [{}]", urlLength, URL_MAX_LENGTH);
        }
        // Truncation runs before replacement, and replacement keeps the length, so a
        // 2500-character URL ends at 2000 characters and "a<b" becomes "a b".
        return StringUtils.truncate(url, URL_MAX_LENGTH).replaceAll(URL_REPLACE_REGEX, " ");
    }
}
