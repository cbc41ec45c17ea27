/*
 * Assembles the ConnectorSyncResult for a sync run from a dry-run result, a success flag, an
 * execution id and an optional exception. Callers set these with the fluent with-methods and then
 * call getResult. getResult wraps the dry-run result and maps the exception to an error message
 * key.
 */
package com.vmware.vidm.dirsynclib.sync.results;

import com.vmware.horizon.connector.management.rest.media.syncprofile.ConnectorSyncResult;
import com.vmware.horizon.connector.model.DryRunResult;
import com.vmware.horizon.connector.model.SyncRunResult;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.exception.DirectoryConfigurationInvalidAttributesException;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.exception.IdmServiceMessageKeys;
import com.vmware.vidm.dirsynclib.exception.OperationException;
import com.vmware.vidm.dirsynclib.exception.SyncApiException;

import java.util.UUID;

public class SyncResultBuilder {
    private DryRunResult syncResult;
    private Exception exception;
    private UUID syncExecutionId;
    /**
     * Defaults to false, so a result built without withSyncStatus reports failure.
     */
    private boolean syncStatus;

    public SyncResultBuilder withSyncResult(DryRunResult syncResult) {
        this.syncResult = syncResult;
        return this;
    }

    public SyncResultBuilder withException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public SyncResultBuilder withSyncExecutionId(UUID syncExecutionId) {
        this.syncExecutionId = syncExecutionId;
        return this;
    }

    public SyncResultBuilder withSyncStatus(boolean syncStatus) {
        this.syncStatus = syncStatus;
        return this;
    }

    public ConnectorSyncResult getResult() {
        ConnectorSyncResult connectorSyncResult = new ConnectorSyncResult();
        // With no dry-run result the SyncRunResult is left unset rather than wrapped empty.
        if (syncResult != null) {
            SyncRunResult syncRunResult = new SyncRunResult(syncResult);
            connectorSyncResult.setSyncRunResult(syncRunResult);
        }

        String errorMessageKey = null;
        connectorSyncResult.setSuccess(syncStatus);
        // A DirectorySyncFailureException is unwrapped one level so the key reflects its cause; if
        // that cause is null, no key is set.
        Throwable originalException = exception;
        if (exception instanceof DirectorySyncFailureException) {
            originalException = exception.getCause();
        }
        // Checks run in order and the first match wins: API and invalid-attribute exceptions
        // supply their own key, connection, authentication and query failures share the LDAP
        // connection key, and operation failures get another.
        if (originalException instanceof SyncApiException) {
            errorMessageKey = ((SyncApiException) originalException).getKey();
        } else if (originalException instanceof DirectoryConnectionException
                || originalException instanceof AuthenticationException
                || originalException instanceof QueryException) {
            errorMessageKey = IdmServiceMessageKeys.LDAP_CONNECTION_ERROR.getMessageKey();
        } else if (originalException instanceof OperationException) {
            errorMessageKey = IdmServiceMessageKeys.SYNC_OPERATION_ERROR.getMessageKey();
        } else if (originalException instanceof DirectoryConfigurationInvalidAttributesException) {
            errorMessageKey = ((DirectoryConfigurationInvalidAttributesException) originalException).getKey();
        } else if (originalException != null) {
            errorMessageKey = IdmServiceMessageKeys.DEFAULT_SYNC_ERROR.getMessageKey();
        }
        connectorSyncResult.setSyncResultMessageKey(errorMessageKey);
        connectorSyncResult.setSyncExecutionUUID(syncExecutionId);
        return connectorSyncResult;
    }
}
