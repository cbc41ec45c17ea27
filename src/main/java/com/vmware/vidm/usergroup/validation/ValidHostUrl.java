/*
 * Declares a Bean Validation constraint that HostUrlValidator checks; the annotation itself holds
 * only the message, groups and payload.
 */
package com.vmware.vidm.usergroup.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A host URL that starts with ldap:// or ldaps://. Null passes; an empty value fails.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {HostUrlValidator.class})
public @interface ValidHostUrl {

    // Without braces, standard interpolation does not look this text up, so violations carry it
    // exactly as written.
    String message() default "ldapdirectoryconfig.domain.controller.host.invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
