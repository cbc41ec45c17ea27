/*
 * Enables the gateway mesh on the annotated configuration class by importing three classes: a
 * registrar that publishes thisService as a String bean, the auto-configuration that builds the
 * client factory, and a registrar that scans basePackages for @Gateway types.
 */
package com.vmware.vidm.common.gateway.mesh.bootstrap;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.AliasFor;

/**
 * Place this annotation alongside the @SpringBootApplication annotation to use the gateway mesh.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import({GatewayMeshThisServiceNameRegistrar.class,
        GatewayMeshAutoConfiguration.class,
        GatewayImportBeanDefinitionRegistrar.class})
public @interface EnableGatewayMesh {

    // Name of the factory bean that builds both the scanned gateways and the service
    // EECacheClient.
    String factory() default GatewayMeshAutoConfiguration.GATEWAY_MESH_FACTORY_BEAN_NAME;

    @AliasFor("basePackages")
    String[] value() default "com.vmware.vidm";

    @AliasFor("value")
    String[] basePackages() default "com.vmware.vidm";

    // Required, with no default, so every use must name its service.
    String thisService();
}
