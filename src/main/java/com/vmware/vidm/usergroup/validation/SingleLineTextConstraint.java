/*
 * Marks a value for SingleLineTextValidator, which performs the check; the annotation carries only
 * the message, groups and payload that every Bean Validation constraint needs.
 */
package com.vmware.vidm.usergroup.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text without any of the characters ?, = and ;. Null and blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {SingleLineTextValidator.class})
public @interface SingleLineTextConstraint {

    // Reported for any violation SingleLineTextValidator finds, unless a use site overrides it.
    String message() default "invalid.value";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
