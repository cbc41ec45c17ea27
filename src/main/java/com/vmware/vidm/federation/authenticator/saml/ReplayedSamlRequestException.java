/*
 * Login-request failure raised when a SAML response has already been seen. It carries that
 * response for handlers through getSamlResponse, but the field is transient and is dropped if the
 * exception is serialized.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.utils.saml.SamlResponse;

/**
 * When same SAML messge is replayed this exception is thrown.
 *
 */
public class ReplayedSamlRequestException extends InvalidLoginRequestException {
    private final transient SamlResponse samlResponse;

    public ReplayedSamlRequestException(
            final SamlResponse samlResponse,
            final String message) {
        super(message);
        this.samlResponse = samlResponse;
    }

    public SamlResponse getSamlResponse() {
        return samlResponse;
    }

}
