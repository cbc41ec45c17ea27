/*
 * Declares one asynchronous audit-publishing step that takes a provisioning config, an adapter
 * response and the outbound resource data, and completes with an AdapterResponse.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.audit;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningResourceData;

import java.util.concurrent.CompletableFuture;

public interface OutboundProvisioningAuditService {

    CompletableFuture<AdapterResponse> publishAudit(ProvisioningConfig config, AdapterResponse adapterResponse, OutboundProvisioningResourceData outboundProvisioningResourceData);
}
