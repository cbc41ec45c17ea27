/*
 * Adapts attribute aliases to the generic publishing processor, which receives the alias data
 * service, the audit service and the executor through its constructor. This class adds the
 * per-config adapter lookup, the ATTRIBUTE_ALIAS resource type, and the id-and-name outbound data
 * for both live aliases and deleted ones. The only state it keeps itself is the final adapter
 * factory provider, and it is used only to resolve adapters.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.audit.OutboundProvisioningAuditService;
import com.vmware.vidm.usergroup.datastore.AttributeAliasDataService;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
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
 * Spring builds this bean by constructor injection, and the qualifier picks the executor bean
 * named "businessOperationsExecutorUgs" rather than any other ContextPassingExecutor.
 */
@Component
public class AttributeAliasPublishingResourceProcessor extends GenericPublishingResourceProcessor<AttributeAlias, AttributeAliasDataService> {

    /**
     * Kept here instead of being passed to the base class, because only the adapter lookup below
     * needs it.
     */
    private final AdapterFactoryProvider adapterFactoryProvider;

    @Autowired
    public AttributeAliasPublishingResourceProcessor(AttributeAliasDataService attributeAliasDataService,
                                                     AdapterFactoryProvider adapterFactoryProvider,
                                                     OutboundProvisioningAuditService outboundProvisioningAuditService,
                                                     @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        // Java requires the super call to come first, so the base class holds its collaborators
        // before the provider field is set.
        super(attributeAliasDataService, outboundProvisioningAuditService, executor);
        this.adapterFactoryProvider = adapterFactoryProvider;
    }

    @Override
    GenericProvisioningAdapter<AttributeAlias> getProvisioningAdapter(ProvisioningConfig provisioningConfig)  {
        // Looks up the factory by the config's adapter type on every call, so each config gets the
        // attribute alias adapter of its own adapter type.
        return adapterFactoryProvider.getFactoryByType(provisioningConfig.getAdapterType()).getAttributeAliasAdapter();
    }

    @Override
    public ProvisioningResourceType getProvisioningResourceType() {
        // The fixed tag that marks this processor as the one for attribute aliases.
        return ProvisioningResourceType.ATTRIBUTE_ALIAS;
    }

    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceData(AttributeAlias attributeAlias) {
        // Id and name are read straight from the alias with no null check, so a null alias throws
        // a NullPointerException here.
        return new OutboundProvisioningResourceData()
            .withObjectId(attributeAlias.getId())
            .withObjectName(attributeAlias.getName());
    }

    /**
     * A null target id gives a null object id, while a non-null value that is not in UUID form,
     * such as "abc", makes UUID.fromString throw IllegalArgumentException.
     */
    @Override
    protected OutboundProvisioningResourceData constructOutboundProvisioningResourceDataForDeletes(ProvisioningState provisioningState) {
        // Deletes are described from the stored provisioning state, not from an AttributeAlias, so
        // the name comes from the recorded display name.
        return new OutboundProvisioningResourceData()
            .withObjectName(provisioningState.getDisplayName())
            .withObjectId(provisioningState.getResourceIdInTarget() != null ? UUID.fromString(provisioningState.getResourceIdInTarget()) : null);
    }
}
