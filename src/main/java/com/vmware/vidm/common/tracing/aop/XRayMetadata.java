package com.vmware.vidm.common.tracing.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The purpose of this annotation is to explicitly specify a parameter as metadata.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface XRayMetadata {
    /**
     * The argument is recorded in subsegment metadata under "arg_" plus this name.
     */
    String name();
}
