package com.vmware.vidm.common.tracing.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which should be applied to a method or a type for creating a XRay subsegment
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Trace {
    
    /**
     * Returns a customizable name qualifies the subsegment. If use-case not specified the method signature
     * will be used.
     *  
     * @return the string which qualifies the subsegment
     */
    String useCase() default "";

}
