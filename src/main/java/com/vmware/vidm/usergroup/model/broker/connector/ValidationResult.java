/*
 * Carries the result of a connector validation: a list of invalid attribute names and a duplicate
 * flag. Both are set in the constructor and can be replaced through setters.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import java.util.List;

/**
 * This is ValidationResult to be used for connector validation
 */
public class ValidationResult {
    private List<String> invalidAttributes;
    /**
     * A boxed Boolean, so it can be null, and it is read and written through getDuplicate and
     * setDuplicate.
     */
    private Boolean isDuplicate;

    public ValidationResult(List<String> invalidAttributes, Boolean isDuplicate) {
        this.invalidAttributes = invalidAttributes;
        this.isDuplicate = isDuplicate;
    }

    public List<String> getInvalidAttributes() {
        return invalidAttributes;
    }

    public void setInvalidAttributes(List<String> invalidAttributes) {
        this.invalidAttributes = invalidAttributes;
    }

    public Boolean getDuplicate() {
        return isDuplicate;
    }

    public void setDuplicate(Boolean duplicate) {
        isDuplicate = duplicate;
    }

}
