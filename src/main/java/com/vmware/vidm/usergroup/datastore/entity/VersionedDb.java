package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.model.Versioned;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Version;

import java.time.LocalDateTime;

/**
 * Its columns (version, createdDate, lastModifiedDate) are added to the table of each entity that
 * extends it.
 */
@MappedSuperclass
public class VersionedDb<T extends Versioned> implements Versioned<T> {

    private Long version;
    private LocalDateTime createdDate;
    private LocalDateTime lastModifiedDate;

    /**
     * Optimistic lock: Hibernate raises the version on each update and rejects a write made
     * against a stale version.
     */
    @Override
    @Version
    @SuppressAudit
    public Long getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Neither date is set here; whoever saves the entity must fill them in.
     */
    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Column(updatable = false)
    @SuppressAudit
    public LocalDateTime getCreatedDate() {
        return this.createdDate;
    }

    @Override
    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @SuppressAudit
    public LocalDateTime getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    @Override
    public void setLastModifiedDate(LocalDateTime lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
