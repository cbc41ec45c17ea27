/*
 * A summary view of an LDAP directory configuration: its id, name, domain controller host and
 * port, base DN and the id of the linked broker directory. All properties are marked read-only in
 * the OpenAPI schema, and the schema's length and port range (1 to 65535) are documentation only,
 * since no validation constraint is declared here. equals and hashCode delegate straight to
 * AbstractMediaType, so none of the six fields here take part in equality.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(description = "Represents a short LDAP directory configuration media")
public class ShortLdapDirectoryConfigMedia extends AbstractMediaType {

    /**
     * All fields start null; nothing here sets defaults.
     */
    private UUID id;
    private String name;
    private String domainControllerHost;
    /**
     * Integer rather than int, so an unset port serializes as null instead of 0.
     */
    private Integer domainControllerPort;
    private String baseDn;
    private UUID brokerDirectoryId;

    /**
     * Pins the JSON name to "id" whatever naming strategy the mapper applies.
     */
    @JsonProperty(value = "id")
    @Schema(description = "Uniquely identifies the LDAP directory configuration", example = "5e895ddb-c2ae-414a-9db3-a2d693ee0db1", accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Schema(description = "Identifies the name of the LDAP directory configuration with the tenant", example = "example_ldap_dir_config_name", accessMode = Schema.AccessMode.READ_ONLY)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Schema(description = "Identifies the Domain Controller host", maxLength = 256, accessMode = Schema.AccessMode.READ_ONLY)
    public String getDomainControllerHost() {
        return domainControllerHost;
    }

    public void setDomainControllerHost(String domainControllerHost) {
        this.domainControllerHost = domainControllerHost;
    }

    /**
     * The 1 to 65535 range appears only in the schema; a value such as 0 or 70000 is stored and
     * returned unchanged.
     */
    @Schema(description = "Identifies the port of the single target directory's Domain Controller", example = "636", minimum = "1", maximum = "65535", accessMode = Schema.AccessMode.READ_ONLY)
    public Integer getDomainControllerPort() {
        return domainControllerPort;
    }

    public void setDomainControllerPort(Integer domainControllerPort) {
        this.domainControllerPort = domainControllerPort;
    }

    @Schema(description = "Identifies the base distinguished name", example = "dc=example,dc=org", accessMode = Schema.AccessMode.READ_ONLY)
    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    @Schema(description = "The unique identifier of the associated SCIM directory", example = "cb7acbfb-8202-4621-ad51-ade0ad49e2d1", accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getBrokerDirectoryId() {
        return brokerDirectoryId;
    }

    public void setBrokerDirectoryId(UUID brokerDirectoryId) {
        this.brokerDirectoryId = brokerDirectoryId;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with different ids, names or hosts still compare equal if
        // AbstractMediaType considers them equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: both use only the parent's state.
        return super.hashCode();
    }
}
