/*
 * Builds the error raised when a rule set name collides with an existing one, picking a message
 * key from the tag and attaching the name as a parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import org.apache.commons.lang3.StringUtils;

public class RuleSetAlreadyExistsException extends FormattableRuntimeException {

  public static final String KEY_RULESET_EXISTS = "ruleset.already.exists";

  public static final String PARAM_NAME = "name";
  public static final String PARAM_TAG = "tag";
  public static final String PARAM_ID = "id";

  private static final long serialVersionUID = 7434304860314455245L;

  private RuleSetAlreadyExistsException(String key) {
    super(key);
  }

  /**
   * A null or blank tag keeps the base key. Otherwise the lowercased tag is appended, so tag
   * "Default" yields "ruleset.already.exists.default".
   */
  public static RuleSetAlreadyExistsException withNameAndTag(String name, String tag) {
    if (StringUtils.isBlank(tag)) {
      // The cast is needed because addParameter is declared with the base exception type as its
      // return type.
      return (RuleSetAlreadyExistsException) new RuleSetAlreadyExistsException(KEY_RULESET_EXISTS).addParameter(PARAM_NAME, name);
    }
    String messageKey = KEY_RULESET_EXISTS + "." +  tag.toLowerCase();
    return (RuleSetAlreadyExistsException) new RuleSetAlreadyExistsException(messageKey).addParameter(PARAM_NAME, name);
  }
}
