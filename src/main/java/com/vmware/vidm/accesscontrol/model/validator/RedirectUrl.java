package com.vmware.vidm.accesscontrol.model.validator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated text must be one or more redirect URLs, separated by commas or spaces. See
 * {@link RedirectUrlValidator}.
 */
@Documented
@Constraint(validatedBy = RedirectUrlValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedirectUrl {

  String message() default "invalid.redirect.url";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
