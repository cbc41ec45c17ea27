/*
 * Composes AllowedCharConstraint, which does the checking as validatedBy is empty; its character
 * set is ALLOWED_CHARS alone, while max, message and flag come from here.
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
 * A display name on a single line: letters, digits, space and the punctuation of
 * {@link AllowedCharValidator#ALLOWED_CHARS}, at most max characters. Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = 256, message = "", allowedCharPattern = AllowedCharValidator.ALLOWED_CHARS)
public @interface FriendlyNameConstraint {

    // Has no default, so each use must give max; the 256 of the meta-annotation is always
    // overridden.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max();

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message();

    // Forwarded to AllowedCharConstraint, where it names the enforcement switch; while that is
    // off, violations are only logged.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
