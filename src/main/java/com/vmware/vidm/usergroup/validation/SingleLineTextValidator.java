/*
 * Rejects text containing "?", "=" or ";"; null, empty and whitespace-only values pass.
 */
package com.vmware.vidm.usergroup.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class SingleLineTextValidator implements ConstraintValidator<SingleLineTextConstraint, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || StringUtils.isBlank(value)) {
            return true;
        }
        // Example: "a=b" fails while "a b" passes.
        return !value.contains("?") && !value.contains("=") && !value.contains(";");
    }

}
