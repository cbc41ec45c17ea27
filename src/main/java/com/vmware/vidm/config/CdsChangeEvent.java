/*
 * Describes a change to one named item of a service and media type, optionally scoped to a tenant
 * and carrying a self URI. Values come only from the constructor, since there are getters but no
 * setters, and fields that are null are left out of the JSON.
 */
package com.vmware.vidm.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ParametersAreNonnullByDefault
public class CdsChangeEvent {
    public static final String MESSAGE_TYPE = "vmware.vidm.messaging.cds.change.event";

    private String service;
    private String mediaType;
    /**
     * JSON reads and writes this raw nullable field, because Jackson ignores the Optional getter
     * below.
     */
    @JsonProperty
    @Nullable
    private String tenantId;
    private String name;
    private URI selfUri;


    @SuppressWarnings("unused")
    private CdsChangeEvent() {
    }

    public CdsChangeEvent(String service,
                          String mediaType,
                          @Nullable String tenantId,
                          String name,
                          @Nullable URI selfUri) {
        // The non-null defaults for parameters are annotations only; nothing here checks service,
        // mediaType or name for null.
        this.service = service;
        this.mediaType = mediaType;
        this.tenantId = tenantId;
        this.name = name;
        this.selfUri = selfUri;
    }

    public String getService() {
        return service;
    }

    public String getMediaType() {
        return mediaType;
    }

    @JsonIgnore
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    public String getName() {
        return name;
    }

    public URI getSelfUri() {
        return selfUri;
    }

    /**
     * Prints four fields and leaves selfUri out.
     */
    @Override
    public String toString() {
        return "CdsChangeEvent{" +
                "mediaType='" + mediaType + '\'' +
                ", service='" + service + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
