/*
 * Reports that a sync client configuration's client id does not match the expected one, with the
 * mismatching id attached under the clientId parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SyncClientConfigurationIdMismatchException extends FormattableRuntimeException  {

    public static final String CLIENT_ID_MISMATCH =
        "syncclientconfiguration.clientid.mismatch";

    /**
     * Private, so withClientId is the only way to build one, and every instance carries the
     * CLIENT_ID_MISMATCH key.
     */
    private SyncClientConfigurationIdMismatchException(String message) {
        super(message);
    }

    public static final String PARAM_CLIENT_ID = "clientId";

    public static SyncClientConfigurationIdMismatchException withClientId(String clientId) {
        return (SyncClientConfigurationIdMismatchException) new SyncClientConfigurationIdMismatchException(
                CLIENT_ID_MISMATCH).addParameter(PARAM_CLIENT_ID, clientId);
    }
}
