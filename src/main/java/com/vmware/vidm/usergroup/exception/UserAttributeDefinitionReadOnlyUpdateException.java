/*
 * Forbidden-category exception with the key "vidm.userattributedefinition.updatereadonly". It
 * stores the given definition name under the "name" parameter and offers no getter for it.
 */
package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.AbstractForbiddenException;

public class UserAttributeDefinitionReadOnlyUpdateException extends AbstractForbiddenException {

    public UserAttributeDefinitionReadOnlyUpdateException(String name) {
        super("vidm.userattributedefinition.updatereadonly");
        addParameter("name", name);
    }

}
