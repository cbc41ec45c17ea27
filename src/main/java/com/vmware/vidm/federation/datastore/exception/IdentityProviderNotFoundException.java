/*
 * Defines the exception for an identity provider id that cannot be found. The factory builds it
 * with the "not found" key and records the requested id under "idpId".
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class IdentityProviderNotFoundException extends FormattableRuntimeException {
    public static final String MSG_KEY_NOT_FOUND = "idp.not.found";
    public static final String PARAM_IDP_ID = "idpId";

    public IdentityProviderNotFoundException(String msgKey) {
        super(msgKey);
    }

    public static IdentityProviderNotFoundException withIdpId(String idpId) {
        // A null idpId is passed to addParameter unchanged.
        return (IdentityProviderNotFoundException) new IdentityProviderNotFoundException(
                MSG_KEY_NOT_FOUND)
                        .addParameter(PARAM_IDP_ID, idpId);
    }
}
