package com.vmware.vidm.common.tracing.aop;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation which should be applied to a method or a type for creating a XRay subsegment
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceSubsegment {
    /**
     * Returns the type of the subsegment.
     *
     * @return the subsegment type
     */
    TraceType type() default TraceType.LOCAL;

    /**
     * Service name to be used for remote subsegment.
     *
     * Insignificant for local subsegments
     */
    String serviceName() default "";
}
