/*
 * Unchecked SAML failure raised when a user identifier cannot be resolved; carries only a message.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.vmware.vidm.federation.utils.saml.SamlException;

public class UserIdentifierResolutionException extends SamlException {
    public UserIdentifierResolutionException(final String message) {
        super(message);
    }
}
