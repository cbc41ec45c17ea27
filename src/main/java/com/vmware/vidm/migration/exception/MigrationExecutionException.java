/*
 * Named factories for failures of single migration steps: stopped execution, OAuth client
 * creation, read-only toggling with separate embedded and appliance keys, backup, restore,
 * appliance self-restore and token validation. Each factory only picks one KEY_ constant and may
 * attach a cause, so callers need no raw key strings. The public constructors still accept any
 * key, which is the way to keep a cause for steps whose factory takes none.
 */
package com.vmware.vidm.migration.exception;

public class MigrationExecutionException extends MigrationException {
    public static final String KEY_MIGRATION_EXECUTION_STOPPED = "migration.execution.stopped";

    public static final String KEY_OAUTH_CLIENT_CREATION_STEP_FAILED = "migration.oauth.client.creation.step.failed";
    public static final String KEY_READ_ONLY_TOGGLE_STEP_FAILED_EMBEDDED = "migration.readonly.toggle.step.failed.embedded";
    public static final String KEY_READ_ONLY_TOGGLE_STEP_FAILED_APPLIANCE = "migration.readonly.toggle.step.failed.appliance";
    public static final String KEY_MIGRATION_BACKUP_STEP_FAILED = "migration.backup.step.failed";
    public static final String KEY_MIGRATION_RESTORE_STEP_FAILED = "migration.restore.step.failed";
    public static final String KEY_MIGRATION_APPLIANCE_SELF_RESTORE_STEP_FAILED = "migration.appliance.self.restore.step.failed";
    public static final String KEY_MIGRATION_TOKEN_VALIDATION_FAILED = "migration.token.validation.failed";
    public MigrationExecutionException(String messageKey) {
        super(messageKey);
    }

    public MigrationExecutionException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    /**
     * This is the only factory that requires a cause; it has no cause-free form.
     */
    public static MigrationExecutionException executionStopped(Throwable cause) {
        return new MigrationExecutionException(KEY_MIGRATION_EXECUTION_STOPPED, cause);
    }

    /**
     * The OAuth step has a single key; only the read-only toggle has separate embedded and
     * appliance keys.
     */
    public static MigrationExecutionException oauthClientCreationStepFailedForEmbedded() {
        return new MigrationExecutionException(KEY_OAUTH_CLIENT_CREATION_STEP_FAILED);
    }
    public static MigrationExecutionException oauthClientCreationStepFailedForEmbedded(Throwable cause) {
        return new MigrationExecutionException(KEY_OAUTH_CLIENT_CREATION_STEP_FAILED, cause);
    }

    public static MigrationExecutionException readOnlyToggleStepFailedForEmbedded() {
        return new MigrationExecutionException(KEY_READ_ONLY_TOGGLE_STEP_FAILED_EMBEDDED);
    }
    public static MigrationExecutionException readOnlyToggleStepFailedForEmbedded(Throwable cause) {
        return new MigrationExecutionException(KEY_READ_ONLY_TOGGLE_STEP_FAILED_EMBEDDED, cause);
    }

    public static MigrationExecutionException readOnlyToggleStepFailedForAppliance() {
        return new MigrationExecutionException(KEY_READ_ONLY_TOGGLE_STEP_FAILED_APPLIANCE);
    }

    public static MigrationExecutionException readOnlyToggleStepFailedForAppliance(Throwable cause) {
        return new MigrationExecutionException(KEY_READ_ONLY_TOGGLE_STEP_FAILED_APPLIANCE, cause);
    }

    /**
     * The backup, restore and token validation factories take no cause, so keeping a root
     * exception for these steps means using the two-argument constructor with the matching key.
     */
    public static MigrationExecutionException backUpStepFailed() {
        return new MigrationExecutionException(KEY_MIGRATION_BACKUP_STEP_FAILED);
    }
    public static MigrationExecutionException restoreStepFailed() {
        return new MigrationExecutionException(KEY_MIGRATION_RESTORE_STEP_FAILED);
    }

    public static MigrationExecutionException applianceSelfRestoreStepFailed() {
        return new MigrationExecutionException(KEY_MIGRATION_APPLIANCE_SELF_RESTORE_STEP_FAILED);
    }
    public static MigrationExecutionException applianceSelfRestoreStepFailed(Throwable cause) {
        return new MigrationExecutionException(KEY_MIGRATION_APPLIANCE_SELF_RESTORE_STEP_FAILED, cause);
    }
    /**
     * The text is wrapped in a plain RuntimeException that becomes the cause, so the key stays
     * fixed and the text travels as the cause's message. A null argument gives a cause whose
     * message is null.
     */
    public static MigrationExecutionException applianceSelfRestoreStepFailed(String errorMessage) {
        return new MigrationExecutionException(KEY_MIGRATION_APPLIANCE_SELF_RESTORE_STEP_FAILED, new RuntimeException(errorMessage));
    }
    public static MigrationExecutionException migrationTokenValidationFailed() {
        return new MigrationExecutionException(KEY_MIGRATION_TOKEN_VALIDATION_FAILED);
    }
}
