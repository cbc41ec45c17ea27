/*
 * Wraps a cause in a formattable exception whose access-policy key is written inline, not held in
 * a public constant.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class NeedGroupInfoException extends FormattableRuntimeException {

    public NeedGroupInfoException(final Throwable cause) {
        super("error.accessPolicy.needGroupInfo", cause);
    }

}
