package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.usergroup.model.business.DirectoryDomain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * One row of a directory's domain collection, the table the directory entity keeps its domains in,
 * mapped on its own so that domains can be looked up, moved between directories and counted
 * without loading the directory.
 */
@Entity
@Table(name = "\"UGS_Directory_domains\"")
public class DirectoryDomainDb implements DirectoryDomain {

    private Integer internalId;
    private UUID id;
    private int directoryId;
    private String name;
    private String tenantId;

    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer internalId) {
        this.internalId = internalId;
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

    /**
     * The internal id of the directory that holds the domain.
     */
    @Override
    @Column(name = "directoryId")
    public int getDirectoryId() {
        return directoryId;
    }

    @Override
    public void setDirectoryId(int directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    @Column(name = "name")
    public String getName() {
        return name;
    }

    @Override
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

    @Override
    public String toString() {
        return "DirectoryDomainDb{"
                + "internalId=" + internalId
                + ", id=" + id
                + ", directoryId=" + directoryId
                + ", name='" + name + '\''
                + ", tenantId='" + tenantId + '\''
                + '}';
    }
}
