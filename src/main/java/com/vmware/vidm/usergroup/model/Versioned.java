/*
 * Adds a version number and created and last-modified times to an entity. Each has a getter and
 * setter, and chainable with-methods call the setters and return this cast to T.
 */
package com.vmware.vidm.usergroup.model;

import java.time.LocalDateTime;

public interface Versioned<T extends Versioned> {

    Long getVersion();

    void setVersion(Long version);

    LocalDateTime getCreatedDate();

    void setCreatedDate(LocalDateTime createdDate);

    LocalDateTime getLastModifiedDate();

    void setLastModifiedDate(LocalDateTime lastModifiedDate);

    default T withCreatedDate(LocalDateTime createdDate) {
        setCreatedDate(createdDate);
        return (T) this;
    }

    default T withLastModifiedDate(LocalDateTime modifiedDate) {
        setLastModifiedDate(modifiedDate);
        return (T) this;
    }

    default T withVersion(Long version) {
        setVersion(version);
        return (T) this;
    }
}
