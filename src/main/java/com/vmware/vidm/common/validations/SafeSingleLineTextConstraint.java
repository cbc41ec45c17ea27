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
 * This annotation can be applied to fields / props of single line text and also bind body param
 * This constraint will fail if the value includes any special char, except for an allow list of chars
 * allowed chars: "\\p{L}\\p{N}\\-_.@'()\\+,./:?!#$%&*=^`{|}~ "
 * <p>
 * max length of 150 chars is allowed
 * Allows enforcement flag usage which might be overridden through feature flags if any
 * Defaults to having no enforcement flag
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = 150, allowedCharPattern = AllowedCharValidator.ALLOWED_CHARS)
public @interface SafeSingleLineTextConstraint {

    // No default, so every use must give a max. It replaces the 150 above and must be 1 to 1024,
    // or up to 4096 with allowLargeSize, or the validator fails to initialize.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max();

    // Required on every use because it has no default.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message();

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    // Raises the ceiling that max is checked against to 4096.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "allowLargeSize")
    boolean allowLargeSize() default false;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
