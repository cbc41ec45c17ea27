/*
 * Checks a string against the constants of the enum named by EnumValue. initialize reads the
 * constant array once per constraint. isValid then scans it for a constant whose name() or
 * toString() matches, ignoring case, so "assign" matches ASSIGN.
 */
package com.vmware.vidm.accesscontrol.model.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class EnumValueValidator implements ConstraintValidator<EnumValue, String> {

  private Enum<?>[] constants;

  @Override
  public void initialize(final EnumValue constraintAnnotation) {
    // An enum with no constants gives an empty array, so every non-null value then fails.
    this.constants = constraintAnnotation.enumClass().getEnumConstants();
  }

  @Override
  public boolean isValid(final String value, final ConstraintValidatorContext context) {
    // Null passes; other values must match a constant's name or string form, ignoring case.
    if (value == null) {
      return true;
    }
    return Stream.of(constants)
        .anyMatch(constant -> StringUtils.equalsIgnoreCase(constant.name(), value)
            || StringUtils.equalsIgnoreCase(constant.toString(), value));
  }
}
