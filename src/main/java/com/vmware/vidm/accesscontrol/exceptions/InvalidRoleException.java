/*
 * Formattable exception for role problems, with static factories that attach the offending roles
 * as message parameters. One factory lists each invalid role's name and type; the other reports
 * ids that a single request both adds and removes as sub roles.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class InvalidRoleException extends FormattableRuntimeException {

    public static final String KEY_INVALID_ROLE_TYPE = "role.with.invalid.type";
    public static final String KEY_SUB_ROLE_SIMULTANEOUS_ADD_REMOVE_CONFLICT =
            "sub.role.simultaneous.add.remove.conflict";

    public static final String KEY_INVALID_ROLE = "invalid.role";
    public static final String PARAM_ROLE_TYPE = "role_type";
    public static final String PARAM_ROLE_NAME = "role_name";
    public static final String PARAM_ROLE_ID = "role_id";

    /**
     * @param key Key for the message
     */
    public InvalidRoleException(final String key) {
        super(key);
    }

    /**
     * Builds one map per role holding role_name and role_type entries, kept in list order, and
     * attaches the whole list under the name held in KEY_INVALID_ROLE, which here serves as a
     * parameter name rather than a message key; for two roles the parameter is a list of two maps,
     * and an empty list yields an empty list parameter.
     */
    public static InvalidRoleException forRoles(final List<Role> roles) {
        InvalidRoleException invalidRoleException = new InvalidRoleException(KEY_INVALID_ROLE_TYPE);
        List<Map<String, String>> invalidRolesMap = Lists.newArrayList();
        roles.forEach(role -> {
            Map<String, String> invalidRoleMap = Maps.newHashMap();
            invalidRoleMap.put(InvalidRoleException.PARAM_ROLE_NAME, role.getRoleName());
            invalidRoleMap.put(InvalidRoleException.PARAM_ROLE_TYPE, role.getRoleType());
            invalidRolesMap.add(invalidRoleMap);
        });
        invalidRoleException.addParameter(InvalidRoleException.KEY_INVALID_ROLE, invalidRolesMap);
        return invalidRoleException;
    }

    /**
     * Thrown when the same sub roles are both added and removed in one request
     */
    public static InvalidRoleException subRoleCannotBeAddedAndRemovedSimultaneously(
            final Set<String> conflictingRoles) {
        return new InvalidRoleException(KEY_SUB_ROLE_SIMULTANEOUS_ADD_REMOVE_CONFLICT)
                .addParameter(PARAM_ROLE_ID, conflictingRoles);
    }
}
