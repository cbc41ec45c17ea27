/*
 * Pairs one AttributeDefinition with a string value. Each with-method calls its setter on this
 * same instance and returns it, so building calls can be chained, and the setters are the one path
 * by which fields change.
 */
package com.vmware.vidm.usergroup.model.business;

/**
 * Holds one attribute definition of a group with its single value.
 */
public class GroupAttribute {

    private AttributeDefinition attributeDefinition;

    private String value;

    /**
     * Leaves both fields null until a setter or with-method fills them.
     */
    public GroupAttribute() {}

    public GroupAttribute(AttributeDefinition attributeDefinition, String value) {
        this.attributeDefinition = attributeDefinition;
        this.value = value;
    }

    public AttributeDefinition getAttributeDefinition() {
        return attributeDefinition;
    }

    public void setAttributeDefinition(AttributeDefinition attributeDefinition) {
        this.attributeDefinition = attributeDefinition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public GroupAttribute withAttributeDefinition(AttributeDefinition attributeDefinition) {
        setAttributeDefinition(attributeDefinition);
        return this;
    }

    public GroupAttribute withValue(String value) {
        setValue(value);
        return this;
    }

    @Override
    public String toString() {
        // The definition prints through its own toString, and the value is quoted, so a null value
        // shows as 'null' inside quotes.
        return "GroupAttribute{"
                + "attributeDefinition=" + attributeDefinition
                + ", value='" + value + '\''
                + '}';
    }
}
