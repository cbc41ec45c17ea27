package com.vmware.vidm.accesscontrol;

import java.util.concurrent.CompletableFuture;

/**
 * Takes no tenant argument, unlike the other access control services.
 */
public interface IdentityBrokerPropertiesService {
    /**
     * Returns properties that are meant to be used by applications integrating with the identity broker
     */
    CompletableFuture<VIDBPropertiesMedia> getIdentityBrokerProperties();

}
