/*
 * Formattable exception for a role name that is already taken; forRoleName attaches that name
 * under role_name, and the public constructor allows other keys.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class RoleAlreadyExistsException extends FormattableRuntimeException {

    public static final String KEY_ROLE_NAME_ALREADY_EXISTS = "role.with.role.name.already.exists";
    public static final String PARAM_ROLE_NAME = "role_name";

    /**
     * @param key Key for the message
     */
    public RoleAlreadyExistsException(final String key) {
        super(key);
    }

     public static RoleAlreadyExistsException forRoleName(final String roleName) {
         return new RoleAlreadyExistsException(KEY_ROLE_NAME_ALREADY_EXISTS).addParameter(PARAM_ROLE_NAME, roleName);
     }
}
