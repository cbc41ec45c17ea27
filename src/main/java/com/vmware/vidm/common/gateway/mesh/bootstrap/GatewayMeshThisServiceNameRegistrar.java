/*
 * Publishes the thisService attribute of EnableGatewayMesh as a String bean under the fixed name
 * that gatewayMeshConfig injects by qualifier. The auto-configuration then prefers properties
 * prefixed with that service name.
 */
package com.vmware.vidm.common.gateway.mesh.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

public class GatewayMeshThisServiceNameRegistrar implements ImportBeanDefinitionRegistrar {

    private static final Logger log = LoggerFactory.getLogger(GatewayMeshThisServiceNameRegistrar.class);

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // Read from the importing class's annotation; thisService has no default, so the attribute
        // is always present.
        String serviceName = new AnnotationAttributes(metadata.getAnnotationAttributes(EnableGatewayMesh.class.getName())).getString("thisService");
        GenericBeanDefinition serviceNameBean = new GenericBeanDefinition();
        // String is the bean class and serviceName its only constructor argument, so Spring builds
        // the bean through String's one-argument constructor.
        serviceNameBean.setBeanClass(String.class);
        ConstructorArgumentValues arguments = new ConstructorArgumentValues();
        arguments.addGenericArgumentValue(serviceName);
        serviceNameBean.setConstructorArgumentValues(arguments);
        // The name is fixed and does not depend on serviceName, which is what the @Qualifier in
        // gatewayMeshConfig looks up.
        registry.registerBeanDefinition(GatewayMeshAutoConfiguration.GATEWAY_MESH_THIS_SERVICE_BEAN_NAME, serviceNameBean);
        log.info("Registered String bean - [BeanName:{} - {}]", GatewayMeshAutoConfiguration.GATEWAY_MESH_THIS_SERVICE_BEAN_NAME, serviceName);
    }
}
