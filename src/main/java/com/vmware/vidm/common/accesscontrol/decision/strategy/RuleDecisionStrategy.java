package com.vmware.vidm.common.accesscontrol.decision.strategy;

/**
 * Enumeration for strategy strings that can be set in rules
 * Name is the identifier to be used outside and description
 * provides more user friendly and detailed information
 */

public enum RuleDecisionStrategy {
    DEFAULT("default", "Evaluate rules by finding any matching rule without regard to order of rules"),
    INORDER_WITH_NON_STRICT_MATCH("inorder_non_strict", "Evaluate rules in order skipping any that are missing condition values"),
    INORDER_WITH_STRICT_MATCH("inorder_strict","Evaluate rules in strict order and throws an exception if any condition values are not provided for a matching rule");

    /**
     * This field is separate from Enum.name(): DEFAULT.name is "default" while DEFAULT.name() is
     * "DEFAULT".
     */
    public final String name;
    public final String description;

    RuleDecisionStrategy(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
