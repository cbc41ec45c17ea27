/*
 * Signals a create or update of a directory entity that is not allowed; one boolean picks which of
 * two message keys the instance carries.
 */
package com.vmware.vidm.usergroup.model.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DirectoryEntityModificationNotAllowedException extends FormattableRuntimeException{

    public static final String MSG_KEY_DIRECTORY_ENTITY_EDIT_NOT_ALLOWED = "directory.entity.edit.allowed.only.by.syncclient";
    public static final String MSG_KEY_DIRECTORY_ENTITY_CREATE_NOT_ALLOWED = "directory.entity.create.allowed.only.by.syncclient";

    /**
     * true selects the edit key, false the create key.
     */
    public DirectoryEntityModificationNotAllowedException(boolean isUpdate) {
        super(isUpdate ? MSG_KEY_DIRECTORY_ENTITY_EDIT_NOT_ALLOWED
                : MSG_KEY_DIRECTORY_ENTITY_CREATE_NOT_ALLOWED);
    }
}
