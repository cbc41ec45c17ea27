/*
 * Small static helpers: a case-insensitive list lookup, a check for a single DNS-style label, and
 * extraction of the first run of digits from a message.
 */
package com.vmware.vidm.dirsynclib.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Utils {

    private static final Pattern PATTERN = Pattern.compile("\\d+");

    private Utils() {
    }

    /**
     * Returns true if an element of the list equals the argument, ignoring case.
     * @throws NullPointerException
     */
    public static boolean containsIgnoreCase(@NonNull List<String> collection, String arg) {
        for (String elem : collection) {
            // A null element throws NullPointerException here, while a null arg makes
            // equalsIgnoreCase return false for each element.
            if (elem.equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidDomainNameLabel(@Nullable final String name) {
        // A label must start with a letter or digit, be 1 to 63 letters, digits or hyphens, and
        // not end with a hyphen, e.g. a-1 passes while -a and a- fail.
        return StringUtils.isNotBlank(name)
                && name.matches("^[a-zA-Z0-9][a-zA-Z0-9-]{0,62}(?<!-)$");
    }

    public static int extractFirstMatchNumberFromMessage(String message) {
        Matcher matcher = PATTERN.matcher(message);
        if (matcher.find()) {
            // E.g. limit 500 of 1000 gives 500, a message with no digits gives 0, and a digit run
            // beyond int range makes parseInt throw NumberFormatException.
            return Integer.parseInt(matcher.group());
        }
       return 0;
    }
}
