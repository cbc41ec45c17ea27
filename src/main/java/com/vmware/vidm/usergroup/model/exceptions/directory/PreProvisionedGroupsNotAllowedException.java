/*
 * Builds the error that pre-provisioned groups are not allowed on a provisioned directory. It uses
 * the multi-message base class instead of a single message.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Declares no constructor, so the implicit no-argument one is used; the key is supplied afterwards
 * by calling withNotAllowedOnProvisionedDirectory.
 */
public class PreProvisionedGroupsNotAllowedException extends MultiFormattableRuntimeException {

    public PreProvisionedGroupsNotAllowedException withNotAllowedOnProvisionedDirectory() {
        return (PreProvisionedGroupsNotAllowedException)withFormatable(
                new FormattableImpl(NOT_ALLOWED_ON_PROVISIONED_DIRECTORY));
    }

    public static final String NOT_ALLOWED_ON_PROVISIONED_DIRECTORY =
            "pre_provisioned_groups.not.allowed.on.provisioned.directory";
}
