/*
 * Publishes group changes by binding the generic publishing flow to the group data service. It
 * looks up the group adapter for the config's adapter type and supplies group-specific audit data
 * for upserts and deletes.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.audit.OutboundProvisioningAuditService;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.provisioning.adapters.GenericProvisioningAdapter;
import com.vmware.vidm.usergroup.provisioning.factory.AdapterFactoryProvider;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningResourceData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean for the GROUP resource type; because it handles groups, its delete outcomes update
 * the context's failed-delete set.
 */
@Component
public class GroupPublishingResourceProcessor extends GenericPublishingResourceProcessor<Group, GroupDataService> {

    /**
     * Resolves the adapter factory by adapter type each time getProvisioningAdapter is called.
     */
    private AdapterFactoryProvider adapterFactoryProvider;

    /**
     * Async stages of the inherited flow run on the executor qualified as
     * businessOperationsExecutorUgs.
     */
    @Autowired
    public GroupPublishingResourceProcessor(GroupDataService groupDataService, AdapterFactoryProvider adapterFactoryProvider,
                                            OutboundProvisioningAuditService outboundProvisioningAuditService,
                                            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        super(groupDataService, outboundProvisioningAuditService, executor);
        this.adapterFactoryProvider = adapterFactoryProvider;
    }

    @Override
    protected GenericProvisioningAdapter<Group> getProvisioningAdapter(ProvisioningConfig provisioningConfig) {

        // The lookup runs once per publish call, so each config's own adapter type decides which
        // factory supplies the group adapter.
        return adapterFactoryProvider.getFactoryByType(provisioningConfig.getAdapterType())
                .getGroupAdapter();
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        // GROUP is the key used for failed-delete tracking and in log messages.
        return ProvisioningResourceType.GROUP;
    }

    @Override
    /**
     *  Audit data for a published group: its id and name.
     */
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceData(Group group) {
        return new OutboundProvisioningResourceData()
                .withObjectId(group.getId())
                .withObjectName(group.getName());
    }

    @Override
    /**
     *  Audit data for a deleted group carries only its display name.
     */
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceDataForDeletes(ProvisioningState provisioningState) {
        // No group entity is loaded for deletes, so the name comes from the provisioning state and
        // no object id is set.
        return new OutboundProvisioningResourceData()
                .withObjectName(provisioningState.getDisplayName());
    }
}
