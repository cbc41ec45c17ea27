/*
 * Defines the workspace extension schema URIs and attribute names for users and groups, plus two
 * service-specific user extension URIs. Full paths are built as extension URI, ":" and attribute
 * name, so WORKSPACE_USER_DOMAIN is "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain".
 * The helpers build a full user-extension path and test whether a path lies under the
 * custom-attribute prefix.
 */
package com.vmware.vidm.usergroup.scim2.schema;

import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WorkspaceSchema {

    private WorkspaceSchema() {}

    /**
     * The prefix already ends in ":", so resource types are appended to it directly without an
     * extra separator.
     */
    public static final String SCHEMA_URI_WORKSPACE_EXTENSION_PREFIX = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:";

    public static final String SCHEMA_URI_WORKSPACE_USER_EXTENSION = SCHEMA_URI_WORKSPACE_EXTENSION_PREFIX + ScimCoreSchema.USER_SCIM_RESOURCE_TYPE;

    public static final String DESCRIPTION = "description";

    public static final String DOMAIN = "domain";

    public static final String DISTINGUISHED_NAME = "distinguishedName";

    public static final String USER_PRINCIPAL_NAME = "userPrincipalName";

    public static final String AD_SOURCE_ANCHOR = "adSourceAnchor";

    /**
     * The user resolver lists the short "directoryUuid" as a UUID attribute; the full
     * WORKSPACE_USER_DIRECTORY path is not in that set.
     */
    public static final String DIRECTORY_UUID = "directoryUuid";

    public static final String HAS_RULESET = "hasRuleSet";

    public static final String INTERNAL_USER_ID = "internalUserId";

    public static final String DEVICE_COUNT = "deviceCount";

    public static final String LAST_LOGIN_TIME = "lastLoginTime";

    /**
     * Same value as ScimCoreSchema.ACTIVE.
     */
    public static final String ACTIVE = "active";

    public static final String PROVISIONING_STATUS = "provisioningStatus";

    public static final String ACCT = "acct";

    //User fields
    public static final String WORKSPACE_USER_DOMAIN = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + DOMAIN;

    /**
     * Not mapped by the user resolver, which only handles the domain, provisioning status and acct
     * paths of this extension.
     */
    public static final String WORKSPACE_USER_DIRECTORY = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + DIRECTORY_UUID;

    //Group fields
    public static final String SCHEMA_URI_WORKSPACE_GROUP_EXTENSION = SCHEMA_URI_WORKSPACE_EXTENSION_PREFIX + ScimCoreSchema.GROUP_SCIM_RESOURCE_TYPE;

    /**
     * The group fields repeat the user pattern with the ":Group" extension URI, giving paths like
     * "...:ws1b:2.0:Group:description".
     */
    public static final String WORKSPACE_GROUP_DESCRIPTION = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION + ":" + DESCRIPTION;

    public static final String WORKSPACE_GROUP_DOMAIN = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION + ":" + DOMAIN;

    public static final String WORKSPACE_GROUP_DIRECTORY = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION + ":" + DIRECTORY_UUID;

    public static final String WORKSPACE_GROUP_DISTINGUISHED_NAME = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION + ":" + DISTINGUISHED_NAME;


    public static final String WORKSPACE_USER_DISTINGUISHED_NAME = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + DISTINGUISHED_NAME;

    public static final String WORKSPACE_USER_LAST_LOGIN_TIME = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + LAST_LOGIN_TIME;

    // active & provisioning status uris
    public static final String WORKSPACE_GROUP_ACTIVE = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION + ":" + ACTIVE;

    /**
     * The user resolver maps the user form of this path to the t0.provisioningStatus column, but
     * its enum set holds only the short name.
     */
    public static final String WORKSPACE_GROUP_PROVISIONING_STATUS = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION
            + ":" + PROVISIONING_STATUS;

    public static final String WORKSPACE_USER_PROVISIONING_STATUS = SCHEMA_URI_WORKSPACE_USER_EXTENSION
            + ":" + PROVISIONING_STATUS;

    // workspace custom extensions
    public static final String CUSTOM_ATTRIBUTE_NAME = "customAttribute";

    /**
     * Evaluates to "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:customAttribute";
     * isUserCustomAttributeSchema matches any path that begins with it.
     */
    public static final String WORKSPACE_CUSTOM_ATTR_EXTENSION_PREFIX = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + CUSTOM_ATTRIBUTE_NAME;

    public static final String ID_FROM_BROKER = "idFromBroker";

    public static final String WORKSPACE_GROUP_ID_FROM_BROKER = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION + ":" + ID_FROM_BROKER;

    /**
     * The user and group versions differ only in the resource type segment of the URI.
     */
    public static final String WORKSPACE_USER_ID_FROM_BROKER = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + ID_FROM_BROKER;

    public static final String WORKSPACE_USER_HAS_RULESET = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + HAS_RULESET;

    //acct field
    public static final String WORKSPACE_USER_ACCT = SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + ACCT;

    /**
     * The user form of this path is mapped to t0.acct by the user resolver; this group form is
     * not.
     */
    public static final String WORKSPACE_GROUP_ACCT = SCHEMA_URI_WORKSPACE_GROUP_EXTENSION + ":" + ACCT;

    //Service specific user extensions container
    public static final Set<String> SERVICE_SPECIFIC_SCHEMA_URNS = Sets.newHashSet("urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User",
            "urn:ietf:params:scim:schemas:extension:ws1b:services:uem:2.0:User");

    /**
     * Field name "customAttributes", with a trailing "s" that CUSTOM_ATTRIBUTE_NAME lacks.
     */
    public static final String CUSTOM_ATTRIBUTES_CONTAINER_FIELD_NAME = "customAttributes";

    //Service specific user extensions
    public static final String SCHEMA_URI_ACCESS_USER_EXTENSION = "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User";
    /**
     * Together with the access URI above, the same two strings appear in
     * SERVICE_SPECIFIC_SCHEMA_URNS, a HashSet whose lookups are case-sensitive.
     */
    public static final String SCHEMA_URI_UEM_USER_EXTENSION = "urn:ietf:params:scim:schemas:extension:ws1b:services:uem:2.0:User";


    //fields
    public static final String WORKSPACE_ACCESS_INTERNAL_USER_ID = SCHEMA_URI_ACCESS_USER_EXTENSION + ":" + INTERNAL_USER_ID;

    /**
     * Full path for deviceCount under the uem user extension, built the same way as the access
     * path above.
     */
    public static final String WORKSPACE_UEM_USER_DEVICE_COUNT = SCHEMA_URI_UEM_USER_EXTENSION + ":" + DEVICE_COUNT;

    // Helper methods
    public static String buildFullWS1UserExtensionPath(String attributeName) {
        // buildFullWS1UserExtensionPath("domain") returns a string equal to WORKSPACE_USER_DOMAIN;
        // the argument is not checked, so null gives a path ending in ":null".
        return WorkspaceSchema.SCHEMA_URI_WORKSPACE_USER_EXTENSION + ":" + attributeName;
    }

    public static boolean isUserCustomAttributeSchema(String fullAttributePath) {
        // Case-insensitive prefix test; StringUtils returns false for a null path.
        return StringUtils.startsWithIgnoreCase(fullAttributePath, WORKSPACE_CUSTOM_ATTR_EXTENSION_PREFIX);
    }
}
