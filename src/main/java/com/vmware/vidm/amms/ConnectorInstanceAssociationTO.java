/*
 * Links an authentication method to one legacy connector instance by enterprise service type,
 * numeric connector id, connector host and destination. It is a plain mutable holder.
 */
package com.vmware.vidm.amms;

public class ConnectorInstanceAssociationTO {
    private EnterpriseServiceType enterpriseServiceType;
    /**
     * Primitive int, so an unset id reads as 0 rather than null.
     */
    private int connectorId;
    private String connectorHost;
    private String destination;

    public ConnectorInstanceAssociationTO() {
    }

    /**
     * The parameter order (type, destination, id, host) differs from the field order. Destination
     * and host are both Strings, so swapping them still compiles.
     */
    public ConnectorInstanceAssociationTO(EnterpriseServiceType enterpriseServiceType, String destination, int connectorId, String connectorHost) {
        this.enterpriseServiceType = enterpriseServiceType;
        this.destination = destination;
        this.connectorId = connectorId;
        this.connectorHost = connectorHost;
    }
    public String getDestination() {
        return destination;
    }
    public String getConnectorHost() {
        return connectorHost;
    }
    public int getConnectorId() {
        return connectorId;
    }
    public EnterpriseServiceType getEnterpriseServiceType() {
        return enterpriseServiceType;
    }
    public void setEnterpriseServiceType(EnterpriseServiceType enterpriseServiceType) {
        this.enterpriseServiceType = enterpriseServiceType;
    }
    public void setConnectorId(int connectorId) {
        this.connectorId = connectorId;
    }
    public void setConnectorHost(String connectorHost) {
        this.connectorHost = connectorHost;
    }
    public void setDestination(String destination) {
        this.destination = destination;
    }
}
