/*
 * Runtime exception for an identity provider name that is already taken. The constructor is
 * private, so instances are built only by withIdpName, which sets the message key and the idpName
 * parameter.
 */
package com.vmware.vidm.federation.idp;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class IdentityProviderNameAlreadyExistException extends FormattableRuntimeException {

    public static final String KEY_IDP_NAME_ALREADY_EXISTS = "idp.name.already.exists";

    public static final String PARAM_IDP_NAME = "idpName";

    private IdentityProviderNameAlreadyExistException(final String key) {
        super(key);
    }

    public static IdentityProviderNameAlreadyExistException withIdpName(final String idpName) {
        // The cast narrows the value returned by addParameter back to this exception type.
        return (IdentityProviderNameAlreadyExistException) new IdentityProviderNameAlreadyExistException(
                KEY_IDP_NAME_ALREADY_EXISTS).addParameter(PARAM_IDP_NAME, idpName);
    }

}
