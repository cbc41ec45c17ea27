package com.vmware.vidm.accesscontrol.model.validator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated text must name a constant of {@link #enumClass()}, by name or by its string form,
 * ignoring case. Null passes.
 */
@Documented
@Constraint(validatedBy = EnumValueValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumValue {

  String message() default "invalid.enum.value";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * The enum whose constants are the allowed values.
   */
  Class<? extends Enum<?>> enumClass();
}
