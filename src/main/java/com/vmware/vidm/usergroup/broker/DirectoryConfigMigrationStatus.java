/*
 * Lists the migration states a directory configuration can report. It also serves as the enum that
 * EnumConstraint checks migrationStatus strings against.
 */
package com.vmware.vidm.usergroup.broker;

public enum DirectoryConfigMigrationStatus {
    COMPLETED, IN_PROGRESS, ERROR
}
