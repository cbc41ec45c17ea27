package com.vmware.vidm.validators;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator for {@link UUIDConstraint}. The text must be 36 characters: five groups of hex digits
 * of lengths 8-4-4-4-12 joined by hyphens, in either case.
 */
public class UUIDValidator implements ConstraintValidator<UUIDConstraint, String> {

    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        return UUID_PATTERN.matcher(value).matches();
    }
}
