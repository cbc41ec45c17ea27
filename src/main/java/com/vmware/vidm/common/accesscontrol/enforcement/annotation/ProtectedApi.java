package com.vmware.vidm.common.accesscontrol.enforcement.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to set the meta data of method or class as protected API defining the resource and their actions
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ProtectedApi {
    // The empty defaults mean "not set": a blank method-level resource or an empty actions array
    // falls back to the class-level value. @Inherited only carries the annotation from a
    // superclass to a subclass.
    String resource() default "";

    String [] actions() default {};

    String providerId() default "";

    boolean provideRequestBody() default false;
}
