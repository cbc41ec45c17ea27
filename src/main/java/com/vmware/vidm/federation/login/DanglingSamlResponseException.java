/*
 * Raised when an unsolicited SAML response cannot be matched to any identity provider.
 */
package com.vmware.vidm.federation.login;

public class DanglingSamlResponseException extends RuntimeException {

    public DanglingSamlResponseException() {
        super("Unable to match unsolicited SamlResponse to an IDP");
    }

}
