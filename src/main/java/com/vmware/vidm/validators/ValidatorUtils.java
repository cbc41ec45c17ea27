/*
 * Compiles one domain-name pattern once and tests whole strings against it through isValidFQDN.
 */
package com.vmware.vidm.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorUtils {

    private static final String DOMAIN_LABEL_REGEX = "[\\p{Alnum}_](?>[\\p{Alnum}-_]*[\\p{Alnum}_])*";
    /**
     * The top label needs at least two characters: a letter first, a letter or digit last, and
     * letters, digits or hyphens between. So "example.com" passes and "host.c" fails.
     */
    private static final String TOP_LABEL_REGEX = "\\p{Alpha}{1}[\\p{Alnum}[\\p{Punct}&&[-]]]*\\p{Alnum}{1}";
    // One or more dot-terminated labels followed by a top-level label that starts with a letter
    private static final String DOMAIN_NAME_REGEX =
            "^(?:" + DOMAIN_LABEL_REGEX + "\\.)+" + "(" + TOP_LABEL_REGEX + ")$";
    private ValidatorUtils() {
    }

    private static final Pattern DOMAIN_PATTERN = Pattern.compile(DOMAIN_NAME_REGEX);

    public static boolean isValidFQDN(String value) {
        // The value must not be null, since Pattern.matcher throws on null.
        Matcher matcher = DOMAIN_PATTERN.matcher(value);
        return matcher.matches();
    }
}
