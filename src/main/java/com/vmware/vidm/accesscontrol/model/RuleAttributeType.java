/*
 * Lists the three kinds of rule attribute: resource, action and condition key.
 */
package com.vmware.vidm.accesscontrol.model;

public enum RuleAttributeType {
    RULE_ATTRIBUTE_RESOURCE,
    RULE_ATTRIBUTE_ACTION,
    RULE_ATTRIBUTE_CONDITION_KEY
}
