package com.vmware.vidm.audit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This field can be used to identify a USER_READABLE DISPLAY name of the object
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Identifier {
    // If there is only one IdentityAnnotation, then set this to true
    boolean isPrimaryKey() default false;
    /**
     * Has no default, so every use must choose a Scope: GLOBAL or TENANT, the range within which
     * the value is unique.
     */
    Scope unique();

    /**
     * This is used to derive which side of IN operation to use. It does not affect the case sensitivity of field
     * Eg: SELECT * FROM table where name in ('VALUE')
     * Note: ('value') here will NOT be returned.
     */
    boolean isCaseInsensitive() default false;

    public static enum Scope {GLOBAL, TENANT};
}
