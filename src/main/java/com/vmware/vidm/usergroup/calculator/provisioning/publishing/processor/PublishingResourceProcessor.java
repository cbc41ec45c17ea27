/*
 * Contract for a per-type publisher: publishChange sends the given states for a context and yields
 * a future list of adapter responses, and getProvisioningResourceType names the type handled,
 * which the factory uses as its lookup key.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingContext;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Exposes the common operation for publishing a resource
 */
public interface PublishingResourceProcessor {

    CompletableFuture<List<AdapterResponse>> publishChange(PublishingContext publishingContext,
                                                     List<ProvisioningState> provisioningStateList);

    ProvisioningResourceType getProvisioningResourceType();
}
