/*
 * Defines the SCIM core user, group and enterprise-extension attribute names, and builds their
 * full paths by joining a schema URI, ":" and the attribute name. Dotted constants such as
 * "name.givenName" name sub-attributes of complex attributes. The static helpers classify a full
 * attribute path by comparing it with these URIs while ignoring case.
 */
package com.vmware.vidm.usergroup.scim2.schema;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ScimCoreSchema {

    public static final String REF_ATTR = "ref";
    /**
     * The private constructor stops instantiation; the class holds only constants and static
     * helpers.
     */
    private ScimCoreSchema() {}

    public static final String BASE_SCIM_SCHEMA_URI = "urn:ietf:params:scim:schemas:core:2.0";

    public static final String USER_SCIM_RESOURCE_TYPE = "User";

    public static final String GROUP_SCIM_RESOURCE_TYPE = "Group";

    /**
     * Evaluates to "urn:ietf:params:scim:schemas:core:2.0:User"; the group URI below ends in
     * ":Group" the same way.
     */
    public static final String USER_SCHEMA_URI = BASE_SCIM_SCHEMA_URI + ":" + USER_SCIM_RESOURCE_TYPE;

    public static final String GROUP_SCHEMA_URI = BASE_SCIM_SCHEMA_URI + ":" + GROUP_SCIM_RESOURCE_TYPE;

    public static final String ID = "id";

    public static final String EXTERNAL_ID = "externalId";

    public static final String DISPLAY_NAME = "displayName";

    public static final String SCHEMAS = "schemas";

    /**
     * Same value as WorkspaceSchema.PROVISIONING_STATUS and ACCT below matches
     * WorkspaceSchema.ACCT, so either constant hits the same resolver key.
     */
    public static final String PROVISIONING_STATUS = "provisioningStatus";

    public static final String ACCT = "acct";

    public static final String NAME = "name";

    public static final String NICK_NAME = "nickName";

    public static final String PROFILE_URL = "profileUrl";

    public static final String TITLE = "title";

    public static final String USER_NAME = "userName";

    public static final String GIVEN_NAME = "givenName";

    /**
     * A dotted path into the complex "name" attribute: "name.givenName", unlike GIVEN_NAME, which
     * is the bare sub-attribute name.
     */
    public static final String FIRST_NAME = NAME + ".givenName";

    public static final String FAMILY_NAME = "familyName";

    public static final String LAST_NAME = NAME + ".familyName";

    public static final String MIDDLE_NAME = NAME + ".middleName";

    public static final String FORMATTED_NAME = NAME + ".formatted";

    // for multi valued complex types
    public static final String EMAILS = "emails";

    /**
     * Like EMAILS above, a multi-valued complex attribute whose entries use the value, type,
     * primary and display sub-attribute names defined further down.
     */
    public static final String PHONE_NUMBERS = "phoneNumbers";

    public static final String IMS = "ims";

    public static final String PHOTOS = "photos";

    public static final String GROUPS = "groups";

    // address fields
    public static final String ADDRESSES = "addresses";

    /**
     * Sub-attribute names inside each "addresses" entry; they are bare names with no "addresses."
     * prefix.
     */
    public static final String ADDRESS_ATTR_FORMATTED = "formatted";

    public static final String ADDRESS_ATTR_STREET_ADDRESS = "streetAddress";

    public static final String ADDRESS_ATTR_LOCALITY = "locality";

    public static final String ADDRESS_ATTR_REGION = "region";

    public static final String ADDRESS_ATTR_POSTAL_CODE = "postalCode";

    public static final String ADDRESS_ATTR_COUNTRY = "country";

    public static final String ACTIVE = "active";

    public static final String EXTENSION_OBJECT_NODE = "extensionObjectNode";

    public static final String META = "meta";

    public static final String META_LAST_MODIFIED = "lastModified";

    public static final String META_CREATED = "created";

    public static final String VALUE_ATTR = "value";

    public static final String TYPE_ATTR = "type";

    public static final String PRIMARY_ATTR = "primary";

    public static final String DISPLAY_ATTR = "display";

    // enterprise schema URN:
    public static final String ENTERPRISE_USER_SCHEMA_URI = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:"
            + USER_SCIM_RESOURCE_TYPE;

    // enterprise fields
    public static final String EMPLOYEE_NUMBER = "employeeNumber";

    public static final String ORGANIZATION = "organization";

    public static final String COST_CENTER = "costCenter";

    public static final String DIVISION = "division";

    public static final String DEPARTMENT = "department";

    public static final String MANAGER = "manager";

    public static final String MANAGER_VALUE = MANAGER + ".value";

    /**
     * Evaluates to "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager"; the next
     * constant adds ".value" after "manager".
     */
    public static final String SCIM_USER_ENTERPRISE_MANAGER = ENTERPRISE_USER_SCHEMA_URI + ":" + MANAGER;

    public static final String SCIM_USER_ENTERPRISE_MANAGER_VALUE = ENTERPRISE_USER_SCHEMA_URI + ":" + MANAGER_VALUE;

    // Group related fields
    public static final String MEMBERS = "members";

    // uris
    public static final String SCIM_USER_ID = USER_SCHEMA_URI + ":" + ID;

    /**
     * Each full path is the schema URI plus ":" plus the short name, e.g.
     * "urn:ietf:params:scim:schemas:core:2.0:User:externalId"; the user resolver maps the
     * userName, id and externalId forms to the same columns as their short names.
     */
    public static final String SCIM_USER_EXTERNAL_ID = USER_SCHEMA_URI + ":" + EXTERNAL_ID;

    public static final String SCIM_USER_USER_NAME = USER_SCHEMA_URI + ":" + USER_NAME;

    public static final String SCIM_FIRST_NAME = USER_SCHEMA_URI + ":" + FIRST_NAME;

    public static final String SCIM_LAST_NAME = USER_SCHEMA_URI + ":" + LAST_NAME;

    public static final String SCIM_EMAILS = USER_SCHEMA_URI + ":" + EMAILS;

    public static final String SCIM_PHONE_NUMBERS = USER_SCHEMA_URI + ":" + PHONE_NUMBERS;

    public static final String SCIM_ADDRESSES = USER_SCHEMA_URI + ":" + ADDRESSES;

    public static final String SCIM_IMS = USER_SCHEMA_URI + ":" + IMS;

    public static final String SCIM_ACTIVE = USER_SCHEMA_URI + ":" + ACTIVE;

    public static final String SCIM_GROUP_ID = GROUP_SCHEMA_URI + ":" + ID;

    public static final String SCIM_GROUP_EXTERNAL_ID = GROUP_SCHEMA_URI + ":" + EXTERNAL_ID;

    public static final String SCIM_GROUP_DISPLAY_NAME = GROUP_SCHEMA_URI + ":" + DISPLAY_NAME;

    public static final String SCIM_GROUP_MEMBERS = GROUP_SCHEMA_URI + ":" + MEMBERS;

    /**
     * A prefix test ignoring case; StringUtils returns false for a null path.
     */
    public static boolean isUserEnterpriseSchema(String fullAttributePath) {
        return StringUtils.startsWithIgnoreCase(fullAttributePath, ENTERPRISE_USER_SCHEMA_URI);
    }

    /**
     * Paths under the enterprise URI do not start with the core user URI, so they return false
     * here.
     */
    public static boolean isUserCoreSchema(String fullAttributePath) {
        return StringUtils.startsWithIgnoreCase(fullAttributePath, USER_SCHEMA_URI);
    }

    public static boolean isUserEnterpriseManager(String fullAttributePath) {
        // Needs an exact, case-insensitive match on the manager path, so ":manager.value" returns
        // false; a null argument throws NullPointerException because equalsIgnoreCase is called on
        // it.
        return fullAttributePath.equalsIgnoreCase(SCIM_USER_ENTERPRISE_MANAGER);
    }

    /**
     * Eight core user attribute names in an immutable set; lookups use equals, so case must match,
     * e.g. "Locale" is not found.
     */
    public static final Set<String> UNSUPPORTED_CORE_USER_SCHEMA_FIELDS = new ImmutableSet.Builder<String>().add("userType")
            .add("preferredLanguage").add("locale").add("timezone").add("password").add("entitlements").add("roles").add("x509Certificates").build();

}
