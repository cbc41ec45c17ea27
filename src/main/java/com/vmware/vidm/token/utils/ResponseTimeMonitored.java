/*
 * Marks a method whose response time is to be recorded and names the API use case it belongs to.
 * Runtime retention keeps this tag readable through reflection.
 */
package com.vmware.vidm.token.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ResponseTimeMonitored {
    ApiUseCase apiUseCase();
    
    static enum ApiUseCase {
        ADD_TOKEN, GENERATE_ONE_TIME_TOKEN, REDEEM_TOKEN, GET_TOKEN_STATE, GET_TOKEN_INFO, VALIDATION_OR_REVOCATION_CHECK
    }

}
