/*
 * Represents one value of a possibly multi-valued attribute as an optional type, an optional
 * primary flag and a map of sub-attribute values. The plain value is just the entry under the key
 * "value", so getValue, setValue and the String constructor all go through the same map.
 */
package com.vmware.vidm.usergroup.model.business;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class AttributeValue {
    public static final String VALUE_ATTR = "value";

    private String type;
    private Boolean primary;

    // sub-attribute values keyed by sub-attribute name
    private Map<String, String> subAttributeValues = new HashMap<>();

    public AttributeValue() {
    }

    public AttributeValue(String value) {
        setValue(value);
    }

    public AttributeValue(String type, Boolean primary) {
        this.type = type;
        this.primary = primary;
    }

    @Nullable
    public String getValue() {
        return getSubAttributeValue(VALUE_ATTR);
    }

    /**
     * Passing null removes the value entry instead of storing null, so getValue then returns null.
     */
    public void setValue(@Nullable String value) {setSubAttributeValue(VALUE_ATTR, value);}

    public Optional<String> getType() {
        return Optional.ofNullable(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public Optional<Boolean> getPrimary() {
        return Optional.ofNullable(primary);
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    @Nullable
    public String getSubAttributeValue(String subAttr){
        return subAttributeValues.get(subAttr);
    }

    /**
     * Returns the live map, so callers that put into it directly bypass the null-removal rule of
     * setSubAttributeValue.
     */
    public Map<String, String> getSubAttributeValues() {
        return subAttributeValues;
    }

    public void setSubAttributeValue(String subAttr, @Nullable String subAttrValue) {
        // Null removes the key, so no null value is ever stored through this path.
        if (subAttrValue == null) {
            subAttributeValues.remove(subAttr);
        } else {
            subAttributeValues.put(subAttr, subAttrValue);
        }
    }

    public AttributeValue withValue(@Nullable final String value) {
        setValue(value);
        return this;
    }

    public AttributeValue withType(final String type) {
        setType(type);
        return this;
    }

    public AttributeValue withPrimary(final Boolean primary) {
        setPrimary(primary);
        return this;
    }

    /**
     * Replaces rather than merges: the map is cleared first, so withSubAttributes(null) leaves it
     * empty and any earlier value entry is lost.
     */
    public AttributeValue withSubAttributes(final Map<String, String> subAttrs) {
        subAttributeValues.clear();
        if (subAttrs != null) {
            subAttributeValues.putAll(subAttrs);
        }
        return this;
    }

    public AttributeValue withSubAttribute(String subAttr, @Nullable String subAttrValue) {
        setSubAttributeValue(subAttr, subAttrValue);
        return this;
    }
}
