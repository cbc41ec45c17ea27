package com.vmware.vidm.common.resiliency.throttle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ConcurrencyThrottled {

    /**
     * Name of the Use Case, which is associated with an {@code UseCaseDefinition}
     */
    String useCase();

}
