/*
 * Failures of SFTP work: connecting, uploading, downloading, listing, stat, mkdir and delete, host
 * fingerprint checks, validation, and a wrong host. Every key starts with migration.sftp.
 * Factories tied to a path append ": " and the path, so the key itself carries the path rather
 * than a parameter. Both constructors are private, so the factories are the only way to create
 * one.
 */
package com.vmware.vidm.migration.exception;

public class SftpOperationException extends MigrationException {

    private static final String BASE_KEY = "migration.sftp.";

    private SftpOperationException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    private SftpOperationException(String messageKey) {
        super(messageKey);
    }

    /**
     * The caller's text is joined onto the key by string concatenation, so a null argument appears
     * as the word null.
     */
    public static SftpOperationException invalidFilePath(String additionalMessage) {
        return new SftpOperationException(BASE_KEY + "invalid.file.path: " + additionalMessage);
    }
    public static SftpOperationException connectionFailure(Throwable cause) {
        return new SftpOperationException(BASE_KEY + "connect.failed", cause);
    }

    public static SftpOperationException uploadFailure(Throwable cause) {
        return new SftpOperationException(BASE_KEY + "upload.failed", cause);
    }

    public static SftpOperationException folderStatFailure(String remotePath, Throwable cause) {
        return new SftpOperationException(BASE_KEY + "stat.failed: " + remotePath, cause);
    }

    public static SftpOperationException folderCreationFailure(String folderPath, Throwable cause) {
        return new SftpOperationException(BASE_KEY + "mkdir.failed: " + folderPath, cause);
    }
    public static SftpOperationException downloadFileFailure(Throwable cause) {
        return new SftpOperationException(BASE_KEY + "download.failed: ", cause);
    }

    public static SftpOperationException listFailure(String folderPath, Throwable cause) {
        return new SftpOperationException(BASE_KEY + "list.file.failed: " + folderPath, cause);
    }
    public static SftpOperationException deleteFailure(String filePath, Throwable cause) {
        return new SftpOperationException(BASE_KEY + "delete.failed: " + filePath, cause);
    }
    /**
     * The fingerprint mismatch and missing factories carry no cause, because they report a check
     * result rather than a caught error.
     */
    public static SftpOperationException fingerprintMismatch() {
        return new SftpOperationException(BASE_KEY + "fingerprint.mismatch");
    }
    public static SftpOperationException fingerprintMissing() {
        return new SftpOperationException(BASE_KEY + "fingerprint.missing");
    }
    public static SftpOperationException fingerprintStorageFailure(Throwable cause) {
        return new SftpOperationException(BASE_KEY + "fingerprint.storage.failed", cause);
    }

    /**
     * Validation and wrong-host failures wrap the cause under a fixed key with no path added.
     */
    public static SftpOperationException sftpValidationFailed(Throwable cause) {
        return new SftpOperationException(BASE_KEY + "validation.failed", cause);
    }

    public static SftpOperationException incorrectSftpHost(Throwable cause) {
        return new SftpOperationException(BASE_KEY + "incorrect.host", cause);
    }
}
