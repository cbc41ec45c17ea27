/*
 * Describes one configured authentication method for JSON exchange. It holds an id, configuration
 * pairs, the auth type name, an optional enterprise service name, and four association lists:
 * networks, directories, enterprise service instances and legacy connector instances. Jackson
 * ignores unknown input properties. Constructor and setters store each argument as given, and
 * getters return the same references. The fields mirror AuthenticationMethodTO, but the connector
 * list is called connectorAssociations here and connectorInstanceAssociations there.
 */
package com.vmware.vidm.amms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

@Schema(name = "AuthenticationMethod", description = "Media type of authentication method.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationMethodMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME
            + ".auth.method+json";

    /**
     * Held as a String rather than a UUID, so deserialization does not check its format; the
     * example shows the UUID text form.
     */
    @Schema(description = "ID of the authentication method.", required = true, example = "\"123e4567-e89b-12d3-a456-426655440000\"")
    private String id;

    /**
     * Values are strings only, so any numeric or structured setting travels as text.
     */
    @Schema(description = "Configuration of the authentication method.", required = true)
    private Map<String, String> config;

    @Schema(description = "Unique name of the auth type.", required = true, example = "\"LocalPassword\"")
    private String authTypeName;

    /**
     * Null means the adapter is not hosted in an enterprise service. This is a free-form String,
     * while the association objects use the EnterpriseServiceType enum.
     */
    @Schema(description = "Name of the enterprise service, which hosts the authentication adapter. null means the auth adapter is not hosted in enterprise service.", example = "\"EAS\"")
    private String enterpriseServiceType;

    @Schema(description = "Networks associated to this authentication method")
    private List<OrgNetworkAssociationTO> orgNetworkAssociations;

    @Schema(description = "Directories associated to this authentication method")
    private List<DirectoryAssociationTO> directoryAssociations;

    @Schema(description = "enterprise services instances associated to this authentication method")
    private List<EnterpriseInstanceAssociationTO> enterpriseAssociations;

    @Schema(description = "Legacy connector instances associated to this authentication method")
    private List<ConnectorInstanceAssociationTO> connectorAssociations;

    public AuthenticationMethodMedia() {
    }

    /**
     * Arguments are assigned without null checks or copies, so any of the lists may be null and
     * callers must check before iterating.
     */
    public AuthenticationMethodMedia(String id, Map<String, String> config, String authTypeName,
            String enterpriseServiceType, List<OrgNetworkAssociationTO> orgNetworkAssociations,
            List<DirectoryAssociationTO> directoryAssociations,
            List<EnterpriseInstanceAssociationTO> enterpriseAssociations,
            List<ConnectorInstanceAssociationTO> connectorAssociations) {
        this.id = id;
        this.config = config;
        this.authTypeName = authTypeName;
        this.enterpriseServiceType = enterpriseServiceType;
        this.orgNetworkAssociations = orgNetworkAssociations;
        this.directoryAssociations = directoryAssociations;
        this.enterpriseAssociations = enterpriseAssociations;
        this.connectorAssociations = connectorAssociations;
    }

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

    public void setAuthTypeName(String authTypeName) {
        this.authTypeName = authTypeName;
    }

    public void setEnterpriseServiceType(String enterpriseServiceType) {
        this.enterpriseServiceType = enterpriseServiceType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    public void setOrgNetworkAssociations(List<OrgNetworkAssociationTO> orgNetworkAssociations) {
        this.orgNetworkAssociations = orgNetworkAssociations;
    }

    public void setDirectoryAssociations(List<DirectoryAssociationTO> directoryAssociations) {
        this.directoryAssociations = directoryAssociations;
    }

    public void setEnterpriseAssociations(
            List<EnterpriseInstanceAssociationTO> enterpriseAssociations) {
        this.enterpriseAssociations = enterpriseAssociations;
    }

    public List<ConnectorInstanceAssociationTO> getConnectorAssociations() {
        return connectorAssociations;
    }

    public void setConnectorAssociations(
            List<ConnectorInstanceAssociationTO> connectorAssociations) {
        this.connectorAssociations = connectorAssociations;
    }
}
