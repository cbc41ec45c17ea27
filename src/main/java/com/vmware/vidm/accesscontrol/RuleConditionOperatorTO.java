/*
 * Rule condition operators, Equals or Excludes; name lookup is case-sensitive.
 */
package com.vmware.vidm.accesscontrol;

public enum RuleConditionOperatorTO {
    Equals,
    Excludes;
}
