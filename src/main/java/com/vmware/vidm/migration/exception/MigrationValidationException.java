/*
 * Rejections of migration requests: an invalid run id, missing mandatory fields, a cancel in the
 * wrong state, a duplicate cancel, a duplicate migration, and failed prechecks. Factories with an
 * offending value store it as a named parameter for the message; the cancel and duplicate
 * factories carry only a key.
 */
package com.vmware.vidm.migration.exception;

public class MigrationValidationException extends MigrationException {
    public static final String KEY_MIGRATION_ID_NOT_VALID = "migration.id.not.valid";
    public static final String KEY_MIGRATION_MANDATORY_FIELDS_MISSING = "migration.mandatory.fields.missing";
    public static final String KEY_MIGRATION_INVALID_STATE_FOR_CANCEL_MIGRATION =
            "migration.invalid.state.for.cancel";
    public static final String KEY_MIGRATION_DUPLICATE_CANCEL_REQUEST = "migration.duplicate.cancel.request";
    public static final String KEY_MIGRATION_DUPLICATE_EXISTS = "migration.duplicate.exists";
    public static final String KEY_MIGRATION_PRECHECK_VALIDATION_FAILED ="migration.precheck.validation.failed";

    private static final String RUN_ID_PARAM = "runId";
    private static final String MANDATORY_FIELDS = "mandatoryFields";
    private static final String ERROR_MESSAGE = "error_message";

    public MigrationValidationException(String messageKey) {
        super(messageKey);
    }

    public static MigrationValidationException migrationIdNotValid(String runId) {
        // The cast assumes addParameter returns this same exception. If it returned another
        // object, the cast would throw ClassCastException. The other parameterised factories rely
        // on the same assumption.
        return (MigrationValidationException) new MigrationValidationException(KEY_MIGRATION_ID_NOT_VALID)
                .addParameter(RUN_ID_PARAM, runId);
    }

    /**
     * The fields are passed as one string, so a caller must join several field names before
     * calling.
     */
    public static MigrationValidationException mandatoryFieldsMissing(String fields) {
        return (MigrationValidationException) new MigrationValidationException(KEY_MIGRATION_MANDATORY_FIELDS_MISSING)
                .addParameter(MANDATORY_FIELDS, fields);
    }
    public static MigrationValidationException invalidStateForCancelMigration() {
        return new MigrationValidationException(KEY_MIGRATION_INVALID_STATE_FOR_CANCEL_MIGRATION);
    }
    public static MigrationValidationException duplicateCancelRequest() {
        return new MigrationValidationException(KEY_MIGRATION_DUPLICATE_CANCEL_REQUEST);
    }
    public static MigrationValidationException duplicateMigrationException() {
        return new MigrationValidationException(KEY_MIGRATION_DUPLICATE_EXISTS);
    }
    /**
     * The precheck detail is stored under the parameter name error_message.
     */
    public static MigrationValidationException precheckValidationFailed(String errorMessage) {
        return (MigrationValidationException) new MigrationValidationException(KEY_MIGRATION_PRECHECK_VALIDATION_FAILED)
                .addParameter(ERROR_MESSAGE, errorMessage);
    }
}
