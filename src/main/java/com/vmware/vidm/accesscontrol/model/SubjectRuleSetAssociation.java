/*
 * Links one rule set to one subject by their UUIDs, with both ids required by validation and
 * fluent setters for building. Each with* method calls its setter and returns the same instance.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.UUID;

public interface SubjectRuleSetAssociation extends Serializable {

  /**
   * Message keys reported when the rule-set id or subject id is missing.
   */
  String MSG_INVALID_RULESET = "ruleset.association.invalid.ruleset";
  String MSG_INVALID_SUBJECT = "ruleset.association.invalid.subject";

  /**
   * Null ids fail validation here with the matching key; the setters themselves accept null.
   */
  @NotNull(message = MSG_INVALID_RULESET)
  UUID getRuleSetId();

  void setRuleSetId(UUID ruleSetId);

  default SubjectRuleSetAssociation withRuleSetId(UUID ruleSetId) {
    this.setRuleSetId(ruleSetId);
    return this;
  }

  @NotNull(message = MSG_INVALID_SUBJECT)
  UUID getSubjectUUID();

  void setSubjectUUID(UUID subjectUUID);

  default SubjectRuleSetAssociation withSubjectUUID(UUID subjectUUID) {
    this.setSubjectUUID(subjectUUID);
    return this;
  }
}
