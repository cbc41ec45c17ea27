package com.vmware.horizon.connector.management.rest.media.directoryconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * The directories of a tenant with their domains. associations maps each directory id to its domains
 * (domain id to domain name); globalCatalogDomains maps each global catalog directory id to the name
 * under which its users are shown. Both are empty maps, never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryDomainAssociations extends AbstractMediaType {

    public static final String MEDIA_TYPE =
            MEDIA_TYPE_NAME_BASE + "connector.management.directory.domain.associations" + SERIALIZATION_FORMAT_JSON;

    private Map<UUID, Map<UUID, String>> associations = Collections.emptyMap();
    private Map<UUID, String> globalCatalogDomains = Collections.emptyMap();

    /**
     * Used when reading the JSON.
     */
    @SuppressWarnings("unused")
    private DirectoryDomainAssociations() {
    }

    public DirectoryDomainAssociations(Map<UUID, Map<UUID, String>> associations, Map<UUID, String> globalCatalogDomains) {
        setAssociations(associations);
        setGlobalCatalogDomains(globalCatalogDomains);
    }

    public Map<UUID, Map<UUID, String>> getAssociations() {
        return associations;
    }

    public void setAssociations(Map<UUID, Map<UUID, String>> associations) {
        this.associations = associations == null ? Collections.emptyMap() : associations;
    }

    public Map<UUID, String> getGlobalCatalogDomains() {
        return globalCatalogDomains;
    }

    public void setGlobalCatalogDomains(Map<UUID, String> globalCatalogDomains) {
        this.globalCatalogDomains = globalCatalogDomains == null ? Collections.emptyMap() : globalCatalogDomains;
    }
}
