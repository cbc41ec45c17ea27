/*
 * Reports this broker's deployment type, instance id and release version; the instance id comes
 * from configuration and the version from the environment.
 */
package com.vmware.vidm.accesscontrol;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class IdentityBrokerPropertiesServiceImpl implements IdentityBrokerPropertiesService {

    private static final String BROKER_ENV = "BROKER_ENV";
    private static final String BROKER_RELEASE_VERSION = "BROKER_RELEASE_VERSION";
    private static final String APPLIANCE_EXECUTING_ENV_TYPE = "APPLIANCE";

    @Value("${vidb.broker.instance.id}")
    private String instanceId;

    @Override
    public CompletableFuture<VIDBPropertiesMedia> getIdentityBrokerProperties() {
        final VIDBPropertiesMedia propertiesMedia = new VIDBPropertiesMedia()
                .withDeploymentType(DeploymentType.EMBEDDED);

        String currentExecutingEnv = System.getenv(BROKER_ENV);
        // EMBEDDED stays unless BROKER_ENV equals APPLIANCE, ignoring case; an unset variable
        // keeps EMBEDDED.
        if (APPLIANCE_EXECUTING_ENV_TYPE.equalsIgnoreCase(currentExecutingEnv)) {
            propertiesMedia.setDeploymentType(DeploymentType.APPLIANCE);
        }

        propertiesMedia.setInstanceId(instanceId);
        // Null when BROKER_RELEASE_VERSION is not set.
        propertiesMedia.setVersion(System.getenv(BROKER_RELEASE_VERSION));
        return CompletableFuture.completedFuture(propertiesMedia);
    }
}
