package com.vmware.vidm.common.gateway.mesh;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to add to any RESTful gateway, which will be used to generate RESTful client interfaces (gateways) for the specified service and specified version, using
 * the specified set of configs
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Gateway {

    /**
     * Fields declared in an annotation type are implicitly public static final, so these are
     * shared name constants rather than annotation members.
     */
    String OAS_SERIALIZATION_EXTENSION = "x-vidm-custom-serialization";
    String OAS_DESERIALIZE_FUNCTION_NAME = "deserialize-function";
    String OAS_SERIALIZE_FUNCTION_NAME = "serialize-function";
    /**
     * The key-pattern and key-space names below belong with this extension, as the serialize and
     * deserialize function names do with the one above.
     */
    String OAS_EECACHE_EXTENSION = "x-vidm-eecache";
    String OAS_EECACHE_PATTERN_KEY = "key-pattern";
    String OAS_EECACHE_KEY_SPACE = "key-space";

    /**
     * Header names are lowercase, matching the other x-vidm names here.
     */
    String HEADER_EECACHE_KEY = "x-vidm-eecache-key";
    String HEADER_EECACHE_ENABLED = "x-vidm-eecache-enabled";

    /**
     * Name of the service to be invoked via this gateway.
     *
     * @return name of the service
     */
    String service() default "";

    /**
     * Version that is supported by the RESTful endpoint.
     *
     * @return version to be supported by the RESTful service that this gateway is attached to
     */
    Version version();

    /**
     * Specifies the list of configs that need to be used by the auto-generated gateways.
     *
     * @return list of configs that need to be used by the auto-generated gateways
     */
    String[] configs() default {""};
}
