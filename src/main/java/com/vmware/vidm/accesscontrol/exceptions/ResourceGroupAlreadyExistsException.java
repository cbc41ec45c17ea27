/*
 * Formattable exception for creating a resource group whose resource id is already in use;
 * forResourceId attaches that id under resource_id.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ResourceGroupAlreadyExistsException extends FormattableRuntimeException {
    public static final String KEY_RESOURCE_GROUP_ALREADY_EXISTS = "resource.group.with.id.already.exists";
    public static final String PARAM_RESOURCE_ID = "resource_id";

    /**
     * Public, so callers may also build it with another key and add parameters themselves.
     */
    public ResourceGroupAlreadyExistsException(final String key) {
        super(key);
    }

    public static ResourceGroupAlreadyExistsException forResourceId(final String resourceId) {
        return new ResourceGroupAlreadyExistsException(KEY_RESOURCE_GROUP_ALREADY_EXISTS)
            .addParameter(PARAM_RESOURCE_ID, resourceId);
    }


}
