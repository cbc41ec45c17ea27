/*
 * Associates a rule set with a subject within a tenant, where the subject is a SubjectType plus a
 * UUID, and carries version data from Versioned. The type and the UUID are stored as two
 * properties. The Pair accessors and the withUser, withGroup, withClient and withResource helpers
 * read or write both together, so the two stay consistent. Validation requires a non-blank tenant
 * id and a non-null rule set id, subject type and subject UUID.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This is the model that associates policies to principal's details.
 */
public interface RuleSetAssociation extends Versioned {

  String MSG_INVALID_ID = "ruleset.association.invalid.id";
  String MSG_INVALID_RULESET = "ruleset.association.invalid.ruleset";
  String MSG_INVALID_SUBJECT = "ruleset.association.invalid.subject";

  /**
   * A blank tenant id reports MSG_INVALID_ID, not a tenant-specific key.
   */
  @NotBlank(message = MSG_INVALID_ID)
  String getTenantId();
  void setTenantId(String tenantId);

  default RuleSetAssociation withTenantId(String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  @NotNull(message = MSG_INVALID_RULESET)
  UUID getRuleSetId();
  void setRuleSetId(UUID ruleSetId);

  default RuleSetAssociation withRuleSetId(UUID ruleSetId) {
    setRuleSetId(ruleSetId);
    return this;
  }

  /**
   * Builds a new immutable pair from the two properties on each call, so the returned pair cannot
   * be used to change this association.
   */
  default Pair<SubjectType, UUID> getSubjectPair() {
    return Pair.of(getSubjectType(), getSubjectUUID());
  }

  /**
   * A null pair throws NullPointerException before either field changes. A pair with null parts
   * sets those fields to null, which validation later rejects.
   */
  default void setSubjectPair(Pair<SubjectType, UUID> subjectPair) {
    setSubjectType(subjectPair.getLeft());
    setSubjectUUID(subjectPair.getRight());
  }

  default RuleSetAssociation withSubjectPair(Pair<SubjectType, UUID> subject) {
    setSubjectPair(subject);
    return this;
  }

  @NotNull(message = MSG_INVALID_SUBJECT)
  UUID getSubjectUUID();
  void setSubjectUUID(UUID subjectUUID);

  @NotNull(message = MSG_INVALID_SUBJECT)
  SubjectType getSubjectType();
  void setSubjectType(SubjectType subjectType);


  // -----------------------------------------------------------------------------------------------
  // Builder Helpers


  default RuleSetAssociation withUser(UUID userId) {
    // Sets the type to user and the id to the given value in one step; for example, after
    // withUser(u), getSubjectPair() returns (user, u).
    setSubjectPair(Pair.of(SubjectType.user, userId));
    return this;
  }

  default RuleSetAssociation withGroup(UUID groupId) {
    setSubjectPair(Pair.of(SubjectType.group, groupId));
    return this;
  }

  default RuleSetAssociation withClient(UUID clientId) {
    setSubjectPair(Pair.of(SubjectType.client, clientId));
    return this;
  }

  default RuleSetAssociation withResource(UUID resourceId) {
    setSubjectPair(Pair.of(SubjectType.resource, resourceId));
    return this;
  }

}
