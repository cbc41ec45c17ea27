/*
 * JPA entity for one UGS_DirectoryUsersSyncXref row, linking a directory UUID, a user's external
 * id and a sync UUID, plus created and modified timestamps. It mirrors the group cross-reference
 * entity without the DN, name and member columns. Mapping is on the getters, the key comes from
 * its own sequence, and the timestamps pass through JpaLocalDateTimeConverter.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.model.broker.connector.DirectoryUsersSyncXref;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

@Entity
@Table(name = "\"UGS_DirectoryUsersSyncXref\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_DirectoryUsersSyncXref_id_seq\"", allocationSize = 51, initialValue = 101)
public class DirectoryUsersSyncXrefDb implements DirectoryUsersSyncXref{

  private Integer internalId;
  private UUID directoryId;
  private String userExternalId;
  private UUID syncId;

  private LocalDateTime createdDate;
  private LocalDateTime modifiedDate;

  /**
   * Maps to the id column; null until persisted, after which the value comes from
   * UGS_DirectoryUsersSyncXref_id_seq, starting at 101.
   */
  @Id @Column(name = "id", updatable = false) @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL) @SuppressAudit
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
  public Integer getInternalId() {
    return internalId;
  }

  public void setInternalId(Integer internalId) {
    this.internalId = internalId;
  }

  public UUID getDirectoryId() {
    return directoryId;
  }

  public void setDirectoryId(UUID directoryId) {
    this.directoryId = directoryId;
  }

  public String getUserExternalId() {
    return userExternalId;
  }

  public void setUserExternalId(String userExternalId) {
    this.userExternalId = userExternalId;
  }

  public UUID getSyncId() {
    return syncId;
  }

  public void setSyncId(UUID syncId) {
    this.syncId = syncId;
  }

  /**
   * Stored on insert only; later changes are not written because the column is non-updatable, and
   * the caller must set it before saving.
   */
  @Convert(converter = JpaLocalDateTimeConverter.class)
  @Column(updatable = false)
  @SuppressAudit
  public LocalDateTime getCreatedDate() { return createdDate; }

  public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }


  /**
   * Property access takes the attribute name lastModifiedDate from this getter rather than from
   * the modifiedDate field.
   */
  @Convert(converter = JpaLocalDateTimeConverter.class)
  @SuppressAudit
  public LocalDateTime getLastModifiedDate() { return modifiedDate; }

  public void setLastModifiedDate(LocalDateTime modifiedDate) { this.modifiedDate = modifiedDate; }
}
