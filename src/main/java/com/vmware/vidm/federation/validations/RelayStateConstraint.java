package com.vmware.vidm.federation.validations;

import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.validations.AllowedCharValidator;

import jakarta.validation.Constraint;
import jakarta.validation.OverridesAttribute;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A relay state or login context id: a login context UUID or a redirect destination, on a single line
 * with the characters of {@link AllowedCharValidator#ALLOWED_CHARS}, at most max (default 2000, as for
 * the login destination) characters. Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = 2000, allowLargeSize = true, message = "", allowedCharPattern = AllowedCharValidator.ALLOWED_CHARS)
public @interface RelayStateConstraint {

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max() default 2000;

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message() default ValidationConstants.INVALID_LOGIN_PARAM;

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
