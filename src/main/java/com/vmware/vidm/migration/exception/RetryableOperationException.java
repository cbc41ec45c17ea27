/*
 * Failures of a retried operation, split into execution, timeout, interruption and unexpected
 * kinds. Each factory appends the kind and the caller's description to BASE_KEY. For example,
 * executionFailure("upload", e) gives migration.retryable.operation.execution.failed: upload, so
 * the key varies with the description. The private constructor leaves the factories as the only
 * way to create one.
 */
package com.vmware.vidm.migration.exception;

public class RetryableOperationException extends MigrationException {

    private static final String BASE_KEY = "migration.retryable.operation.";

    private RetryableOperationException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    public static RetryableOperationException executionFailure(String operationDescription, Throwable cause) {
        return new RetryableOperationException(BASE_KEY + "execution.failed: " + operationDescription, cause);
    }

    public static RetryableOperationException timeoutFailure(String operationDescription, Throwable cause) {
        return new RetryableOperationException(BASE_KEY + "timeout.failed: " + operationDescription, cause);
    }

    public static RetryableOperationException interruptionFailure(String operationDescription, Throwable cause) {
        return new RetryableOperationException(BASE_KEY + "interrupted: " + operationDescription, cause);
    }

    public static RetryableOperationException unexpectedFailure(String operationDescription, Throwable cause) {
        return new RetryableOperationException(BASE_KEY + "unexpected.failed: " + operationDescription, cause);
    }
}
