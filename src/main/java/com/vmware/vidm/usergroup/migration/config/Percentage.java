/*
 * Composes Bean Validation's DecimalMin and DecimalMax into one constraint over the closed range 0
 * to 100. validatedBy is empty, so the composed constraints alone do the checking.
 * ReportAsSingleViolation makes a failure of either one report only this annotation's message.
 */
package com.vmware.vidm.usergroup.migration.config;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.ReportAsSingleViolation;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A percentage: a number from 0 to 100, both inclusive, fractions allowed (such as 0.02).
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@DecimalMin("0")
@DecimalMax("100")
@ReportAsSingleViolation
public @interface Percentage {

    // Reported for any value outside the range, such as 100.5 or -0.01, in place of the messages
    // of the two composed constraints.
    String message() default "migration.threshold.config.percentage.invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
