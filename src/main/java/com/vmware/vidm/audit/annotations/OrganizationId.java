package com.vmware.vidm.audit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used identify the tenant of the method
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface OrganizationId {
    /**
     * Optional; when omitted, the value is the same "thisMethod" string that ObjectName uses.
     */
    String value() default "thisMethod";

    boolean isNullable() default false;
}
