/*
 * Gives each entity that extends it a version and created and modified timestamps as mapped
 * columns. The version drives optimistic locking: the provider checks it and increments it on each
 * update, and rejects an update that is based on a stale version. The dates are only stored here;
 * callers must set them.
 */
package com.vmware.vidm.federation.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.federation.datastore.model.Versioned;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Version;

import java.time.LocalDateTime;

@MappedSuperclass
public class VersionedDb<T> implements Versioned<T> {

    private Long version;
    private LocalDateTime createdDate;
    private LocalDateTime modifiedDate;

    /**
     * Leave this to the persistence provider. Setting it by hand makes the next update compare
     * against that value.
     */
    @Version
    @SuppressAudit
    public Long getVersion() {
        return this.version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Both timestamps pass through JpaLocalDateTimeConverter on their way to and from their
     * columns.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @SuppressAudit
    public LocalDateTime getCreatedDate() {
        return this.createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

}
