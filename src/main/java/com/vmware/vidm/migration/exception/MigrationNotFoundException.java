/*
 * Reports a missing migration. With a run id, it uses the with-id key and stores the id as the
 * runId parameter; without one, it uses the plain key and sets no parameters.
 */
package com.vmware.vidm.migration.exception;

public class MigrationNotFoundException extends MigrationException {
    public static final String KEY_MIGRATION_NOT_FOUND_WITH_ID = "migration.not.found.with.id";
    public static final String KEY_MIGRATION_NOT_FOUND = "migration.not.found";

    private static final String RUN_ID_PARAM = "runId";

    public MigrationNotFoundException(String runId) {
        super(KEY_MIGRATION_NOT_FOUND_WITH_ID);
        addParameter(RUN_ID_PARAM, runId);
    }

    public MigrationNotFoundException() {
        super(KEY_MIGRATION_NOT_FOUND);
    }
}
