/*
 * Reports a missing sync client configuration for one of two lookups, by client id or by directory
 * id. Each factory pairs its own message key with its own parameter name, so both cases share one
 * exception type but format differently.
 */
package com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SyncClientConfigurationNotFoundException extends FormattableRuntimeException {

    /**
     * Public, so an instance can also be built with a raw key and no parameters, bypassing both
     * factories.
     */
    public SyncClientConfigurationNotFoundException(String message) {
        super(message);
    }

    public static final String MSG_KEY_NOT_FOUND = "syncclientconfiguration.not.found";

    public static final String PARAM_CLIENT_ID = "clientId";

    public static SyncClientConfigurationNotFoundException withClientId(String clientId) {
        return (SyncClientConfigurationNotFoundException) new SyncClientConfigurationNotFoundException(MSG_KEY_NOT_FOUND)
                .addParameter(PARAM_CLIENT_ID, clientId);
    }

    public static final String MSG_KEY_NOT_FOUND_DIRECTORY_ID = "syncclientconfiguration.directory.id.not.found";

    public static final String PARAM_DIRECTORY_ID = "directoryId";

    /**
     * Uses a different key and parameter from withClientId, so a handler can tell the two lookups
     * apart by key alone.
     */
    public static SyncClientConfigurationNotFoundException withDirectoryId(String directoryId) {
        return (SyncClientConfigurationNotFoundException) new SyncClientConfigurationNotFoundException(MSG_KEY_NOT_FOUND_DIRECTORY_ID)
                .addParameter(PARAM_DIRECTORY_ID, directoryId);
    }
}
