/*
 * Links an authentication method to one enterprise service instance by string id, service type and
 * destination. It is a plain mutable holder with an empty constructor and one that sets all
 * fields.
 */
package com.vmware.vidm.amms;

public class EnterpriseInstanceAssociationTO {
    private String id;
    /**
     * Typed as the enum here, whereas AuthenticationMethodMedia carries its service type as a free
     * String.
     */
    private EnterpriseServiceType enterpriseServiceType;
    private String destination;

    public EnterpriseInstanceAssociationTO() {
    }

    public EnterpriseInstanceAssociationTO(String id, EnterpriseServiceType enterpriseServiceType, String destination) {
        this.id = id;
        this.enterpriseServiceType = enterpriseServiceType;
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    public String getId() {
        return id;
    }

    public EnterpriseServiceType getEnterpriseServiceType() {
        return enterpriseServiceType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEnterpriseServiceType(EnterpriseServiceType enterpriseServiceType) {
        this.enterpriseServiceType = enterpriseServiceType;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
