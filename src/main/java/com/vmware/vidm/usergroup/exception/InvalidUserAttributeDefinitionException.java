/*
 * Checked exception with the key "vidm.userattributedefinition.notvalid". It stores the rejected
 * definition name under the "name" parameter and offers no getter for it.
 */
package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.HorizonException;

public class InvalidUserAttributeDefinitionException  extends HorizonException {

    public InvalidUserAttributeDefinitionException(String userAttributeDefinitionName) {
        super("vidm.userattributedefinition.notvalid");
        addParameter("name", userAttributeDefinitionName);
    }
}
