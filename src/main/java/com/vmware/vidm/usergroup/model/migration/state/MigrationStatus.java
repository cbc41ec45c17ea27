/*
 * Enumerates the statuses a migration record can hold and move between.
 */
package com.vmware.vidm.usergroup.model.migration.state;

public enum MigrationStatus {
  NONE, INIT, REPORTING,
  AUTHENTICATION_SWITCHED, PROVISIONING, MIGRATION_COMPLETE, PREPARE_AUTHN_SWITCH
}
