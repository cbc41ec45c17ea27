package com.vmware.vidm.accesscontrol.model.validator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Every resource, action and condition key of the service metadata's template must carry the
 * metadata's service prefix.
 */
@Documented
@Constraint(validatedBy = ValidServicePrefixValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidServicePrefix {

  String message() default "invalid.service.prefix";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
