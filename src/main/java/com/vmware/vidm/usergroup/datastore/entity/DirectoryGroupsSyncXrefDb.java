/*
 * JPA entity for one UGS_DirectoryGroupsSyncXref row. Each row cross-references a group seen in a
 * directory sync: the directory UUID, the group's external id, DN and name, a sync UUID, a base
 * DN, and the members as one string. The mapping annotations sit on the getters, so the provider
 * goes through the getter/setter pairs. The key comes from its own sequence, and both timestamps
 * pass through JpaLocalDateTimeConverter.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.model.broker.connector.DirectoryGroupsSyncXref;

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
@Table(name = "\"UGS_DirectoryGroupsSyncXref\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_DirectoryGroupsSyncXref_id_seq\"", allocationSize = 51, initialValue = 101)
public class DirectoryGroupsSyncXrefDb implements DirectoryGroupsSyncXref{

  /**
   * Mapped to the table's id column through getInternalId; it stays null until the row is
   * persisted.
   */
  private Integer internalId;
  private UUID directoryId;
  private String groupExternalId;
  private String groupDn;
  private String groupName;
  private UUID syncId;

  private String baseDn;
  /**
   * Members are kept as a single String column; this class does no splitting or parsing of it.
   */
  private String members;

  private LocalDateTime createdDate;
  private LocalDateTime modifiedDate;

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

  public String getGroupExternalId() {
    return groupExternalId;
  }

  public void setGroupExternalId(String groupExternalId) {
    this.groupExternalId = groupExternalId;
  }

  public String getGroupDn() { return groupDn; }

  public void setGroupDn(String groupDn) { this.groupDn = groupDn; }

  public String getGroupName() { return groupName; }

  public void setGroupName(String groupName) { this.groupName = groupName; }

  public UUID getSyncId() {
    return syncId;
  }

  public void setSyncId(UUID syncId) {
    this.syncId = syncId;
  }

  public String getBaseDn() { return baseDn; }

  public void setBaseDn(String baseDn) { this.baseDn = baseDn; }

  public String getMembers() { return members; }

  public void setMembers(String members) { this.members = members; }

  /**
   * Written only on insert because the column is non-updatable; nothing in this class fills it, so
   * the caller sets it before the first persist.
   */
  @Convert(converter = JpaLocalDateTimeConverter.class)
  @Column(updatable = false)
  @SuppressAudit
  public LocalDateTime getCreatedDate() { return createdDate; }

  public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }


  /**
   * With property access the attribute is named lastModifiedDate after the getter, not after the
   * modifiedDate field; nothing here updates it on save.
   */
  @Convert(converter = JpaLocalDateTimeConverter.class)
  @SuppressAudit
  public LocalDateTime getLastModifiedDate() { return modifiedDate; }

  public void setLastModifiedDate(LocalDateTime modifiedDate) { this.modifiedDate = modifiedDate; }
}
