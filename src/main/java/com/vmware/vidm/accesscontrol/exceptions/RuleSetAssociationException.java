/*
 * Reports a rule set association that is not allowed for a subject, recording the subject's UUID
 * as a parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class RuleSetAssociationException extends FormattableRuntimeException {

  public static final String KEY_RULESET_ASSOCIATION_NOT_ALLOWED = "ruleset.association.not.allowed";
  public static final String PARAM_SUBJECT_ID = "subject_id";

  public RuleSetAssociationException(String key, UUID subjectUUID) {
    super(key);
    // Unlike the sibling exceptions, the UUID is passed as an object rather than converted with
    // toString first.
    addParameter(PARAM_SUBJECT_ID, subjectUUID);
  }

  public static RuleSetAssociationException forInvalidResource(UUID subjectUUID) {
    return new RuleSetAssociationException(KEY_RULESET_ASSOCIATION_NOT_ALLOWED, subjectUUID);
  }
}
