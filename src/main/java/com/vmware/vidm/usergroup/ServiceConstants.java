/*
 * Holds the usergroup service's constants: its service name, a header size limit, names tied to
 * the ALL_USERS group, and access-control action and resource strings. It also holds page sizes,
 * delete flags and, in the nested Audit class, entity type labels. The ruleset strings are built
 * by concatenating a service prefix, the separator and a suffix, so changing a prefix or the
 * separator changes every string derived from it.
 */
package com.vmware.vidm.usergroup;

public class ServiceConstants {

    /**
     * The private constructor prevents instances, since the class only exposes static members.
     */
    private ServiceConstants() {

    }

    public static final String USERGROUP_SERVICE_NAME = "usergroup";

    /**
     * The expression evaluates to 20480.
     */
    public static final int MAX_HEADER_SIZE = 20 * 1024;

    public static final String ATTRIBUTE_DEFINITIONS_DEFAULT_TENANT_ID = "00000000-0000-0000-0000-000000000000";

    public static final String ALL_USERS_GROUP_NAME = "ALL_USERS";

    public static final int ALL_USERS_GROUP_DEFAULT_DIRECTORY_ID = 0;

    /**
     * The actions below are formed as prefix, separator, action. For example, DIR_ALL_ACTIONS is
     * "dm:*" and USERGROUP_MANAGE_USER_ACTION is "ug:manageUser".
     */
    public static final String RULESET_SEPARATOR = ":";
    public static final String USERGROUP_RULESET_SERVICE_PREFIX = "ug";
    public static final String DIRECTORY_MANAGEMENT_RULESET_SERVICE_PREFIX = "dm";
    public static final String ALL_ACTIONS = "*";
    public static final String DIR_ALL_ACTIONS = DIRECTORY_MANAGEMENT_RULESET_SERVICE_PREFIX + RULESET_SEPARATOR + ALL_ACTIONS;
    public static final String USERGROUP_ALL_ACTIONS = USERGROUP_RULESET_SERVICE_PREFIX + RULESET_SEPARATOR + ALL_ACTIONS;
    public static final String DIRECTORY_MANAGEMENT_READ_DIR_ACTION = DIRECTORY_MANAGEMENT_RULESET_SERVICE_PREFIX + RULESET_SEPARATOR + "read";
    public static final String DIRECTORY_MANAGEMENT_MANAGE_ENTERPRISE_DIR_ACTION = DIRECTORY_MANAGEMENT_RULESET_SERVICE_PREFIX + RULESET_SEPARATOR + "manageEnterpriseDirectory";
    public static final String USERGROUP_READ_ACTION = USERGROUP_RULESET_SERVICE_PREFIX + RULESET_SEPARATOR + "read";
    public static final String USERGROUP_MANAGE_GROUP_ACTION = USERGROUP_RULESET_SERVICE_PREFIX + RULESET_SEPARATOR + "manageGroup";
    public static final String USERGROUP_MANAGE_USER_ACTION = USERGROUP_RULESET_SERVICE_PREFIX + RULESET_SEPARATOR + "manageUser";

    public static final String ALL_RESOURCES = "*";
    public static final String RULE_RESOURCE_ID_PLACEHOLDER = "{{id}}";
    public static final String DIR_ALL_RESOURCES = "vrn:" + DIRECTORY_MANAGEMENT_RULESET_SERVICE_PREFIX + ":*";
    public static final String ENTERPRISE_DIR_RESOURCES =  "vrn:" + DIRECTORY_MANAGEMENT_RULESET_SERVICE_PREFIX + ":directory/enterprise/*";
    /**
     * Evaluates to "vrn:dm:directory/enterprise/{{id}}" and keeps the literal {{id}} placeholder
     * inside the string.
     */
    public static final String ENTERPRISE_DIR_ID_RESOURCES = "vrn:" + DIRECTORY_MANAGEMENT_RULESET_SERVICE_PREFIX + ":directory/enterprise/" + RULE_RESOURCE_ID_PLACEHOLDER;
    public static final String GROUP_RESOURCES = "vrn:" + USERGROUP_RULESET_SERVICE_PREFIX + ":groups/*";
    public static final String USER_RESOURCES = "vrn:" + USERGROUP_RULESET_SERVICE_PREFIX + ":users/*";
    public static final String USERGROUP_ALL_RESOURCES = "vrn:" + USERGROUP_RULESET_SERVICE_PREFIX + ":*";

    /**
     * Both values are true and serve as named boolean arguments, so call sites read as a meaning
     * instead of a bare literal.
     */
    public static final boolean PARENT_IS_DELETED = true;
    public static final boolean RESOURCE_IS_DELETED = true;

    public static final String CLOUD_CSP = "CLOUD_CSP";
    public static final String SYNC_CLIENT_NOTIFICATIONS_USECASE_NAME = "usergroup-sync-client";

    /**
     * Users and groups are read 1000 per page, LDAP directory configs 10 per page, and paging
     * starts at index 0.
     */
    public static final int GET_GROUPS_PAGE_SIZE = 1000;
    public static final int GET_USERS_PAGE_SIZE = 1000;
    public static final int GET_LDAP_DIR_CONFIG_PAGE_SIZE = 10;
    public static final int PAGE_START_INDEX = 0;

    public static final boolean SOFT_DELETE = true;

    /**
     * The nested class groups the entity type labels used for audit entries, and its private
     * constructor likewise blocks instantiation.
     */
    public static class Audit {

        private Audit() {

        }

        public static final String USER = "USER";
        public static final String GROUP = "GROUP";
        public static final String DIRECTORY = "DIRECTORY";
        public static final String ATTRIBUTE_ALIAS = "ATTRIBUTE_ALIAS";
        public static final String MEMBERSHIP = "MEMBERSHIP";
        public static final String SYNC_EXECUTION = "SYNC_EXECUTION";
        public static final String LDAP_DIRECTORY_CONFIG = "LDAP_DIRECTORY_CONFIG";
    }
}
