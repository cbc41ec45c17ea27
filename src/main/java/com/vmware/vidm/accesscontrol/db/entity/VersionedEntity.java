package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.Versioned;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Convert;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Version;

import java.time.LocalDateTime;

/**
 * This has no table of its own. Its columns are added to each subclass's table, always through
 * the getters, also in a subclass that maps its own fields.
 */
@MappedSuperclass
@Access(AccessType.PROPERTY)
@Auditable
public class VersionedEntity implements Versioned {

  private Long version;
  private LocalDateTime createdDate;
  private LocalDateTime modifiedDate;

  /**
   * JPA raises this on each update. An update carrying a stale version fails with an
   * OptimisticLockException, so don't set it by hand except when copying a loaded value.
   */
  @Version
  public Long getVersion() {
    return version;
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  /**
   * Both dates pass through JpaLocalDateTimeConverter when written and read.
   */
  @Convert(converter = JpaLocalDateTimeConverter.class)
  public LocalDateTime getCreatedDate() {
    return createdDate;
  }

  @Convert(converter = JpaLocalDateTimeConverter.class)
  public void setCreatedDate(LocalDateTime createdDate) {
    this.createdDate = createdDate;
  }

  @Convert(converter = JpaLocalDateTimeConverter.class)
  public LocalDateTime getModifiedDate() {
    return modifiedDate;
  }

  @Convert(converter = JpaLocalDateTimeConverter.class)
  public void setModifiedDate(LocalDateTime modifiedDate) {
    this.modifiedDate = modifiedDate;
  }
}
