package com.vmware.vidm.accesscontrol.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated text must be a space-separated list of known response types. See
 * {@link ResponseTypeValidator}.
 */
@Documented
@Constraint(validatedBy = ResponseTypeValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseTypeConstraint {

    String message() default "oauth2.request.invalid.response.type";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
