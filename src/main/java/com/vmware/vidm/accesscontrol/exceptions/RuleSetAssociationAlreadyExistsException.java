/*
 * Signals that a rule set is already associated with a subject. The rule set id, subject type and
 * subject id are carried as string parameters under one fixed key. The factory unpacks a
 * RuleSetAssociation and its subject pair into the constructor's arguments.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

public class RuleSetAssociationAlreadyExistsException extends FormattableRuntimeException {

  public static final String KEY_RULESET_ASSOCIATION_EXISTS = "ruleset.association.already.exists";

  private static final long serialVersionUID = 7434304860314455245L;

  public static final String PARAM_RULESET_ID = "ruleset_id";
  public static final String PARAM_SUBJECT = "subject_type";
  public static final String PARAM_SUBJECT_ID = "subject_id";

  /**
   * Both ids are turned into text with toString, so a null ruleSetId or subjectId throws
   * NullPointerException before the exception is complete. subjectType is stored as given.
   */
  public RuleSetAssociationAlreadyExistsException(UUID ruleSetId, String subjectType, UUID subjectId) {
    super(KEY_RULESET_ASSOCIATION_EXISTS);

    addParameter(PARAM_SUBJECT, subjectType);
    addParameter(PARAM_RULESET_ID, ruleSetId.toString());
    addParameter(PARAM_SUBJECT_ID, subjectId.toString());
  }

  public static RuleSetAssociationAlreadyExistsException withAssociation(RuleSetAssociation ruleSetAssociation) {
    // The pair's left half is the subject type, rendered with toString, and the right half is the
    // subject id.
    Pair<SubjectType, UUID> subjectPair = ruleSetAssociation.getSubjectPair();
    return new RuleSetAssociationAlreadyExistsException(ruleSetAssociation.getRuleSetId(), subjectPair.getLeft().toString(), subjectPair.getRight());
  }

}
