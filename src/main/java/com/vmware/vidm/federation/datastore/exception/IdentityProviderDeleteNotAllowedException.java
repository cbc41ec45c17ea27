/*
 * Defines the exception for an identity provider that may not be deleted. The factory supplies the
 * fixed key and attaches the id under "idpId".
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class IdentityProviderDeleteNotAllowedException extends FormattableRuntimeException {
    /**
     * Both constants are private, unlike the sibling exceptions, so callers reach this key only
     * through withIdpId.
     */
    private static final String IDP_DELETE_NOT_ALLOWED = "idp.provisioned.delete.not.allowed";
    private static final String PARAM_IDP_ID = "idpId";

    public IdentityProviderDeleteNotAllowedException(String msgKey) {
        super(msgKey);
    }

    public static IdentityProviderDeleteNotAllowedException withIdpId(String idpId) {
        return (IdentityProviderDeleteNotAllowedException) new IdentityProviderDeleteNotAllowedException(
                IDP_DELETE_NOT_ALLOWED).addParameter(PARAM_IDP_ID, idpId);
    }
}
