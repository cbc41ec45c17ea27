/*
 * Adapts directories to the generic publishing processor, which gets the directory data service,
 * the audit service and the shared executor from the constructor. This class adds the adapter
 * chosen by each provisioning config's adapter type, the DIRECTORY resource type, and outbound
 * data carrying id and name, taken from a Directory for live objects or from stored provisioning
 * state for deletes. Its own state is just the final factory provider.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.audit.OutboundProvisioningAuditService;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.provisioning.adapters.GenericProvisioningAdapter;
import com.vmware.vidm.usergroup.provisioning.factory.AdapterFactoryProvider;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningResourceData;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Created by Spring through constructor injection, and the named qualifier selects the executor
 * bean "businessOperationsExecutorUgs".
 */
@Component
public class DirectoryPublishingResourceProcessor extends GenericPublishingResourceProcessor<Directory, DirectoryDataService> {

    /**
     * Used only by the adapter lookup, so it stays in this subclass and is not handed to the base.
     */
    private final AdapterFactoryProvider adapterFactoryProvider;

    @Autowired
    public DirectoryPublishingResourceProcessor(DirectoryDataService directoryDataService,
                                                AdapterFactoryProvider adapterFactoryProvider,
                                                OutboundProvisioningAuditService outboundProvisioningAuditService,
                                                @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        // The base class takes the data service, the audit service and the executor, and it is set
        // up before this class stores its provider.
        super(directoryDataService, outboundProvisioningAuditService, executor);
        this.adapterFactoryProvider = adapterFactoryProvider;
    }

    @Override
    GenericProvisioningAdapter<Directory> getProvisioningAdapter(ProvisioningConfig provisioningConfig) {
        // Picks the factory from the config's adapter type on each call, then takes its directory
        // adapter.
        return adapterFactoryProvider.getFactoryByType(provisioningConfig.getAdapterType()).getDirectoryAdapter();
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        // A constant, so every call reports DIRECTORY.
        return ProvisioningResourceType.DIRECTORY;
    }

    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceData(Directory directory) {
        // Both fields come directly from the directory, and a null directory throws a
        // NullPointerException.
        return new OutboundProvisioningResourceData()
            .withObjectId(directory.getId())
            .withObjectName(directory.getName());
    }

    /**
     * When the stored target id is null the object id is null; otherwise the id must be a valid
     * UUID string, or UUID.fromString throws IllegalArgumentException.
     */
    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceDataForDeletes(ProvisioningState provisioningState) {
        // For deletes the data is built from the recorded provisioning state, since no Directory
        // object is passed in.
        return new OutboundProvisioningResourceData()
            .withObjectName(provisioningState.getDisplayName())
            .withObjectId(provisioningState.getResourceIdInTarget() != null ? UUID.fromString(provisioningState.getResourceIdInTarget()) : null);
    }
}
