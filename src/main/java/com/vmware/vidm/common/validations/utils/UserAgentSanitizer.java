package com.vmware.vidm.common.validations.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserAgentSanitizer sanitizes User agent headers.
 */
public class UserAgentSanitizer {

    protected static Logger logger = LoggerFactory.getLogger(UserAgentSanitizer.class);

    /**
     * Replace regex for user agent headers.
     * <p>
     * The above Regex means we allow the letters and number and sanitize the rest of the unallowed characters with a space.
     */
    private static final String USER_AGENT_REPLACE_REGEX = "[^\\p{L}\\p{N}\\-_.@'()\\+,./:?!#$%&*=^`{|}~ ]";

    /**
     * Maximum length of the user agent header; longer values are truncated.
     */
    public static final int USER_AGENT_MAX_LENGTH = 512;

    /**
     * Null, empty and whitespace-only values come back unchanged. Otherwise the value is cut to
     * 512 chars and then cleaned, so a 600-char header yields its first 512 chars with disallowed
     * characters turned into spaces.
     */
    public String sanitizeUserAgent(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return userAgent;
        }

        int userAgentLength = userAgent.length();
        // Only logs; the truncation itself happens in the return statement for every value.
        if (userAgentLength > USER_AGENT_MAX_LENGTH) {
            logger.debug("Truncating User agent header, original length: [{}], new length: [{}]", userAgentLength,
                    USER_AGENT_MAX_LENGTH);
        }

        return StringUtils.truncate(userAgent, USER_AGENT_MAX_LENGTH).replaceAll(USER_AGENT_REPLACE_REGEX, " ");
    }

}
