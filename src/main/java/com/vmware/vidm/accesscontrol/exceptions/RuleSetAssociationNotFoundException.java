/*
 * Signals that no association links a rule set to a subject, storing rule set id, subject type and
 * subject id as string parameters. Two factories feed the same constructor: one takes the three
 * values directly, the other extracts them from a RuleSetAssociation and its subject pair.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

public class RuleSetAssociationNotFoundException extends FormattableRuntimeException {

  public static final String KEY_ASSOCIATION_NOT_FOUND = "ruleset.association.not.found";

  public static final String PARAM_RULESET_ID = "ruleset_id";
  public static final String PARAM_SUBJECT = "subject_type";
  public static final String PARAM_SUBJECT_ID = "subject_id";

  private static final long serialVersionUID = 5874805988286362804L;

  /**
   * The toString calls require non-null ids, while subjectType is stored as given.
   */
  public RuleSetAssociationNotFoundException(UUID ruleSetId, String subjectType, UUID subjectId) {
    super(KEY_ASSOCIATION_NOT_FOUND);
    addParameter(PARAM_SUBJECT, subjectType);
    addParameter(PARAM_RULESET_ID, ruleSetId.toString());
    addParameter(PARAM_SUBJECT_ID, subjectId.toString());
  }

  public static RuleSetAssociationNotFoundException withAssociation(UUID ruleSetId, String subjectType, UUID subjectId) {
    return new RuleSetAssociationNotFoundException(ruleSetId, subjectType, subjectId);
  }

  /**
   * The pair's left is the subject type and its right the subject id, matching the constructor's
   * argument order after the rule set id.
   */
  public static RuleSetAssociationNotFoundException withAssociation(RuleSetAssociation ruleSetAssociation) {
    Pair<SubjectType, UUID> subjectPair = ruleSetAssociation.getSubjectPair();
    return new RuleSetAssociationNotFoundException(ruleSetAssociation.getRuleSetId(), subjectPair.getLeft().toString(), subjectPair.getRight());
  }
}
