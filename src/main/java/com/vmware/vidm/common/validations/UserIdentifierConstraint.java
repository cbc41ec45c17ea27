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
 * A user name, email address or domain-qualified (backslash) user identifier: letters, digits, space, backslash and the
 * punctuation of {@link AllowedCharValidator#ALLOWED_CHARS}, at most max (default 150) characters.
 * Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = 150, message = "", allowedCharPattern = AllowedCharValidator.ALLOWED_CHARS + "\\\\")
public @interface UserIdentifierConstraint {

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max() default 150;

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message();

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
