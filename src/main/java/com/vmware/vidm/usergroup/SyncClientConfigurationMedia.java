/*
 * Holds one sync client configuration as a mutable JSON payload: a client id, an optional default
 * domain and a set of directory UUIDs. Jackson builds it through the no-argument constructor and
 * the setters, skipping unknown properties. The getters carry validation annotations that take
 * effect only when a validator inspects the object. Equality and hashing extend the base class
 * state with these three fields.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Ties a sync client id to a default domain and a set of directory ids.
 */
@Schema(description = "Represents a client configuration")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncClientConfigurationMedia extends AbstractMediaType {

    /**
     * Public constant naming the vendor JSON media type for this payload.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json";
    private String clientId;
    private String defaultDomain;
    /**
     * The set is kept by reference from the constructor or setter, and the getter returns that
     * same reference, so outside changes to it change this object.
     */
    private Set<UUID> directoryIds;

    public SyncClientConfigurationMedia() {
        // Required for JSON deserialization
    }

    /**
     * Stores the arguments unchecked; the getter constraints apply only once the object is
     * validated.
     */
    public SyncClientConfigurationMedia(String clientId, String defaultDomain, Set<UUID> directoryIds) {
        this.clientId = clientId;
        this.defaultDomain = defaultDomain;
        this.directoryIds = directoryIds;
    }

    /**
     * Required, non-blank, single line and at most 255 characters. Both checks report the same
     * message key.
     */
    @Schema(description = "Identifies the client id for the sync client configuration",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SafeSingleLineTextConstraint(max = 255,
            message = "syncclientconfiguration.invalid.clientid")
    @NotBlank(message = "syncclientconfiguration.invalid.clientid")
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Schema(description = "Identifies the default domain for the sync client configuration")
    @DomainConstraint(max = 100, message = "syncclientconfiguration.invalid.defaultdomain")
    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    /**
     * No constraint is declared here, so neither a null nor an empty set is rejected by these
     * annotations.
     */
    @Schema(description = "Identifies the json array of directory ids for the sync client configuration")
    public Set<UUID> getDirectoryIds() {
        return directoryIds;
    }

    public void setDirectoryIds(Set<UUID> directoryIds) {
        this.directoryIds = directoryIds;
    }

    /**
     * Equal only for the same runtime class, equal base state and equal clientId, defaultDomain
     * and directoryIds.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes rather than using instanceof keeps equals symmetric between this
        // class and any subclass.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        SyncClientConfigurationMedia that = (SyncClientConfigurationMedia) o;
        return Objects.equals(clientId, that.clientId) && Objects.equals(defaultDomain, that.defaultDomain) &&
                Objects.equals(directoryIds, that.directoryIds);
    }

    /**
     * Hashes the same fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        // Mutating directoryIds after storing this object in a HashSet changes its hash, so later
        // lookups can miss it.
        return Objects.hash(super.hashCode(), clientId, defaultDomain, directoryIds);
    }
}
