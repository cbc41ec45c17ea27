/*
 * Validates group names and user attributes received for just-in-time provisioning and decides
 * whether group membership is enabled for an identity provider. A group membership may carry a
 * domain after "@"; validation strips it and checks only the part before. Each check combines a
 * blank test, a length cap and a pattern rejecting Unicode category C characters. On failure the
 * value is URL-encoded for the error log and a typed exception is thrown.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.exception.InvalidAttributeException;
import com.vmware.vidm.federation.exception.InvalidGroupNameException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JitGroupMembershipUtils {
    private static final Logger LOG = LoggerFactory.getLogger(JitGroupMembershipUtils.class);

    private static final String GROUP_DOMAIN_DELIMITER = "@";

    /**
     * Matches only strings with no Unicode category C characters (control, format, unassigned,
     * private use, surrogate); the empty string matches.
     */
    private static final Pattern ACCEPTABLE_TEXT_PATTERN = Pattern.compile("^\\P{C}*$");

    private static final String GROUP_DOMAIN_REGEX = ".+?" + GROUP_DOMAIN_DELIMITER + ".+";

    public static final int GROUP_NAME_MAX_LENGTH = 128;
    public static final int ATTRIBUTE_NAME_MAX_LENGTH = 256;
    public static final int ATTRIBUTE_VALUE_MAX_LENGTH = 4000;

    private JitGroupMembershipUtils(){

    }

    public static boolean hasDomain(String groupName) {
        return groupName != null && groupName.matches(GROUP_DOMAIN_REGEX);
    }

    /**
     * Splits at the first "@" only, so "a@b@c" gives "b@c"; without any "@" the split has one
     * element and indexing [1] throws, so check hasDomain first.
     */
    public static String getDomain(final String groupName) {
        return groupName.split(GROUP_DOMAIN_DELIMITER, 2)[1];
    }
    /**
     * Returns the part before the first "@"; a string without "@" comes back whole.
     */
    public static String getGroupName(final String groupMembership) {
        return groupMembership.split(GROUP_DOMAIN_DELIMITER, 2)[0];
    }
    /**
     * There is no blank check, so an empty value is valid, while a null value throws
     * NullPointerException on length().
     */
    public static boolean isValidAttributeValue(final String value) {
        return value.length() <= ATTRIBUTE_VALUE_MAX_LENGTH && isAcceptableText(value);
    }

    public static boolean isValidAttributeName(final String name) {
        return StringUtils.isNotBlank(name) && name.length() <= ATTRIBUTE_NAME_MAX_LENGTH
                && isAcceptableText(name);
    }

    public static boolean isValidGroupName(String name) {
        // Uses strict less-than, so a 128-character name is rejected and 127 is accepted, unlike
        // the attribute limits, which use less-or-equal.
        return StringUtils.isNotBlank(name) && name.length() < GROUP_NAME_MAX_LENGTH
                && isAcceptableText(name);
    }

    public static void validateGroupMembership(String groupMembership) {
        final String groupName;

        // "@corp" fails hasDomain, so the whole string, including the "@", is validated as the
        // group name.
        if (hasDomain(groupMembership)) {
            groupName = getGroupName(groupMembership);
        } else {
            groupName = groupMembership;
        }
        if (isValidGroupName(groupName)) {
            return;
        }
        // Encoding makes control characters in the rejected name visible as escapes in the log.
        final String encodedValue = encodeInvalidValue(groupName);
        LOG.error("Invalid group name, URLEncoded value: {}", encodedValue);

        throw InvalidGroupNameException.withGroupName(groupName);
    }

    public static void validateUserAttribute(String attributeName, String attributeValue) {
        if (isValidAttributeName(attributeName) && isValidAttributeValue(attributeValue)) {
            return;
        }
        // Only the name is logged, even when it is the value that failed validation.
        final String encodeInvalidValue = encodeInvalidValue(attributeName);
        LOG.error("Invalid attribute, URLEncoded name: {}.", encodeInvalidValue);
        throw InvalidAttributeException.withAttributeNameAndValue(attributeName, attributeValue);
    }

    public static boolean isGroupMembershipEnabled(IdentityProvider identityProvider) {
        // The SAML profile is checked before the OIDC one, so when a SAML profile exists its
        // attribute decides the result and the OIDC mapping is never consulted.
        if ( !identityProvider.getJitEnabled() ) {
            // JIT is not enabled
            return false;
        }

        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if (idpSamlProfile != null) {
            // JIT is enabled & SAML group membership attribute name is present
            return StringUtils.isNotBlank(idpSamlProfile.getJitGroupMembershipAttrName());
        }

        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if (idpOidcProfile != null) {
            // JIT is enabled & OIDC group membership attribute name is present
                return StringUtils.isNotBlank(idpOidcProfile.getOidcUserAttributeMapping().get("groups"));
        }

        // JIT is enabled & no group membership attribute
        return false;
    }

    private static boolean isAcceptableText(final String value) {
        final Matcher m = ACCEPTABLE_TEXT_PATTERN.matcher(value);
        return m.matches();
    }

    /**
     * 这个方法是用来 URL 编码传入的字符串值。
     * 这个方法可以帮助我们将非 ASCII 字符（例如中文字符）编码为字符串，以便在 URL 中使用。
     */
    private static String encodeInvalidValue(final String value) {
        if(value == null) {
            // Objects.toString on null gives the text "null", so the log shows that literal.
            return Objects.toString(value);
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LOG.error("Failed to encode invalid value during SAML user data resolution.");
            throw new UnexpectedRuntimeException(e);
        }
    }
}
