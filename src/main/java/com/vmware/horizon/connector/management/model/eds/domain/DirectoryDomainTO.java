package com.vmware.horizon.connector.management.model.eds.domain;

import java.util.UUID;

/**
 * A domain of a directory as the directory reports it: DNS name, NetBIOS name, whether it is
 * selected for sync, its id and whether it could be resolved.
 */
public class DirectoryDomainTO {

    private final String name;
    private final String netBiosName;
    private final boolean selected;
    private final UUID domainUuid;
    private final boolean resolved;

    public DirectoryDomainTO(String name, String netBiosName, boolean selected, UUID domainUuid, boolean resolved) {
        this.name = name;
        this.netBiosName = netBiosName;
        this.selected = selected;
        this.domainUuid = domainUuid;
        this.resolved = resolved;
    }

    public String getName() {
        return name;
    }

    public String getNetBiosName() {
        return netBiosName;
    }

    public boolean isSelected() {
        return selected;
    }

    public UUID getDomainUuid() {
        return domainUuid;
    }

    public boolean isResolved() {
        return resolved;
    }

    @Override
    public String toString() {
        return "DirectoryDomainTO{name=" + name + ", netBiosName=" + netBiosName + ", selected=" + selected
                + ", domainUuid=" + domainUuid + ", resolved=" + resolved + "}";
    }
}
