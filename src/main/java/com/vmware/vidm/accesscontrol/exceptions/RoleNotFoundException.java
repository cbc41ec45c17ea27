/*
 * Formattable exception for a role that could not be found; the factory reports only the role
 * name, under role_name, with the name-only key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Role not found exception class.
 */
public class RoleNotFoundException extends FormattableRuntimeException {

    public static final String KEY_ROLE_WITH_ROLE_NAME_NOT_FOUND = "role.with.role.name.not.found";
    public static final String KEY_ROLE_WITH_ROLE_NAME_AND_TYPE_NOT_FOUND = "role.with.role.name.and.type.not.found";

    public static final String PARAM_ROLE_NAME = "role_name";
    public static final String PARAM_ROLE_TYPE = "role_type";

    /**
     * @param message details about the exception
     */
    public RoleNotFoundException(final String message) {
        // The message argument is handed on as the key, the same way forRoleName passes
        // KEY_ROLE_WITH_ROLE_NAME_NOT_FOUND.
        super(message);
    }

    public static RoleNotFoundException forRoleName(final String roleName) {
        return new RoleNotFoundException(KEY_ROLE_WITH_ROLE_NAME_NOT_FOUND)
                .addParameter(PARAM_ROLE_NAME, roleName);
    }

}
