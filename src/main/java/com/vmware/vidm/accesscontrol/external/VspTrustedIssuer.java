/*
 * One entry from the service's trusted-issuer list, filled by Jackson through its setters. The
 * communicator keeps an entry only when componentType and issuerType match its internal VSP
 * values. It reads openIdConfigurationUrl to resolve the issuer.
 */
package com.vmware.vidm.accesscontrol.external;

public class VspTrustedIssuer {
    /**
     * A null value in either type field is not handled by the communicator's filter; both are
     * compared with equalsIgnoreCase.
     */
    private String componentType;
    private String issuerType;
    private String openIdConfigurationUrl;

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getIssuerType() {
        return issuerType;
    }

    public void setIssuerType(String issuerType) {
        this.issuerType = issuerType;
    }

    public String getOpenIdConfigurationUrl() {
        return openIdConfigurationUrl;
    }

    public void setOpenIdConfigurationUrl(String openIdConfigurationUrl) {
        this.openIdConfigurationUrl = openIdConfigurationUrl;
    }
}
