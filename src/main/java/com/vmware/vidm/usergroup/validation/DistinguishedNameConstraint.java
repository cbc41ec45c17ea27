/*
 * Builds a reusable constraint on top of AllowedCharConstraint: the meta-annotation fixes the
 * allowed-character pattern, while max, message and flag are forwarded to it through
 * @OverridesAttribute. The empty validatedBy means no validator of its own runs; the composed
 * AllowedCharConstraint does all the checking.
 */
package com.vmware.vidm.usergroup.validation;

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
 * An LDAP distinguished name: the characters of {@link AllowedCharValidator#ALLOWED_CHARS} plus the DN
 * escape and separator characters backslash, '"', '<', '>', ';', '[' and ']', at most max characters.
 * Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = 1024, message = "", allowedCharPattern = AllowedCharValidator.ALLOWED_CHARS + "\\\\\"<>;\\[\\]")
public @interface DistinguishedNameConstraint {

    // Replaces the 1024 on the meta-annotation, so one field can set its own limit, e.g. max =
    // 255, without a new annotation.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max() default 1024;

    // Has no default, so every use must give a message, which replaces the empty message on the
    // meta-annotation.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message();

    // Passed to AllowedCharConstraint as it stands.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
