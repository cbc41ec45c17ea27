/*
 * Reports that deleting a rule set failed, attaching the rule set's UUID as text under a single
 * fixed key. withId simply delegates to the constructor.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class RuleSetDeleteFailedException extends FormattableRuntimeException {

  public static final String RULESET_FAILED_TO_DELETE = "ruleset.delete.failed";

  public static final String PARAM_RULESET_ID = "ruleset_id";

  public RuleSetDeleteFailedException(UUID ruleSetId) {
    super(RULESET_FAILED_TO_DELETE);
    this.addParameter(PARAM_RULESET_ID, ruleSetId.toString());
  }

  public static RuleSetDeleteFailedException withId(UUID id) {
    return  new RuleSetDeleteFailedException(id);
  }
}
