/*
 * Declares one operation that runs the acct migration, taking no arguments and returning nothing.
 */
package com.vmware.vidm.accesscontrol;

public interface AcctMigrationService {

    void migrateAcct();
}
