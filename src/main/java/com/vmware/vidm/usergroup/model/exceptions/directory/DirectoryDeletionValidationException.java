/*
 * Builds the error that stops a directory deletion, with one static factory for each blocking
 * reason and its own message key. Only the JIT case attaches a parameter, the identity provider
 * name. The federation case keeps the failure that caused it as the cause, and the third case
 * carries only its key.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * This exception class is thrown to abort delete directory operation by indicating a reason
 * for the preventing condition.
 *
 */
public class DirectoryDeletionValidationException extends FormattableRuntimeException{

    private DirectoryDeletionValidationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace stays attached; only
     * withFailedFederationIdpRequest uses it.
     */
    private DirectoryDeletionValidationException(String message, Throwable ex) {
        super(message, ex);
    }

    public static final String DIRECTORY_DELETION_ON_JIT_ENABLED_DIRECTORY = "directory.jit.in.use";
    public static final String DIRECTORY_DELETION_FAILED_FEDERATION_IDP_REQUEST = "federation.get.idp.request.failed";
    public static final String DIRECTORY_DELETION_BY_USER_IN_DIRECTORY = "directory.deletion.by.user.in.directory";
    public static final String PARAM_ID = "directoryId";
    public static final String PARAM_IDP_NAME = "identityProviderName";

    public static DirectoryDeletionValidationException withJitInUse(String idpName) {
        // The cast turns what addParameter returns back into this type, so callers get the
        // specific exception.
        return (DirectoryDeletionValidationException) new DirectoryDeletionValidationException(DIRECTORY_DELETION_ON_JIT_ENABLED_DIRECTORY)
                .addParameter(
                        PARAM_IDP_NAME,
                        idpName
                );
    }

    public static DirectoryDeletionValidationException withFailedFederationIdpRequest(Throwable ex){
        return new DirectoryDeletionValidationException(DIRECTORY_DELETION_FAILED_FEDERATION_IDP_REQUEST, ex);
    }

    public static DirectoryDeletionValidationException withDeletionByUserInDirectory() {
        return new DirectoryDeletionValidationException(DIRECTORY_DELETION_BY_USER_IN_DIRECTORY);
    }
}
