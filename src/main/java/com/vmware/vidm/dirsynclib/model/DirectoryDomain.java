/*
 * Exposes a directory domain as a media type by wrapping a DirectoryDomainTO and passing every
 * getter through to it. The JSON creator builds the wrapped object from five named properties.
 * Serialization goes through the pass-through getters because the wrapped object itself is marked
 * ignored. Unknown JSON properties are skipped rather than rejected.
 */
package com.vmware.vidm.dirsynclib.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.horizon.connector.management.model.eds.domain.DirectoryDomainTO;
import com.vmware.vidm.common.media.AbstractMediaType;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.UUID;

@XmlRootElement(namespace = "http://www.vendor.example/hws/v2.0")
@XmlType(namespace = "http://www.vendor.example/hws/v2.0")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryDomain extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.horizon.manager.connector.management.directory.domain.v2+json";

    @JsonUnwrapped
    @JsonIgnore
    private DirectoryDomainTO directoryDomainTO;

    /**
     * Leaves the wrapped object null, so any getter called on an instance built this way throws
     * NullPointerException.
     */
    @SuppressWarnings("unused")
    private DirectoryDomain() {
    }

    /**
     * Constructor used for JSON deserialization
     */
    @JsonCreator
    public DirectoryDomain(
            @JsonProperty("name") String name,
            @JsonProperty("netBiosName") String netBiosName,
            @JsonProperty("selected") boolean selected,
            @JsonProperty("domainUuid") UUID domainUuid,
            @JsonProperty("resolved") boolean resolved) {
        // The arguments must stay in the DirectoryDomainTO constructor's order: name, netBiosName,
        // selected, domainUuid, resolved.
        this(new DirectoryDomainTO(name, netBiosName, selected, domainUuid, resolved));
    }

    public DirectoryDomain(DirectoryDomainTO directoryDomainTO) {
        this.directoryDomainTO = directoryDomainTO;
    }

    /**
     * Ignored in JSON so the wrapped object is not written as a nested property beside the
     * flattened getter values.
     */
    @JsonIgnore
    public DirectoryDomainTO getDirectoryDomainTO() {
        return directoryDomainTO;
    }

    public String getName() {
        return directoryDomainTO.getName();
    }


    public String getNetBiosName() {
        return directoryDomainTO.getNetBiosName();
    }


    public boolean isSelected() {
        return directoryDomainTO.isSelected();
    }


    public UUID getDomainUuid() {
        return directoryDomainTO.getDomainUuid();
    }


    public boolean isResolved() {
        return directoryDomainTO.isResolved();
    }
}
