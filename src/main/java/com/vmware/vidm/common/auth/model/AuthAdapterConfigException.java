/*
 * Unchecked configuration error that passes its single string argument straight to the
 * FormattableRuntimeException constructor.
 */
package com.vmware.vidm.common.auth.model;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AuthAdapterConfigException extends FormattableRuntimeException {
    public AuthAdapterConfigException(String msgKey) {
        super(msgKey);
    }    
}
