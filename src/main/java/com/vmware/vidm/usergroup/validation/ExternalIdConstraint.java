/*
 * Wraps AllowedCharConstraint with ALLOWED_CHARS alone, adding no extra characters, and with
 * ValidationConstants.MAX_EXTERNAL_ID_LENGTH as its limit. Its own attributes max, message and
 * flag are forwarded to that constraint, and the empty validatedBy leaves all the checking to it.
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
 * An external id, such as a directory object GUID or a base64 source anchor: the characters of
 * {@link AllowedCharValidator#ALLOWED_CHARS}, at most max characters. Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@AllowedCharConstraint(max = ValidationConstants.MAX_EXTERNAL_ID_LENGTH, message = "", allowedCharPattern = AllowedCharValidator.ALLOWED_CHARS)
public @interface ExternalIdConstraint {

    // Defaults to the same constant as the meta-annotation, so the two agree when a use site sets
    // nothing; a value given at the use site replaces it.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "max")
    int max() default ValidationConstants.MAX_EXTERNAL_ID_LENGTH;

    // Required at every use, since it has no default; it replaces the empty message of the
    // meta-annotation.
    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "message")
    String message();

    @OverridesAttribute(constraint = AllowedCharConstraint.class, name = "flag")
    String flag() default "";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
