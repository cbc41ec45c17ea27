package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.AbstractForbiddenException;

/**
 * Forbidden-category exception with the key "vidm.userattributedefinition.nonglobal". It stores
 * the given definition name under the "name" parameter.
 */
public class UserAttributeDefinitionNonGlobalException extends AbstractForbiddenException {

    public UserAttributeDefinitionNonGlobalException(String name) {
        super("vidm.userattributedefinition.nonglobal");
        addParameter("name", name);
    }
}
