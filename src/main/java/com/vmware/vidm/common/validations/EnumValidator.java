/*
 * Accepts a blank string, or one equal to the toString() of any constant of the annotation's enum
 * class, compared exactly or ignoring case according to isCaseSensitive. Every non-blank value is
 * checked, with no enforcement flag. A rejected value is logged only at debug level.
 */
package com.vmware.vidm.common.validations;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator class for {@link EnumConstraint} annotation
 */
public class EnumValidator implements ConstraintValidator<EnumConstraint, String> {

    private static final Logger log = LoggerFactory.getLogger(EnumValidator.class);
    private Class<? extends Enum> enumClass;
    private String enumClassSimpleName;
    private boolean isCaseSensitive;

    @Override
    public void initialize(EnumConstraint constraintAnnotation) {
        enumClass = constraintAnnotation.enumClass();
        // The simple name is computed once and reused in the debug log.
        enumClassSimpleName = enumClass.getSimpleName();
        isCaseSensitive = constraintAnnotation.isCaseSensitive();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {

        if(StringUtils.isBlank(value)) {
            return true;
        }

        // Matching uses toString(), not name(), so an enum that overrides toString matches its
        // overridden text. The constants are scanned linearly on every call.
        boolean isValidEnum = Arrays.stream(enumClass.getEnumConstants())
            .anyMatch(enumConstant -> matchBasedOnCaseSensitivity(enumConstant.toString(), value));

        if (!isValidEnum && log.isDebugEnabled()) {
            // The value is truncated to 250 characters, so a huge input cannot flood the log.
            log.debug("invalid enum value: {} for enum class: {}", StringUtils.truncate(value, 250), enumClassSimpleName);
        }

        return isValidEnum;
    }

    private boolean matchBasedOnCaseSensitivity(String currentEnumValue, String toBeValidatedValue) {
        // For example, with isCaseSensitive false, "active" matches a constant whose toString() is
        // "ACTIVE"; with it true, it does not.
        return isCaseSensitive ? currentEnumValue.equals(toBeValidatedValue) : currentEnumValue.equalsIgnoreCase(toBeValidatedValue);
    }

}
