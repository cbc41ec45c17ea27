package com.vmware.vidm.audit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used for fields which are boolean which represent
 * soft deletion of objects. The above field specifies the value of soft
 * deletion field indicating it is deleted. The below is used for undelete
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface SoftDelete {

    /**
     * Neither value has a default, and both are given as strings even though the marked field is
     * boolean.
     */
    String value();

    String undeletedValue();
}
