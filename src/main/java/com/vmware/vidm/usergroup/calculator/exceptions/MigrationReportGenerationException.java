/*
 * Unchecked exception that passes a message and an underlying cause to RuntimeException.
 */
package com.vmware.vidm.usergroup.calculator.exceptions;

public class MigrationReportGenerationException extends RuntimeException {
    public MigrationReportGenerationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
