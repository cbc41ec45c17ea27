/*
 * Reports that a sync client configuration already exists for a given client id: withClientId
 * builds the exception with a fixed message key and attaches the id as a named parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SyncClientConfigurationAlreadyExistsException extends FormattableRuntimeException {

    public SyncClientConfigurationAlreadyExistsException(String message) {
        super(message);
    }

    public static final String MSG_KEY_NOT_FOUND = "syncclientconfiguration.already.exists";

    public static final String PARAM_CLIENT_ID = "clientId";

    public static SyncClientConfigurationAlreadyExistsException withClientId(String clientId) {
        // The cast relies on addParameter returning an object of this class, as it otherwise
        // throws ClassCastException; callers get the specific type back for throwing.
        return (SyncClientConfigurationAlreadyExistsException) new SyncClientConfigurationAlreadyExistsException(MSG_KEY_NOT_FOUND)
                .addParameter(PARAM_CLIENT_ID, clientId);
    }
}
