/*
 * Normalizes a user identifier and its domain by lower-casing the domain parts only.
 */
package com.vmware.vidm.federation.utils;

import static org.apache.commons.lang3.StringUtils.contains;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;

import org.apache.commons.lang3.tuple.Pair;

public final class DomainUtils {
    public static final String AT_SYMBOL = "@";

    private DomainUtils() {
    }

    public static Pair<String, String> normalizeDomain(String userIdentifier, String domain) {
        String normalizedDomain = lowerCase(domain);
        String normalisedUserIdentifier = userIdentifier;
        if (contains(userIdentifier, AT_SYMBOL)) {
            String username = substringBeforeLast(userIdentifier, AT_SYMBOL);
            String domainPart = substringAfterLast(userIdentifier, AT_SYMBOL);
            normalisedUserIdentifier = username + AT_SYMBOL + lowerCase(domainPart);
        }

        return Pair.of(normalisedUserIdentifier, normalizedDomain);
    }

}
