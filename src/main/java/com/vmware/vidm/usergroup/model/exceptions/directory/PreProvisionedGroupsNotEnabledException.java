/*
 * Reports two pre-provisioned group failures through two factories. One uses the key requiring the
 * setting to be enabled, and the other uses the key refusing a patch of it. Neither attaches
 * parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class PreProvisionedGroupsNotEnabledException extends FormattableRuntimeException {
    /**
     * Public, so callers may also pass any message.
     */
    public PreProvisionedGroupsNotEnabledException(String message) {
        super(message);
    }

    public static final String MSG_KEY_PRE_PROVISIONED_GROUPS_NOT_ENABLED = "pre.provisioned.groups.enabled.required";
    public static final String MSG_KEY_PRE_PROVISIONED_GROUPS_UPDATE_NOT_ALLOWED = "pre.provisioned.groups.patch.not.allowed";

    public static PreProvisionedGroupsNotEnabledException withPreProvisionedGroupsEnabledRequired() {
        return new PreProvisionedGroupsNotEnabledException(MSG_KEY_PRE_PROVISIONED_GROUPS_NOT_ENABLED);
    }

    public static PreProvisionedGroupsNotEnabledException withCannotEnablePreProvisionedGroups() {
        return new PreProvisionedGroupsNotEnabledException(MSG_KEY_PRE_PROVISIONED_GROUPS_UPDATE_NOT_ALLOWED);
    }
}
