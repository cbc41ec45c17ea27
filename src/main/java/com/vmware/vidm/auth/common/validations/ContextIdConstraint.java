package com.vmware.vidm.auth.common.validations;

import com.vmware.vidm.common.validations.AllowedCharConstraint;

import jakarta.validation.Constraint;
import jakarta.validation.OverridesAttribute;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A login context id as posted by the login forms: letters, digits, '-', '_', '.', and the ':' and '#'
 * of the "::" / "##" load-group separators, at most max (default 256) characters. Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = 256, message = "", allowedCharPattern = "\\p{L}\\p{N}\\-_.:#")
public @interface ContextIdConstraint {

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max() default 256;

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message() default "auth.login.invalid.input.parameters.error";

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
