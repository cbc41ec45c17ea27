/*
 * Publishes user resources to a provisioning destination by filling in the user-specific hooks of
 * GenericPublishingResourceProcessor. The constructor hands the user data service, the outbound
 * audit service and the executor qualified as businessOperationsExecutorUgs to the parent. The
 * adapter is chosen for each provisioning config from its adapter type. Outbound audit data is
 * built from the User itself for creates and updates, but from the provisioning state record for
 * deletes.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.audit.OutboundProvisioningAuditService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.provisioning.adapters.GenericProvisioningAdapter;
import com.vmware.vidm.usergroup.provisioning.factory.AdapterFactoryProvider;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningResourceData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UserPublishingResourceProcessor extends GenericPublishingResourceProcessor<User, UserDataService> {
    /**
     * Kept only in this subclass, because the parent constructor takes just the data service,
     * audit service and executor.
     */
    private final AdapterFactoryProvider adapterFactoryProvider;

    @Autowired
    public UserPublishingResourceProcessor(
            UserDataService userDataService,
            AdapterFactoryProvider adapterFactoryProvider,
            OutboundProvisioningAuditService outboundProvisioningAuditService,
            @Qualifier("businessOperationsExecutorUgs")
            ContextPassingExecutor executor) {
        super(userDataService, outboundProvisioningAuditService, executor);
        this.adapterFactoryProvider = adapterFactoryProvider;
    }

    @Override
    GenericProvisioningAdapter<User> getProvisioningAdapter(ProvisioningConfig provisioningConfig) {
        // Looks up the factory for the config's adapter type on every call and takes its user
        // adapter, so each config's adapter type decides which adapter publishes its users.
        return this.adapterFactoryProvider.getFactoryByType(provisioningConfig.getAdapterType()).getUserAdapter();
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        return ProvisioningResourceType.USER;
    }

    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceData(User resource) {
        // The audit entry records both the user's id and username.
        return new OutboundProvisioningResourceData()
                .withObjectId(resource.getId())
                .withObjectName(resource.getUsername());
    }

    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceDataForDeletes(
            ProvisioningState provStateRecord) {
        // Deletes carry only the display name stored in the state record and no object id, since
        // no User is available here.
        return new OutboundProvisioningResourceData()
                .withObjectName(provStateRecord.getDisplayName());
    }
}
