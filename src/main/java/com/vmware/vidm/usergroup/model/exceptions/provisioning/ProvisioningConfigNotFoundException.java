/*
 * Signals that a provisioning config cannot be found, by UUID or by name. Both factories use the
 * same key and store the lookup value under the single id parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.provisioning;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class ProvisioningConfigNotFoundException extends FormattableRuntimeException {
    public static final String MSG_KEY_NOT_FOUND = "provisioning.config.not.found";

    public static final String PARAM_CONFIG_ID = "id";

    public ProvisioningConfigNotFoundException(String key) {
        super(key);
    }

    /**
     * The cast returns the parameterized instance as this type, and the UUID goes in as an object.
     */
    public static ProvisioningConfigNotFoundException withConfigId(UUID configId) {
        @SuppressWarnings("unchecked")
        ProvisioningConfigNotFoundException provisioningConfigNotFoundException =
                (ProvisioningConfigNotFoundException)
                new ProvisioningConfigNotFoundException(MSG_KEY_NOT_FOUND).addParameter(PARAM_CONFIG_ID, configId);

        return provisioningConfigNotFoundException;
    }

    /**
     * The name is stored under PARAM_CONFIG_ID, so the message's id placeholder shows the name.
     * For example, withName("crm") yields id=crm.
     */
    public static ProvisioningConfigNotFoundException withName(String name) {

        @SuppressWarnings("unchecked")
        ProvisioningConfigNotFoundException provisioningConfigNotFoundException =
                (ProvisioningConfigNotFoundException)
                new ProvisioningConfigNotFoundException(MSG_KEY_NOT_FOUND).addParameter(PARAM_CONFIG_ID, name);

        return provisioningConfigNotFoundException;
    }
}
