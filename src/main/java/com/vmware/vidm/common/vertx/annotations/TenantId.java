package com.vmware.vidm.common.vertx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to indicate that the parameter represents a tenant identifier.
 * Using this annotation is optional, but if the auth token is validated then the tenant ID of the parameter must match
 * the tenant ID in the auth token.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface TenantId {

}
