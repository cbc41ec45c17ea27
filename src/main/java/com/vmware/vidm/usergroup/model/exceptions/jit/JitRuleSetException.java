/*
 * Wraps a failure to fetch or remove a JIT rule set, keeping the original cause alongside a fixed
 * message key.
 */
package com.vmware.vidm.usergroup.model.exceptions.jit;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class JitRuleSetException extends FormattableRuntimeException {
  private static final String MESSAGE_KEY = "jit.ruleset.fetch.or.remove.fail";

  public JitRuleSetException(Throwable cause) {
    super(MESSAGE_KEY, cause);
  }
}
