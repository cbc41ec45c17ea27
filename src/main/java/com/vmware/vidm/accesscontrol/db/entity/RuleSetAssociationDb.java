/*
 * Links a rule set, by its UUID, to a subject given as a SubjectType and a subject UUID within one
 * tenant, stored as an ACS_RuleSetAssociation row with a sequence-generated key. The subject type
 * is stored by enum name. getSubjectPair and setSubjectPair let callers handle the type and UUID
 * as one pair. Through RuleSetIdRef, the class can also be used wherever only the rule-set id is
 * needed.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.audit.annotations.Auditable;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

@Auditable
@Entity
@Table(name = "ACS_RuleSetAssociation")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_RuleSetAssociation_id_seq")
public class RuleSetAssociationDb extends VersionedEntity implements RuleSetIdRef, RuleSetAssociation {

  private Integer id;
  private String tenantId;
  private UUID ruleSetId;
  private SubjectType subjectType;
  private UUID subjectUUID;

  public RuleSetAssociationDb() {}

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
  public Integer getId() {
    return this.id;
  }

  public void setId(final Integer id) {
    this.id = id;
  }

  @Override
  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  @Override
  public UUID getRuleSetId() {
    return this.ruleSetId;
  }

  public void setRuleSetId(final UUID ruleSetId) {
    this.ruleSetId = ruleSetId;
  }

  @Enumerated(EnumType.STRING)
  @Override
  public SubjectType getSubjectType() {
    return this.subjectType;
  }

  public void setSubjectType(final SubjectType subjectType) {
    this.subjectType = subjectType;
  }

  @Override
  public UUID getSubjectUUID() {
    return this.subjectUUID;
  }

  public void setSubjectUUID(final UUID subjectUuid) {
    this.subjectUUID = subjectUuid;
  }

  @Transient
  public Pair<SubjectType, UUID> getSubjectPair() {
    return Pair.of(subjectType, subjectUUID);
  }

  /**
   * Sets both fields from the pair. A null pair throws NullPointerException, while null parts are
   * stored as null.
   */
  public void setSubjectPair(Pair<SubjectType, UUID> subjectPair) {
    this.setSubjectType(subjectPair.getLeft());
    this.setSubjectUUID(subjectPair.getRight());
  }

  @Override
  public String toString() {
    // Leaves out the surrogate id and the inherited state.
    StringBuilder builder = new StringBuilder();
    builder.append("tenantId: ").append(tenantId).append(", ruleSet Id: ").append(getRuleSetId());
    builder.append(", subjectType: ").append(getSubjectType()).append(", subjectUuid: ")
        .append(getSubjectUUID());
    return builder.toString();
  }

}
