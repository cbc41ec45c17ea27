/*
 * Turns a migration failure into a stored error category and a user-facing message.
 * resolveErrorType classifies a MigrationExecutionException by its key, and any other throwable by
 * its exact runtime class; both fall back to UNKNOWN_ERROR. resolveErrorMessage treats the
 * exception's message as a MessageSource key and its parameters as the format arguments. The two
 * lookup tables are static and shared by every instance, and they are filled when the Spring bean
 * is constructed.
 */
package com.vmware.vidm.migration;

import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientCreationFailedException;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.migration.datastore.model.MigrationErrorType;
import com.vmware.vidm.migration.exception.ConfigBackupException;
import com.vmware.vidm.migration.exception.ConfigRestoreException;
import com.vmware.vidm.migration.exception.DatabaseBackupException;
import com.vmware.vidm.migration.exception.DatabaseRestorationException;
import com.vmware.vidm.migration.exception.MigrationExecutionException;
import com.vmware.vidm.migration.exception.MigrationNotFoundException;
import com.vmware.vidm.migration.exception.MigrationValidationException;
import com.vmware.vidm.migration.exception.RestClientException;
import com.vmware.vidm.migration.exception.RetryableOperationException;
import com.vmware.vidm.migration.exception.SecretsBackupException;
import com.vmware.vidm.migration.exception.SecretsRestoreException;
import com.vmware.vidm.migration.exception.ServiceRestartException;
import com.vmware.vidm.migration.exception.SftpOperationException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class MigrationExceptionResolver {

    private final MessageSource messageSource;

    /**
     * Lookups go through getClass(), so the key must match the exact class. A subclass of a listed
     * exception is not found here and resolves to UNKNOWN_ERROR.
     */
    private static final Map<Class<? extends Exception>, MigrationErrorType> EXCEPTION_TYPE_MAP = new ConcurrentHashMap<>();

    /**
     * Keyed by MigrationExecutionException.getKey(). These keys have the same form as message
     * keys, so one failure can be both classified and localized.
     */
    private static final Map<String, MigrationErrorType> MIGRATION_EXECUTION_EXCEPTION_KEY_MAP = new ConcurrentHashMap<>();

    /**
     * The constructor fills static maps, so each extra instance puts the same entries again.
     * Concurrent maps keep those repeated puts from corrupting reads that may be running in
     * parallel.
     */
    public MigrationExceptionResolver(MessageSource messageSource) {
        this.messageSource = messageSource;

        EXCEPTION_TYPE_MAP.put(SftpOperationException.class, MigrationErrorType.SFTP_OPERATION_ERROR);
        EXCEPTION_TYPE_MAP.put(SecretsBackupException.class, MigrationErrorType.SECRETS_BACKUP_OPERATION_ERROR);
        EXCEPTION_TYPE_MAP.put(SecretsRestoreException.class, MigrationErrorType.SECRETS_RESTORE_OPERATION_ERROR);
        EXCEPTION_TYPE_MAP.put(RetryableOperationException.class, MigrationErrorType.RETRY_OPERATION_ERROR);
        EXCEPTION_TYPE_MAP.put(RestClientException.class, MigrationErrorType.APPLIANCE_API_CALL_ERROR);
        // A missing migration is reported in the same category as a failed validation.
        EXCEPTION_TYPE_MAP.put(MigrationNotFoundException.class, MigrationErrorType.MIGRATION_VALIDATION_ERROR);
        EXCEPTION_TYPE_MAP.put(MigrationValidationException.class, MigrationErrorType.MIGRATION_VALIDATION_ERROR);
        EXCEPTION_TYPE_MAP.put(OAuth2ClientCreationFailedException.class, MigrationErrorType.OAUTH_CLIENT_CREATION_ERROR);
        EXCEPTION_TYPE_MAP.put(DatabaseBackupException.class, MigrationErrorType.DATABASE_BACKUP_ERROR);
        EXCEPTION_TYPE_MAP.put(DatabaseRestorationException.class, MigrationErrorType.DATABASE_RESTORE_ERROR);
        EXCEPTION_TYPE_MAP.put(ConfigBackupException.class, MigrationErrorType.CONFIG_BACKUP_ERROR);
        EXCEPTION_TYPE_MAP.put(ConfigRestoreException.class, MigrationErrorType.CONFIG_RESTORE_ERROR);
        EXCEPTION_TYPE_MAP.put(ServiceRestartException.class, MigrationErrorType.SERVICE_RESTART_STEP_FAILED_ERROR);

        MIGRATION_EXECUTION_EXCEPTION_KEY_MAP.put(
                "migration.oauth.client.creation.step.failed",
                MigrationErrorType.OAUTH_CLIENT_CREATION_ERROR
        );
        MIGRATION_EXECUTION_EXCEPTION_KEY_MAP.put(
                "migration.readonly.toggle.step.failed.embedded",
                MigrationErrorType.READ_ONLY_OPERATION_FAILED_FOR_EMBEDDED_ERROR
        );
        MIGRATION_EXECUTION_EXCEPTION_KEY_MAP.put(
                "migration.readonly.toggle.step.failed.appliance",
                MigrationErrorType.READ_ONLY_OPERATION_FAILED_FOR_APPLIANCE_ERROR
        );
        MIGRATION_EXECUTION_EXCEPTION_KEY_MAP.put(
                "migration.backup.step.failed",
                MigrationErrorType.BACKUP_STEP_FAILED_ERROR
        );
        MIGRATION_EXECUTION_EXCEPTION_KEY_MAP.put(
                "migration.restore.step.failed",
                MigrationErrorType.RESTORE_STEP_FAILED_ERROR
        );
        MIGRATION_EXECUTION_EXCEPTION_KEY_MAP.put(
                "migration.appliance.self.restore.step.failed",
                MigrationErrorType.APPLIANCE_OWN_DB_RESTORE_STEP_FAILED_ERROR
        );
        MIGRATION_EXECUTION_EXCEPTION_KEY_MAP.put(
                "migration.token.validation.failed",
                MigrationErrorType.TOKEN_VALIDATION_STEP_FAILED_ERROR
        );
    }

    public String resolveErrorMessage(Throwable ex) {
        try {
            // Any throwable that is not a FormattableRuntimeException fails this cast. It then
            // drops to the catch below and gets the fixed generic text.
            FormattableRuntimeException formattableException =
                    (FormattableRuntimeException) ex;

            Map<String, Object> params = formattableException.getParameters();
            // The message is used as a lookup key, not shown as text. A message with no matching
            // entry produces the default text below.
            String messageKey = ex.getMessage();

            // Argument positions follow the iteration order of the parameter map: the first value
            // fills {0}, the second {1}, and so on. A null map formats the message with no
            // arguments.
            Object[] arguments = params != null ? params.values().toArray() : null;
            String defaultMessage = "Migration failed due to an unexpected error";

            // Uses the JVM default locale, not the caller's locale. The default text covers keys
            // that are missing from the bundle.
            return messageSource.getMessage(messageKey, arguments, defaultMessage, Locale.getDefault());

        } catch (ClassCastException e) {
            return "Migration failed due to an unexpected error";
        }
    }

    public MigrationErrorType resolveErrorType(Throwable ex) {
        // This check runs before the class table, so execution failures are classified only by
        // key. For example, key "migration.backup.step.failed" gives BACKUP_STEP_FAILED_ERROR, and
        // an unlisted key gives UNKNOWN_ERROR.
        if (ex instanceof MigrationExecutionException) {
            return MIGRATION_EXECUTION_EXCEPTION_KEY_MAP
                    .getOrDefault(((MigrationExecutionException) ex).getKey(),MigrationErrorType.UNKNOWN_ERROR
            );
        }
        // For example, a DatabaseBackupException gives DATABASE_BACKUP_ERROR, and an
        // IllegalStateException gives UNKNOWN_ERROR.
        return EXCEPTION_TYPE_MAP.getOrDefault(ex.getClass(), MigrationErrorType.UNKNOWN_ERROR);
    }

    /**
     * Exposes the same MessageSource used for resolution, so callers can format further keys in
     * the same way.
     */
    public MessageSource getMessageSource() {
        return this.messageSource;
    }
}
