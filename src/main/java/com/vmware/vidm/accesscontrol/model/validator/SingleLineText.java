package com.vmware.vidm.accesscontrol.model.validator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated text must hold a single line: no carriage return or line feed. Null passes.
 */
@Documented
@Constraint(validatedBy = SingleLineTextValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SingleLineText {

  String message() default "invalid.single.line.text";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
