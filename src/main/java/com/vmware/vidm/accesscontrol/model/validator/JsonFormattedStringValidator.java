/*
 * Bean Validation check that a string parses as one JSON value and has a length within bounds
 * taken from the JsonFormattedString annotation. initialize copies min and max and rejects bad
 * bounds up front, so isValid can rely on 0 <= min <= max. isValid accepts blank input, then
 * checks length, then parses with a shared mapper.
 */
package com.vmware.vidm.accesscontrol.model.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class JsonFormattedStringValidator implements ConstraintValidator<JsonFormattedString, String> {

  private int min;
  private int max;

  private static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper();

  static {
    // Without this, readTree would accept input such as {} [] by reading the first value and
    // ignoring the rest.
    DEFAULT_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, true);
  }

  @Override
  public void initialize(final JsonFormattedString constraintAnnotation) {
    this.min = constraintAnnotation.min();
    this.max = constraintAnnotation.max();
    validateParameters();
  }

  @Override
  public boolean isValid(final String jsonStr, final ConstraintValidatorContext constraintValidatorContext) {
  
  // Blank input passes even when min is above zero, because this return comes before the length
  // check.
  if (StringUtils.isBlank(jsonStr)) {
		//allow empty json
		return true;
	}

    if (jsonStr.length() < min || jsonStr.length() > max) {
      return false;
    }

    try {
      DEFAULT_OBJECT_MAPPER.readTree(jsonStr);
    } catch (JsonProcessingException e) {
      return false;
    }

    return true;
  }

  private void validateParameters() {
    if (this.min < 0) {
      throw new IllegalArgumentException("error.min.parameter.negative");
    }
    if (this.max < 0) {
      throw new IllegalArgumentException("error.max.parameter.negative");
    }
    if (this.max < this.min) {
      throw new IllegalArgumentException("error.min.length.greater.than.max.length");
    }
  }
}
