/*
 * String keys naming validation errors for directory, user and attribute fields in migration
 * requests. Some keys carry a migration prefix and others are general names without it. The class
 * holds only constants.
 */
package com.vmware.vidm.usergroup.validation;

/**
 * The constants for Directory Migration APIs.
 */
public class DirectoryMigrationValidationConstants {
    public static final String KEY_ALL_USERS_GROUP_UUID_REQUIRED = "directory.migration.all.users.group.uuid.required";
    public static final String KEY_VCS_DIRECTORY_REQUIRED = "directory.migration.vcs.directory.required";
    public static final String KEY_DIRECTORY_UUID_REQUIRED = "directory.migration.directory.uuid.required";
    public static final String KEY_DIRECTORY_NAME_INVALID = "directory.name.invalid";
    public static final String KEY_DIRECTORY_DOMAIN_INVALID = "directory.domain.invalid";

    public static final String KEY_USER_UUID_REQUIRED = "directory.migration.user.uuid.required";
    public static final String KEY_USER_USERNAME_INVALID = "user.username.invalid";
    public static final String KEY_USER_ATTR_ALIAS_NAME_INVALID = "attribute.alias.name.invalid";

    public static final String KEY_DIRECTORY_NAME_REQUIRED = "directory.name.required";
    public static final String KEY_USER_USERNAME_REQUIRED = "user.username.required";

    /**
     * The external id key uses a resource error prefix rather than the directory or user prefixes
     * above.
     */
    public static final String KEY_DIRECTORY_USERS_REQUIRED = "directory.migration.users.required";
    public static final String KEY_USER_EXTERNAL_ID_INVALID = "resource.error.externalid.invalid";

    /**
     * A private constructor prevents instances, because the class only holds constants.
     */
    private DirectoryMigrationValidationConstants() {
    }

}
