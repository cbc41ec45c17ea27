/*
 * Reports a rule set that is missing by id. The private constructor means callers must go through
 * the factory, which attaches the id parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class RuleSetNotFoundException extends FormattableRuntimeException {

  public static final String KEY_BY_ID = "ruleset.with.id.not.found";
  public static final String KEY_BY_NAME = "ruleset.with.name.not.found";

  public static final String PARAM_NAME = "name";
  public static final String PARAM_ID = "id";

  private static final long serialVersionUID = -8291497118079616038L;

  private RuleSetNotFoundException(String key) {
    super(key);
  }

  public static RuleSetNotFoundException withId(UUID id) {
    // The id is stored in its string form, so a null id fails with NullPointerException here.
    return (RuleSetNotFoundException) new RuleSetNotFoundException(KEY_BY_ID).addParameter(PARAM_ID, id.toString());
  }
}
