package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.AbstractForbiddenException;

/**
 * Forbidden-category exception with the key "vidm.userattributedefinition.updateglobal". It stores
 * the given definition name under the "name" parameter.
 */
public class UserAttributeDefinitionGlobalUpdateException extends AbstractForbiddenException {
    public UserAttributeDefinitionGlobalUpdateException(String name) {
        super("vidm.userattributedefinition.updateglobal");
        addParameter("name", name);
    }
}
