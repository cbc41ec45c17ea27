/*
 * Describes an external token issuer by issuer URL, configuration URL and type.
 */
package com.vmware.vidm.common.auth.token;

public interface ExternalAuthTokenIssuer {

    String getIssuerURL();

    String getConfigurationURL();

    ExternalAuthTokenIssuerType getIssuerType();
}
