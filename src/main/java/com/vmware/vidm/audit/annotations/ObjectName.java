package com.vmware.vidm.audit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name of the entity in a add/delete V2Event
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface ObjectName {
    /**
     * When no value is given, this is the string "thisMethod", the same default OrganizationId
     * uses.
     */
    String value() default "thisMethod";
}
