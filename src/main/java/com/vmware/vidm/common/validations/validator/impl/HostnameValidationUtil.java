package com.vmware.vidm.common.validations.validator.impl;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to check that given domain-name is valid.
 */
public class HostnameValidationUtil {

    private static final Logger log = LoggerFactory.getLogger(HostnameValidationUtil.class);
    public static final int DOMAIN_NAME_MAX_LENGTH = 255;

    /**
     * Checks that domainName is valid hostname.
     *
     * <p>
     * Domain Name is composed of labels limited to 63 characters. Each label is separated by a "."
     * </p>
     * <p>
     * Blank values are treated as valid.
     * </p>
     *
     * @param domainName string to validate
     * @return true if header value is valid domain name
     */
    public boolean isValidHostName(String domainName) {
        // Null, empty and whitespace-only values all pass.
        if (StringUtils.isBlank(domainName)) {
            log.trace("Empty header value");
            return true;
        }
        // Checked before splitting, so a 256-character name fails without any regex work.
        if (domainName.length() > DOMAIN_NAME_MAX_LENGTH) {
            log.trace("Header value too long: [{}]", domainName.length());
            return false;
        }
        // A leading or doubled dot yields an empty label, which fails; a single trailing dot is
        // dropped by split, so "example.com." passes.
        final String[] parts = domainName.split("\\.");

        for (final String part : parts) {
            if (!isValidDomainNameLabel(part))  {
                log.trace("Invalid domain name label");
                return false;
            }
        }
        return true;
    }

    private boolean isValidDomainNameLabel(final String name) {
        // Each label must be 1 to 63 characters, so a 64-character label fails even when the whole
        // name is under 255.
        return name != null && name.matches("^[a-zA-Z0-9-~_]{1,63}$");
    }

}
