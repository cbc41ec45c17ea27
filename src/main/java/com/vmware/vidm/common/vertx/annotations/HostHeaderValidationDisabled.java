package com.vmware.vidm.common.vertx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to disable Host header request authentication.
 * If present the HTTP request will not be validated to determine the Host header value matches the expected value,
 * either at the class level or at the resource method level.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface HostHeaderValidationDisabled {
}
