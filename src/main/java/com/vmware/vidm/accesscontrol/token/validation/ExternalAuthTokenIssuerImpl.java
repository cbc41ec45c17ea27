/*
 * Holds one trusted external token issuer as an immutable value: its issuer URL, the configuration
 * URL fetched to find its JWKS URL, and its type. The issuer registry builds one of these for each
 * issuer it is given, keyed by issuer URL, and hands these out instead of the caller's objects.
 */
package com.vmware.vidm.accesscontrol.token.validation;

import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuer;
import com.vmware.vidm.common.auth.token.ExternalAuthTokenIssuerType;

public class ExternalAuthTokenIssuerImpl implements ExternalAuthTokenIssuer {

    private final String issuerUrl;

    private final String configurationUrl;

    private final ExternalAuthTokenIssuerType issuerType;

    public ExternalAuthTokenIssuerImpl(String issuerUrl, String configurationUrl, ExternalAuthTokenIssuerType issuerType) {
        this.issuerUrl = issuerUrl;
        this.configurationUrl = configurationUrl;
        this.issuerType = issuerType;
    }

    @Override
    public String getIssuerURL() {
        return issuerUrl;
    }

    @Override
    public String getConfigurationURL() {
        return configurationUrl;
    }

    @Override
    public ExternalAuthTokenIssuerType getIssuerType() {
        return issuerType;
    }

    @Override
    public String toString() {
        // The registry's own toString prints these, so both URLs and the type show up in its
        // output.
        return "ExternalAuthTokenIssuerImpl{" +
                "issuerUrl='" + issuerUrl + '\'' +
                ", configurationUrl='" + configurationUrl + '\'' +
                ", issuerType=" + issuerType +
                '}';
    }
}
