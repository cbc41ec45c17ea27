package com.vmware.vidm.federation.ruleset.model;

/**
 * One attribute resolved by a ruleset condition: the attribute name matches the rule metadata and
 * the value is passed to the rule engine as a single request header value.
 */
public class RulesetConditionData {

    private final String attributeName;

    private final String attributeValue;

    public RulesetConditionData(String attributeName, String attributeValue) {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    @Override
    public String toString() {
        return attributeName + "=" + attributeValue;
    }
}
