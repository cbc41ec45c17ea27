/*
 * Formattable exception whose key comes entirely from the caller. No default key or parameters are
 * added.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SubjectRoleAssignmentInternalException  extends FormattableRuntimeException {
    public SubjectRoleAssignmentInternalException(String key) {
        super(key);
    }
}
