/*
 * Builds errors for a sync client that is refused an operation: provisioning into a directory,
 * reading from one, or searching. The private constructor always records the client id under
 * "clientId", so every instance carries it. The two directory factories also add the directory
 * name under "directoryName", while withNotAllowedToSearch adds nothing more.
 */
package com.vmware.vidm.usergroup.model.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SyncClientNotAllowedToProvisionToDirectoryException extends FormattableRuntimeException {

    public static final String NOT_ALLOWED_TO_PROVISION_TO_DIRECTORY_KEY =
            "sync.client.not.allowed.to.provision.to.directory";
    public static final String NOT_ALLOWED_TO_READ_FROM_DIRECTORY_KEY =
            "sync.client.not.allowed.to.read.from.directory";
    public static final String NOT_ALLOWED_TO_SEARCH = "sync.client.not.allowed.to.search";
    public static final String PARAM_NAME_CLIENTID = "clientId";
    public static final String PARAM_NAME_DIR_NAME = "directoryName";

    /**
     * Adding clientId here, rather than in each factory, keeps that parameter on every instance
     * whichever factory built it.
     */
    private SyncClientNotAllowedToProvisionToDirectoryException(String key, String clientId) {
        super(key);
        this.addParameter(PARAM_NAME_CLIENTID, clientId);
    }

    /**
     * The chained addParameter result is cast back to this type; the provision and read factories
     * differ only in the message key.
     */
    public static SyncClientNotAllowedToProvisionToDirectoryException withNotAllowedToProvisionToDirectory(
            String clientId, String directoryName) {
        return (SyncClientNotAllowedToProvisionToDirectoryException)
                new SyncClientNotAllowedToProvisionToDirectoryException(
                        NOT_ALLOWED_TO_PROVISION_TO_DIRECTORY_KEY, clientId)
                        .addParameter(PARAM_NAME_DIR_NAME, directoryName);
    }

    public static SyncClientNotAllowedToProvisionToDirectoryException withNotAllowedToReadFromDirectory(
            String clientId, String directoryName) {
        return (SyncClientNotAllowedToProvisionToDirectoryException)
                new SyncClientNotAllowedToProvisionToDirectoryException(
                        NOT_ALLOWED_TO_READ_FROM_DIRECTORY_KEY, clientId)
                        .addParameter(PARAM_NAME_DIR_NAME, directoryName);
    }

    public static SyncClientNotAllowedToProvisionToDirectoryException withNotAllowedToSearch(String clientId) {
        return new SyncClientNotAllowedToProvisionToDirectoryException(
                NOT_ALLOWED_TO_SEARCH, clientId);
    }
}
