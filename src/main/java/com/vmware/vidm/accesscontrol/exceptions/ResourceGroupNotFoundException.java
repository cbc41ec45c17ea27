/*
 * Formattable exception for resource groups that could not be found, by one id or by several; the
 * constructor is private, so the two factories are the only entry points.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.Collection;

public class ResourceGroupNotFoundException extends FormattableRuntimeException {

    public static final String KEY_RESOURCE_GROUPS_WITH_IDS_NOT_FOUND = "resource.group.with.ids.not.found";
    public static final String KEY_BY_ID = "resource.group.with.id.not.found";
    public static final String PARAM_RESOURCE_IDS = "resource_ids";
    public static final String PARAM_ID = "id";

    private static final long serialVersionUID = -86753091234567890L;

    private ResourceGroupNotFoundException(String key) {
        super(key);
    }

    public static ResourceGroupNotFoundException withId(String id) {
        return new ResourceGroupNotFoundException(KEY_BY_ID).addParameter(PARAM_ID, id);
    }

    /**
     * Attaches the whole collection as one parameter under resource_ids rather than one parameter
     * per id, using a key distinct from the single-id case.
     */
    public static ResourceGroupNotFoundException forResourceIds(final Collection<String> resourceIds) {
        return new ResourceGroupNotFoundException(KEY_RESOURCE_GROUPS_WITH_IDS_NOT_FOUND)
            .addParameter(PARAM_RESOURCE_IDS, resourceIds);
    }

}
