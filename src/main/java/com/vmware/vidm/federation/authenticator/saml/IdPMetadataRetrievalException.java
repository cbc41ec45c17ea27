/*
 * SamlException subtype that IdPMetaDataManager uses when no metadata source is configured, the
 * HTTP fetch fails, or the response status is not 200.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.vmware.vidm.federation.utils.saml.SamlException;

/**
 * IdP metadata retreival failure.
 *
 */
public class IdPMetadataRetrievalException extends SamlException {

    public IdPMetadataRetrievalException(String message) {
        super(message);
    }

    public IdPMetadataRetrievalException(String message, Throwable e) {
        super(message, e);
    }
}
