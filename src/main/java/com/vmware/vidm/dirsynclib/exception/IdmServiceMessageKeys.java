/*
 * Maps each user-validation or sync error case to a message key string, which callers read through
 * getMessageKey.
 */
package com.vmware.vidm.dirsynclib.exception;

public enum IdmServiceMessageKeys {

    USER_MISSING_LAST_NAME("viewerrors.missing.lastname"),
    USER_MISSING_FIRST_NAME("viewerrors.missing.firstname"),
    USER_MISSING_USER_NAME("viewerrors.missing.username"),

    /**
     * These three keys start with message.syncerror instead of viewerrors, which sets sync
     * failures apart from missing user attributes.
     */
    LDAP_CONNECTION_ERROR("message.syncerror.ldap"),
    SYNC_OPERATION_ERROR("message.syncerror.operationexception"),
    DEFAULT_SYNC_ERROR("message.syncerror.exception");

    String messageKey;

    IdmServiceMessageKeys(final String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

}
