/*
 * Holds the shared field-name patterns, markers and identifying-attribute names that the diff
 * serializers use to build report column names. The two extraction maps pair each identifying
 * attribute name with the getter that reads it. They serve both as the list of identifying columns
 * to write and as the key set the helper uses to skip those attributes in plain diff maps.
 */
package com.vmware.vidm.usergroup.calculator.migration.report.serializer;

import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffAttributeMapping;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserIdentifyingInfo;
import com.vmware.vidm.usergroup.model.migration.GroupIdentifyingInfo;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class DiffSerializationConstants {
    /**
     * Formatted with an attribute name, so displayName gives the column displayName(Diff).
     */
    public static final String DIFF_HEADER_IDENTIFYING_INFO_DIFF_PATTERN = "%s(Diff)";

    /**
     * Formatted as prefix then attribute, so SCIM and displayName give SCIM-displayName.
     */
    public static final String DIFF_ATTRIBUTE_VALUE_HEADER_PATTERN = "%s-%s";
    /**
     * Gives names like SCIM-User-userName; the group pattern below gives SCIM-Group-displayName in
     * the same way.
     */
    public static final String MEMBERSHIP_DIFF_USER_IDENTIFYING_INFO_HEADER_PATTERN = "%s-User-%s";
    public static final String MEMBERSHIP_DIFF_GROUP_IDENTIFYING_INFO_HEADER_PATTERN = "%s-Group-%s";
    public static final String DIFF_HEADER_SCIM_PREFIX = "SCIM";
    public static final String DIFF_MARKER = "DIFF";
    public static final String DIFF_TYPE = "diffType";

    // Identifying info attribute names
    public static final String DISTINGUISHED_NAME = "distinguishedName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String USER_NAME = "userName";
    public static final String FIRST_NAME = "name.givenName";
    public static final String LAST_NAME = "name.familyName";
    public static final String EMAIL = "email";
    public static final String DOMAIN = "domain";
    public static final String EXTERNAL_ID = "externalId";


    /**
     * Built with Map.of, so it is immutable, rejects null keys and values, and has an unspecified
     * iteration order; the serializers write these columns in that order.
     */
    public static final Map<String, Function<UserIdentifyingInfo, String>> userIdInfoExtractionFunctions = Map.of(
        USER_NAME, UserIdentifyingInfo::getUserName,
        FIRST_NAME, UserIdentifyingInfo::getFirstName,
        LAST_NAME, UserIdentifyingInfo::getLastName,
        DISTINGUISHED_NAME, UserIdentifyingInfo::getDistinguishedName,
        EXTERNAL_ID, UserIdentifyingInfo::getExternalId,
        EMAIL, UserIdentifyingInfo::getEmail
    );

    public static final Map<String, Function<GroupIdentifyingInfo, String>> groupIdInfoExtractionFunctions = Map.of(
        DISTINGUISHED_NAME, GroupIdentifyingInfo::getDistinguishedName,
        EXTERNAL_ID, GroupIdentifyingInfo::getExternalId,
        DISPLAY_NAME, GroupIdentifyingInfo::getDisplayName
    );

    public static final Set<DiffAttributeMapping> USER_SPECIFIC_ADDITIONAL_CUSTOM_ATTRIBUTES_FOR_REPORTING = Set.of(
        new DiffAttributeMapping("urn:ietf:params:scim:schemas:extension:ws1b:services:uem:2.0:User:deviceCount", "deviceCount")
    );

    private DiffSerializationConstants() { }
}
