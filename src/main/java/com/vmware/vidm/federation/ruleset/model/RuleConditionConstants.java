/*
 * Separators used in rule condition values: a comma, and a pipe for uncertain values.
 */
package com.vmware.vidm.federation.ruleset.model;

public class RuleConditionConstants {
    public static final String VALUE_SEPARATOR = ",";
    public static final String UNCERTAIN_VALUE_SEPARATOR = "|";

    private RuleConditionConstants() {
    }
}
