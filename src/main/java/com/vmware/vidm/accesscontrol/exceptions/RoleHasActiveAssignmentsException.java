/*
 * Formattable exception for an operation on a role that still has active assignments; forRoleName
 * reports the role under role_name with the active-assignments key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Role with active assignments exception.
 */
public class RoleHasActiveAssignmentsException extends FormattableRuntimeException {

    public static final String KEY_ROLE_HAS_ACTIVE_ASSIGNMENTS = "role.has.active.assignments";

    public static final String PARAM_ROLE_NAME = "role_name";

    /**
     * @param key Key for the message
     */
    public RoleHasActiveAssignmentsException(final String key) {
        super(key);
    }

    public static RoleHasActiveAssignmentsException forRoleName(final String roleName) {
        return new RoleHasActiveAssignmentsException(KEY_ROLE_HAS_ACTIVE_ASSIGNMENTS)
                .addParameter(PARAM_ROLE_NAME, roleName);
    }
}
