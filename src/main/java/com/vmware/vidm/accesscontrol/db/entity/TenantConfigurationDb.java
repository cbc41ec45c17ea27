/*
 * Maps one tenant's configuration policy to a database row, and copies values into it from any
 * other TenantConfiguration. Five structured settings are stored as text columns, and each is
 * turned to and from its model type by a JPA converter. Plain metadata and display name strings
 * sit beside them. The version and the created and modified dates come from VersionedEntity, whose
 * getters map those columns, while this class maps its own fields directly. Callers load or create
 * the row, then call updateFields with the incoming configuration to choose a patch or a full
 * replace.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.db.converter.JpaAllUsersGroupConverter;
import com.vmware.vidm.accesscontrol.db.converter.JpaDeactivateJitUserConverter;
import com.vmware.vidm.accesscontrol.db.converter.JpaMaxTokenTtlConverter;
import com.vmware.vidm.accesscontrol.db.converter.JpaSigningKeyRotationConverter;
import com.vmware.vidm.accesscontrol.db.converter.JpaTokenRetentionConverter;
import com.vmware.vidm.accesscontrol.model.AllUsersGroup;
import com.vmware.vidm.accesscontrol.model.DeactivateJitUser;
import com.vmware.vidm.accesscontrol.model.MaxTokenTtl;
import com.vmware.vidm.accesscontrol.model.SigningKeyRotation;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TokenRetention;
import com.vmware.vidm.token.datastore.converter.JpaGenericJsonConverter;

import jakarta.annotation.Nonnull;
import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

/**
 * No table annotation is given, so the table name defaults to this entity name, which is also the
 * name used in queries. The id sequence shares the same prefix.
 */
@Entity(name = "ACS_TenantConfigurationPolicy")
@Access(AccessType.FIELD)
@SequenceGenerator(name = "idgen", sequenceName = "ACS_TenantConfigurationPolicy_id_seq")
@Nonnull
public class TenantConfigurationDb extends VersionedEntity implements TenantConfiguration {

  /**
   * Leave this null on new rows. It is drawn from ACS_TenantConfigurationPolicy_id_seq through the
   * "idgen" generator.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
  private Integer id;

  /**
   * This column uses default settings and no converter. Nothing in this class fills it in, so the
   * caller must set it before the row is first saved.
   */
  private String tenantId;

  /**
   * Each structured setting is stored as one text column, written and read back through its own
   * converter.
   */
  @Column(columnDefinition = "varcharMaxI18n.type")
  @Convert(converter = JpaSigningKeyRotationConverter.class)
  private SigningKeyRotation signingKeyRotation;

  /**
   * The mapping comes from the annotations on this field, because this class declares field
   * access. The getter below carries no mapping of its own.
   */
  @Column(columnDefinition = "varcharMaxI18n.type")
  @Convert(converter = JpaDeactivateJitUserConverter.class)
  private DeactivateJitUser deactivateJitUser;

  @Column(columnDefinition = "varcharMaxI18n.type")
  @Convert(converter = JpaTokenRetentionConverter.class)
  private TokenRetention tokenRetention;

  @Column(columnDefinition = "varcharMaxI18n.type")
  @Convert(converter = JpaAllUsersGroupConverter.class)
  private AllUsersGroup allUsersGroup;

  @Column(columnDefinition = "varcharMaxI18n.type")
  @Convert(converter = JpaMaxTokenTtlConverter.class)
  private MaxTokenTtl maxTokenTtl;

  /**
   * The value is stored exactly as given, with no converter, so keeping its text format consistent
   * is left to the caller.
   */
  @Column(columnDefinition = "varcharMaxI18n.type")
  private String metadata;

  /**
   * Like metadata, this is a raw string column. In a full update, a null here clears it.
   */
  @Column(columnDefinition = "varcharMaxI18n.type")
  private String displayName;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  @Override
  @Convert(converter = JpaGenericJsonConverter.class)
  public SigningKeyRotation getSigningKeyRotation() {
    return signingKeyRotation;
  }

  public void setSigningKeyRotation(SigningKeyRotation signingKeyRotation) {
    this.signingKeyRotation = signingKeyRotation;
  }

  @Override
  public DeactivateJitUser getDeactivateJitUser() {
    return deactivateJitUser;
  }

  public void setDeactivateJitUser(DeactivateJitUser deactivateJitUser) {
    this.deactivateJitUser = deactivateJitUser;
  }

  @Override
  @Convert(converter = JpaTokenRetentionConverter.class)
  public TokenRetention getTokenRetention() {
    return tokenRetention;
  }

  public void setTokenRetention(TokenRetention tokenRetention) {
    this.tokenRetention = tokenRetention;
  }

  @Override
  @Convert(converter = JpaAllUsersGroupConverter.class)
  public AllUsersGroup getAllUsersGroup() {
    return allUsersGroup;
  }

  public void setAllUsersGroup(AllUsersGroup allUsersGroup) {
    this.allUsersGroup = allUsersGroup;
  }

  @Override
  @Convert(converter = JpaGenericJsonConverter.class)
  public MaxTokenTtl getMaxTokenTtl() {
    return maxTokenTtl;
  }

  public void setMaxTokenTtl(MaxTokenTtl maxTokenTtl) {
    this.maxTokenTtl = maxTokenTtl;
  }

  @Override
  public String getMetadata() {
    return metadata;
  }

  public void setMetadata(String metadata) {
    this.metadata = metadata;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * When isPatch is true, a null value in source keeps the current value. When isPatch is false,
   * every listed field is copied, so a null clears it. Example: source has only displayName set. A
   * patch changes just displayName, while a full update also nulls the other six settings. id,
   * tenantId and the version columns are never touched. A new setting must be added here, or
   * updates will skip it. source must not be null.
   */
  public void updateFields(TenantConfiguration source, boolean isPatch) {
    // When isPatch is false every condition is true, so all seven settings are copied. When
    // isPatch is true, only the non-null ones pass. Example: a patch whose source has only
    // tokenRetention set runs the second block alone, and the other six settings keep their stored
    // values.
    if (source.getSigningKeyRotation() != null || !isPatch) {
      setSigningKeyRotation(source.getSigningKeyRotation());
    }
    if (source.getTokenRetention() != null || !isPatch) {
      setTokenRetention(source.getTokenRetention());
    }
    if (source.getAllUsersGroup() != null || !isPatch) {
      setAllUsersGroup(source.getAllUsersGroup());
    }
    if (source.getMaxTokenTtl() != null || !isPatch) {
      setMaxTokenTtl(source.getMaxTokenTtl());
    }
    if (source.getDeactivateJitUser() != null || !isPatch) {
      setDeactivateJitUser(source.getDeactivateJitUser());
    }
    // Only null counts as absent. A patch that carries an empty metadata string still overwrites
    // the stored value with that empty string.
    if (source.getMetadata() != null || !isPatch) {
      setMetadata(source.getMetadata());
    }
    // The same rule applies to displayName. A full update whose source has no display name clears
    // the stored one, while a patch leaves it as it was.
    if (source.getDisplayName() != null || !isPatch) {
      setDisplayName(source.getDisplayName());
    }
  }
}
