/*
 * Checked exception built with MESSAGE_KEY that stores the duplicated attribute definition name
 * under the "name" parameter.
 */
package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.HorizonException;

public class UserAttributeDefinitionDuplicateNameException extends HorizonException {
    public static final String MESSAGE_KEY = "vidm.userattributedefinition.duplicate";
    /**
     * No getter exists, so code that needs the name must look it up in the parameters under this
     * public key.
     */
    public static final String USER_ATTRIBUTE_DEFINITION_NAME = "name";

    public UserAttributeDefinitionDuplicateNameException(String userAttributeDefinitionName) {
        super(MESSAGE_KEY);
        addParameter(USER_ATTRIBUTE_DEFINITION_NAME, userAttributeDefinitionName);
    }
}
