package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.AbstractForbiddenException;

/**
 * Forbidden-category exception with the key "vidm.userattributedefinition.notdeletable". It stores
 * the given definition name under the "name" parameter.
 */
public class UserAttributeDefinitionNotDeletableException extends AbstractForbiddenException {
    public UserAttributeDefinitionNotDeletableException(String name) {
        super("vidm.userattributedefinition.notdeletable");
        addParameter("name", name);
    }
}
