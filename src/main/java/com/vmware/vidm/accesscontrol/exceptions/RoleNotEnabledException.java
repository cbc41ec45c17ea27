/*
 * Formattable exception for a role that is not enabled; forRoleName reports the role under
 * role_name.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Role not enabled for roles used for authorization
 */
public class RoleNotEnabledException extends FormattableRuntimeException {

    public static final String KEY_ROLE_WITH_ROLE_NAME_NOT_ENABLED = "role.with.role.name.not.enabled";
    public static final String PARAM_ROLE_NAME = "role_name";

    /**
     * @param message details about the exception
     */
    public RoleNotEnabledException(final String message) {
        // Despite the parameter name, the value is passed to the superclass exactly as forRoleName
        // passes its message key.
        super(message);
    }

    public static RoleNotEnabledException forRoleName(final String roleName) {
        return new RoleNotEnabledException(KEY_ROLE_WITH_ROLE_NAME_NOT_ENABLED)
                .addParameter(PARAM_ROLE_NAME, roleName);
    }

}
