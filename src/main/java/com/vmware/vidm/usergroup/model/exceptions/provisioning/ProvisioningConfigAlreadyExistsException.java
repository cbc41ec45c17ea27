/*
 * Signals that a provisioning config with the given name is already stored, and records the name
 * and the existing config's id as message parameters. It extends
 * ProvisioningConfigInvalidException, so handlers for invalid configs also catch it.
 */
package com.vmware.vidm.usergroup.model.exceptions.provisioning;

import java.util.UUID;

public class ProvisioningConfigAlreadyExistsException extends ProvisioningConfigInvalidException {

    public static final String MSG_KEY_ALREADY_EXISTS = "provisioning.config.already.exists";

    public static final String PARAM_CONFIG_NAME = "name";
    public static final String PARAM_CONFIG_EXISTING_ID = "existingId";

    private ProvisioningConfigAlreadyExistsException(String key) {
        super(key);
    }

    /**
     * Both parameters are chained onto one instance, and the cast returns it typed as this
     * subclass. The id is passed as a UUID object and not as a string.
     */
    public static ProvisioningConfigAlreadyExistsException withNameAndId(String name, UUID existingConfigId) {
        @SuppressWarnings("unchecked")
        ProvisioningConfigAlreadyExistsException provisioningConfigAlreadyExistsException =
                (ProvisioningConfigAlreadyExistsException)
                new ProvisioningConfigAlreadyExistsException(MSG_KEY_ALREADY_EXISTS).addParameter(PARAM_CONFIG_NAME,
                        name).addParameter(PARAM_CONFIG_EXISTING_ID, existingConfigId);

        return provisioningConfigAlreadyExistsException;
    }
}
