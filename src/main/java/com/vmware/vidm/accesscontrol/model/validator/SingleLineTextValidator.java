/*
 * Backs SingleLineText. "a b" passes, while "a\nb" or "a\r" fails, and an empty string passes
 * because it holds neither character.
 */
package com.vmware.vidm.accesscontrol.model.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class SingleLineTextValidator implements ConstraintValidator<SingleLineText, String> {

  @Override
  public boolean isValid(final String value, final ConstraintValidatorContext context) {
    // Null passes; any line break fails.
    return value == null || !StringUtils.containsAny(value, '\r', '\n');
  }
}
