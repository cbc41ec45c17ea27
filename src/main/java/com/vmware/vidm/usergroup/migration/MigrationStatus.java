/*
 * Migration states that MigrationStateMedia validates its state string against.
 */
package com.vmware.vidm.usergroup.migration;

public enum MigrationStatus {
    INIT,
    REPORTING,
    AUTHENTICATION_SWITCHED,
    PROVISIONING,
    MIGRATION_COMPLETE,
    PREPARE_AUTHN_SWITCH,
}
