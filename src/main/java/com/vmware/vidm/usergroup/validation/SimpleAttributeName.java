/*
 * Joins a character pattern and a size limit into one annotation, with no validator of its own.
 * @ReportAsSingleViolation makes a failure of either rule surface as a single violation carrying
 * this annotation's message rather than those of Pattern or Size. An empty string fails, since the
 * pattern's + needs at least one character.
 */
package com.vmware.vidm.usergroup.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.ReportAsSingleViolation;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A SCIM attribute name, bare ("externalId") or fully qualified
 * ("urn:ietf:params:scim:schemas:core:2.0:User:emails"): letters, digits, '_', '-', '.', ':' and
 * '$' only, at most {@link ValidationConstants#MAX_ATTRIBUTE_NAME_LENGTH} characters. Null passes.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
@Pattern(regexp = "^[A-Za-z0-9_\\-.:$]+$")
@Size(max = ValidationConstants.MAX_ATTRIBUTE_NAME_LENGTH)
@ReportAsSingleViolation
public @interface SimpleAttributeName {

    // Used for every violation, whether the pattern or the size failed, unless a use site sets its
    // own.
    String message() default "attribute.name.invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
