/*
 * Maps a named, tenant-scoped group of resources to an ACS_Resource_Group row, with an enabled
 * flag and a resource identifier string alongside the sequence-generated key. The resource set is
 * held internally as ResourceDb objects but exposed as Resource, and ResourceConverter turns the
 * whole set into one column value. Equality and hashing cover every field, including the key and
 * the resource set.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.db.converter.ResourceConverter;
import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

@Auditable
@Entity
@Table(name = "ACS_Resource_Group")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_Resource_Group_id_seq")
public class ResourceGroupDb extends VersionedEntity
                     implements ResourceGroup {

    private Integer id;
    private String resourceId;
    private String name;
    private String tenantId;
    private Boolean resourceEnabled;
    private Set<ResourceDb> resources;

    public ResourceGroupDb() {}

    @Override
    @Id
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(final String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    public Boolean isResourceEnabled() {
        return resourceEnabled;
    }

    public void setResourceEnabled(final Boolean resourceEnabled) {
        this.resourceEnabled = resourceEnabled;
    }

    @Convert(converter = ResourceConverter.class)
    public Set<Resource> getResources() {
        // Returns the stored set itself, not a copy, through an unchecked cast, so additions
        // through it change this entity.
        return (Set<Resource>) (Set<?>) resources;
    }

    public void setResources(final Set<Resource> resources) {
        // Null or empty input leaves an empty, mutable HashSet, so getResources does not return
        // null once this setter has run.
        if (CollectionUtils.isEmpty(resources)) {
            this.resources = new HashSet<>();
            return;
        }

        // Each element is cast to ResourceDb, so any other Resource implementation throws
        // ClassCastException. The new set is separate from the argument, and elements that are
        // equal to each other collapse into one.
        this.resources = resources.stream()
            .map(ResourceDb.class::cast)
            .collect(Collectors.toSet());
    }

    @Override
    public boolean equals(final Object o) {
        // Requires an exact class match, so an instance of a subclass never equals a
        // ResourceGroupDb.
        if (o == null || getClass() != o.getClass()) return false;
        ResourceGroupDb that = (ResourceGroupDb) o;
        return Objects.equals(id, that.id)
                && Objects.equals(resourceId, that.resourceId)
                && Objects.equals(name, that.name)
                && Objects.equals(tenantId, that.tenantId)
                && Objects.equals(resourceEnabled, that.resourceEnabled)
                && Objects.equals(resources, that.resources);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so the hash changes whenever any of them
        // changes, the resource set included.
        return Objects.hash(id, resourceId, name, tenantId, resourceEnabled, resources);
    }

}
