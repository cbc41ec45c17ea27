/*
 * Reports facts about the Identity Broker instance (deployment type, version and instance ID) as a
 * JSON media type, skipping unknown properties on read. Deployment type and version have chaining
 * with methods. Instance ID has only a setter and is left out of equals and hashCode.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(name = "VIDBPropertiesMedia",
        description = "Media Type to return information about the Identity Broker properties")
@JsonIgnoreProperties(ignoreUnknown = true)
public class VIDBPropertiesMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd" +
                                                 ".vmware.horizon.manager.vidb.properties+json";

    /**
     * Written as deployment_type. instanceId below is written as instance_id, and version keeps
     * its field name.
     */
    private DeploymentType deploymentType;
    private String version;
    private String instanceId;

    @JsonProperty("deployment_type")
    @Schema(description = "Specifies the Identity Broker deployment type.")
    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(final DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    @JsonProperty("instance_id")
    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(final String instanceId) {
        this.instanceId = instanceId;
    }

    public VIDBPropertiesMedia withDeploymentType(final DeploymentType deploymentType) {
        setDeploymentType(deploymentType);
        return this;
    }

    public VIDBPropertiesMedia withVersion(final String version) {
        setVersion(version);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Short-circuits on the same instance, then requires the exact same class and equal
        // AbstractMediaType state before comparing deployment type and version. Two media that
        // differ only in instance ID compare equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        VIDBPropertiesMedia that = (VIDBPropertiesMedia) o;
        return Objects.equals(deploymentType, that.deploymentType)
               && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, together with the superclass hash, so equal
        // objects hash alike.
        return Objects.hash(super.hashCode(), deploymentType, version);
    }
}
