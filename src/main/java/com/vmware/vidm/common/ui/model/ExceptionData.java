package com.vmware.vidm.common.ui.model;

/**
 * The error shown on the detailed error page: the (already resolved) message and the error code.
 */
public class ExceptionData {

    private final String messageKey;
    private final String code;

    public ExceptionData(String messageKey, String code) {
        this.messageKey = messageKey;
        this.code = code;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getCode() {
        return code;
    }
}
