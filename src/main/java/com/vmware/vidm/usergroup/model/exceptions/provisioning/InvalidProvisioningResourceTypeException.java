package com.vmware.vidm.usergroup.model.exceptions.provisioning;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

/**
 * Thrown when an unsupported {@link ProvisioningResourceType} is passed to a method.
 */
public class InvalidProvisioningResourceTypeException extends RuntimeException {

    /**
     * Plain text rather than a message key. A null type formats as "Unsupported
     * ProvisioningResourceType [null]."
     */
    public InvalidProvisioningResourceTypeException(ProvisioningResourceType provisioningResourceType) {
        super(String.format("Unsupported ProvisioningResourceType [%s].", provisioningResourceType));
    }
}
