/*
 * Service exception that reports invalid IdP metadata as HTTP 400 Bad Request, identified by the
 * auth.invalid.idp.metadata message key.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.vmware.horizon.common.api.exception.ServiceException;

public class InvalidIdpMetaDataException extends ServiceException {

    private static final String MESSAGE_KEY = "auth.invalid.idp.metadata";

    public InvalidIdpMetaDataException() {
        super(ServiceException.HttpStatus.BAD_REQUEST, MESSAGE_KEY);
    }

}
