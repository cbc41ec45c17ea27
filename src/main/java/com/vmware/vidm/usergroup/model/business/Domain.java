package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.TenantEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Set;
import java.util.UUID;

/**
 * A domain of a directory, stored as an element of the directory's domain collection. Id, name and
 * tenant are changed in place while the domain sits in a set, so equality stays identity; name
 * lookups in a set ignore case.
 */
@Embeddable
public class Domain implements Identifiable<Domain>, TenantEntity<Domain> {

    private UUID id;
    private String name;
    private String tenantId;

    public Domain() {
    }

    @Override
    @Column(name = "id")
    public UUID getId() {
        return id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Column(name = "tenantId")
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Domain withName(String name) {
        setName(name);
        return this;
    }

    /**
     * True when a domain of the same name (ignoring case) is in the set; a null set holds none.
     */
    public boolean domainNameIsInSet(Set<Domain> domains) {
        return domains != null && domains.stream().anyMatch(this::hasSameName);
    }

    /**
     * Removes from the set every domain of the same name (ignoring case).
     */
    public void removeByNameFromSet(Set<Domain> domains) {
        if (domains != null) {
            domains.removeIf(this::hasSameName);
        }
    }

    private boolean hasSameName(Domain other) {
        return other != null && name != null && name.equalsIgnoreCase(other.getName());
    }

    @Override
    public String toString() {
        return "Domain{id=" + id + ", name='" + name + "', tenantId='" + tenantId + "'}";
    }
}
