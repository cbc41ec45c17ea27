package com.vmware.vidm.validators;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A UUID in its canonical text form, such as "f4d49163-1cb3-4a8b-b966-3528c7470972". Null and
 * blank values pass; pair with a not-blank constraint where the value is required.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {UUIDValidator.class})
public @interface UUIDConstraint {

    String message() default ValidatorConstants.INVALID_UUID_STRING;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
