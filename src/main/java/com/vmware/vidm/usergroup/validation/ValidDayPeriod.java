/*
 * Marks a value for DayPeriodValidator, which performs the check; the annotation carries only the
 * message, groups and payload that every Bean Validation constraint needs.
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
 * A period of whole days, 7 to 30 inclusive, with no years or months. Null passes.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {DayPeriodValidator.class})
public @interface ValidDayPeriod {

    // Reported for any violation DayPeriodValidator finds, unless a use site overrides it.
    String message() default "retention.period.invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
