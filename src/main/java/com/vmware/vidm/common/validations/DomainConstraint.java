/*
 * Composes AllowedCharConstraint, which does all checking since validatedBy is empty; the
 * meta-annotation fixes the character set and the overriding attributes below feed it max, message
 * and flag.
 */
package com.vmware.vidm.common.validations;

import jakarta.validation.Constraint;
import jakarta.validation.OverridesAttribute;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A domain name: letters, digits, '-', '_', '.' and space (as in "System Domain") only, at most
 * max (default 100) characters. Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = 100, message = "", allowedCharPattern = "\\p{L}\\p{N}\\-_. ")
public @interface DomainConstraint {

    // Replaces the meta-annotation's max of 100, so max = 50 makes 51 characters fail.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max() default 100;

    // Required here, with no default; it replaces the empty message of the meta-annotation.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message();

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
