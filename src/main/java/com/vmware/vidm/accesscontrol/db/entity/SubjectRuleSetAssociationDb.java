/*
 * Links one subject UUID to one rule set ID. Two associations are equal exactly when both IDs
 * match, so duplicates collapse in a set.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociation;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SubjectRuleSetAssociationDb implements SubjectRuleSetAssociation {

  private UUID ruleSetId;
  private UUID subjectUUID;

  public UUID getRuleSetId() {
    return ruleSetId;
  }

  public void setRuleSetId(UUID ruleSetId) {
    this.ruleSetId = ruleSetId;
  }

  public UUID getSubjectUUID() {
    return subjectUUID;
  }

  public void setSubjectUUID(UUID subjectUuid) {
    this.subjectUUID = subjectUuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison means an instance of a subclass never equals this class, even when
    // its IDs are the same.
    if (o == null || getClass() != o.getClass()) return false;
    SubjectRuleSetAssociationDb that = (SubjectRuleSetAssociationDb) o;
    return new EqualsBuilder()
          .append(ruleSetId, that.ruleSetId)
          .append(subjectUUID, that.subjectUUID)
          .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, starting from the odd constants 17 and 37,
    // so equal associations get the same hash.
    return new HashCodeBuilder(17, 37)
          .append(ruleSetId)
          .append(subjectUUID)
          .toHashCode();
  }

  @Override
  public String toString() {
    return "SubjectRuleSetAssociationDb{" +
        "ruleSetId=" + ruleSetId +
        ", subjectUUID=" + subjectUUID +
        '}';
  }
}
