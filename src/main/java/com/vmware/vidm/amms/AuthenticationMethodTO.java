/*
 * Internal transfer object holding the same data as AuthenticationMethodMedia, but without JSON or
 * schema annotations. Every field starts null and is set only through setters. Nothing is
 * validated, copied or defaulted, so every getter can return null. The connector list is named
 * connectorInstanceAssociations here but connectorAssociations in the media class. Code that maps
 * between the two classes therefore has to pair those accessors explicitly.
 */
package com.vmware.vidm.amms;

import java.util.List;
import java.util.Map;

public class AuthenticationMethodTO {
    private String id;
    /**
     * Configuration entries as string pairs; the map is stored by reference and returned as is.
     */
    private Map<String, String> config;
    private String authTypeName;
    private String enterpriseServiceType; // may be null if the auth adapter is not in enterprise service
    private List<OrgNetworkAssociationTO> orgNetworkAssociations;
    private List<DirectoryAssociationTO> directoryAssociations;
    private List<EnterpriseInstanceAssociationTO> enterpriseAssociations;
    private List<ConnectorInstanceAssociationTO> connectorInstanceAssociations;

    public String getId() {
        return id;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public String getAuthTypeName() {
        return authTypeName;
    }

    public String getEnterpriseServiceType() {
        return enterpriseServiceType;
    }

    public List<OrgNetworkAssociationTO> getOrgNetworkAssociations() {
        return orgNetworkAssociations;
    }

    public List<DirectoryAssociationTO> getDirectoryAssociations() {
        return directoryAssociations;
    }

    public List<EnterpriseInstanceAssociationTO> getEnterpriseAssociations() {
        return enterpriseAssociations;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    public void setAuthTypeName(String authTypeName) {
        this.authTypeName = authTypeName;
    }

    public void setEnterpriseServiceType(String enterpriseServiceType) {
        this.enterpriseServiceType = enterpriseServiceType;
    }

    public void setOrgNetworkAssociations(List<OrgNetworkAssociationTO> orgNetworkAssociations) {
        this.orgNetworkAssociations = orgNetworkAssociations;
    }

    public void setDirectoryAssociations(List<DirectoryAssociationTO> directoryAssociations) {
        this.directoryAssociations = directoryAssociations;
    }

    public void setEnterpriseAssociations(List<EnterpriseInstanceAssociationTO> enterpriseAssociations) {
        this.enterpriseAssociations = enterpriseAssociations;
    }

    public List<ConnectorInstanceAssociationTO> getConnectorInstanceAssociations() {
        return connectorInstanceAssociations;
    }

    public void setConnectorInstanceAssociations(List<ConnectorInstanceAssociationTO> connectorInstanceAssociations) {
        this.connectorInstanceAssociations = connectorInstanceAssociations;
    }
}
