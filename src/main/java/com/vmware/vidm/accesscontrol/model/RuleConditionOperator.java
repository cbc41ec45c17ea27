package com.vmware.vidm.accesscontrol.model;

/**
 * These are the supported operators that define the logical constraint between a set of
 * {@link RuleConditionElement RuleConditionElements}.
 */
public enum RuleConditionOperator {

  /**
   * Positively filters resources based on an attribute and values of the user's assigned groups.
   */
  Equals,

  /**
   * Negatively filters resources based on an attribute and values of the user's assigned groups.
   */
  @SuppressWarnings("checkstyle:JavadocVariable")
  Excludes
}
