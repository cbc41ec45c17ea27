/*
 * Reports that a lookup by directory id matched more than one sync client configuration, attaching
 * that directory id under the directoryId parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SyncClientConfigurationMoreThanOneFoundException extends FormattableRuntimeException {

    /**
     * Private, so withDirectoryId is the only way to build an instance.
     */
    private SyncClientConfigurationMoreThanOneFoundException(String message) {
        super(message);
    }

    public static final String MSG_KEY_NOT_FOUND_DIRECTORY_ID = "syncclientconfiguration.more.than.one.found";

    public static final String PARAM_DIRECTORY_ID = "directoryId";

    /**
     * Example: withDirectoryId("d1") yields key syncclientconfiguration.more.than.one.found with
     * directoryId=d1.
     */
    public static SyncClientConfigurationMoreThanOneFoundException withDirectoryId(String directoryId) {
        return (SyncClientConfigurationMoreThanOneFoundException) new SyncClientConfigurationMoreThanOneFoundException(MSG_KEY_NOT_FOUND_DIRECTORY_ID)
                .addParameter(PARAM_DIRECTORY_ID, directoryId);
    }
}
