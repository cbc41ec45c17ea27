/*
 * Holds length limits, message key strings and precompiled patterns for the validators. The
 * private constructor stops the class from being instantiated.
 */
package com.vmware.vidm.validators;

import java.util.regex.Pattern;

public class ValidatorConstants {
    public static final int FQDN_IP_MAXIMUM_LENGTH = 255;
    public static final int DOMAIN_NAME_MAX_LENGTH = 253;
    public static final String FQDN_IP_LENGTH_GREATER_THAN_MAX_LENGTH = "fqdn.ip.length.greater.than.max.length";
    public static final String DOMAIN_LENGTH_GREATER_THAN_MAX_LENGTH = "domain.name.length.greater.than.max.length";
    public static final String INVALID_UPN_NAME_MESSAGE = "form.username.not.valid.format.iwa";
    public static final String INVALID_GROUP_NAME = "invalid.group.name";
    public static final String INVALID_UUID_STRING = "invalid.uuid.string";
    public static final String INVALID_DOMAIN_NAME = "invalid.domain.name";
    public static final String INVALID_FQDN_OR_IP = "invalid.fqdn.or.ip";
    /**
     * Requires at least one character over the whole string: letters of any script, digits, spaces
     * and only the listed punctuation.
     */
    public static final Pattern GROUP_NAME_PATTERN = Pattern.compile("^[\\p{L}0-9\\-_@'()+,.\\/:?` ]+$");
    public static final Pattern IS_IP_CHECKER = Pattern.compile("^[\\p{Digit}.]+$");

    private ValidatorConstants(){
    }
}
