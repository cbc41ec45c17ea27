/*
 * Defines the exception for creating an identity provider whose id already exists. The factory
 * uses the fixed "already exists" key and records the clashing id under "idpId".
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class IdentityProviderAlreadyExistsException extends FormattableRuntimeException {
    public static final String MSG_KEY_ALREADY_EXISTS = "idp.already.exists";
    public static final String PARAM_IDP_ID = "idpId";

    public IdentityProviderAlreadyExistsException(String msgKey) {
        super(msgKey);
    }

    public static IdentityProviderAlreadyExistsException withIdpId(String idpId) {
        // The downcast depends on addParameter returning the receiver, which is an instance of
        // this class.
        return (IdentityProviderAlreadyExistsException) new IdentityProviderAlreadyExistsException(
                MSG_KEY_ALREADY_EXISTS).addParameter(PARAM_IDP_ID, idpId);
    }
}
