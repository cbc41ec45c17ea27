package com.vmware.vidm.common.vertx.processors;

import jakarta.annotation.Nonnull;

/**
 * This interface process the annotations for class and method level.
 */
public interface AnnotationProcessor {

    /**
     * For given service class, will look for specific annotation (like path, verb, auth, serviceToken, accesscontrol)
     * in the service class and its methods. Will return the processed results in a string array. Ideally this array
     * should have only one value.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    ProcessResult visit(@Nonnull final Class clazz);
}
