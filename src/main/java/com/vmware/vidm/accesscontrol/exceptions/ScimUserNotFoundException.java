/*
 * Exception for a SCIM user that could not be found. The notFound factory always passes the
 * USER_NOT_FOUND key to the superclass.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ScimUserNotFoundException extends FormattableRuntimeException {
    public static final String USER_NOT_FOUND = "usergroup.scim.user.notfound";

    /**
     * Protected so that a subclass can supply its own key.
     */
    protected ScimUserNotFoundException(String key) {
        super(key);
    }

    public static ScimUserNotFoundException notFound() {
        return new ScimUserNotFoundException(USER_NOT_FOUND);
    }

}
