package com.vmware.vidm.usergroup.model.business;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Holds one attribute definition with its values. The values list is never null.
 */
public class UserAttribute {

    private AttributeDefinition      userAttributeDefinition;

    private List<AttributeValue>     values = new ArrayList<>();

    public UserAttribute() {}
    
    /**
     * The given list is copied into this attribute's own list, and null gives no values.
     */
    public UserAttribute(AttributeDefinition userAttributeDefinition, List<AttributeValue> values){
        this.userAttributeDefinition = userAttributeDefinition;
        if (values != null) {
            this.values.addAll(values);
        }
    }

    public AttributeDefinition getUserAttributeDefinition() {
        return userAttributeDefinition;
    }

    public void setUserAttributeDefinition(AttributeDefinition userAttributeDefinition) {
        this.userAttributeDefinition = userAttributeDefinition;
    }

    /**
     * Read-only view of the internal list that reflects later setValues calls.
     */
    public List<AttributeValue> getValues() {
        return Collections.unmodifiableList(values);
    }

    /**
     * Replaces the contents rather than the list, so views returned earlier stay valid. Null
     * clears all values.
     */
    public void setValues(List<AttributeValue> values) {
        List<AttributeValue> copy = values != null ? new ArrayList<>(values) : null;
        this.values.clear();
        if (copy != null) {
            this.values.addAll(copy);
        }
    }

    /**
     * If the attribute has values, return the first one.  Otherwise, return an empty value.
     * This is a convenience method to support attributes with single values.
     * @return first value, if present
     */
    public Optional<String> getSingleValue() {
        // Also empty when the first entry's value is null. Later values are ignored.
        return values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0).getValue());
    }

    /**
     * Parse the single value into bool type.
     * Returns true only if the value was 'true' value.
     * For other cases returns false, including if the value is not actually boolean.
     *
     * @return parsed boolean value
     */
    @JsonIgnore
    public boolean getSingleValueAsBoolean() {
        // Parsing ignores case, so "TRUE" gives true; "yes", "1" or no value gives false.
        return getSingleValue().map(Boolean::parseBoolean).filter(b -> b == true).isPresent();
    }

    /**
     * Set the attribute value to the one provided.  This is a convenience method intended to
     * support attributes that only have one value.
     * @param value the single value to set
     */
    @JsonIgnore
    public void setSingleValue(String value) {
        // Drops every existing value, leaving exactly one entry.
        setValues(Arrays.asList(new AttributeValue(value)));
    }


    public UserAttribute withUserAttributeDefinition(AttributeDefinition userAttributeDefinitionId) {
        setUserAttributeDefinition(userAttributeDefinitionId);
        return this;
    }

    public UserAttribute withValues(List<AttributeValue> values) {
        setValues(values);
        return this;
    }

    public UserAttribute withSingleValue(String value) {
        setSingleValue(value);
        return this;
    }

}
