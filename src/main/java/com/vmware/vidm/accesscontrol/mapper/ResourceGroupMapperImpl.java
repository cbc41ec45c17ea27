/*
 * Primary bean for the resource group mapper. Its media-to-model conversion is inherited from the
 * decorator, which merges resources by type. Every other mapping method passes straight through to
 * the "delegate" bean, so only that inbound direction gets the merge.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupEntryMedia;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupMedia;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class ResourceGroupMapperImpl extends ResourceGroupDecorator {

    /**
     * The parent's delegate field is private, so this subclass injects its own reference to the
     * same qualified bean in order to forward the methods the parent does not implement.
     */
    @Autowired
    @Qualifier("delegate")
    private ResourceGroupMapper delegate;

    @Override
    public ResourceGroupMedia toResourceGroupMedia(ResourceGroup resourceGroupMedia) {
        return delegate.toResourceGroupMedia(resourceGroupMedia);
    }

    @Override
    public Resource toResource(ResourceGroupEntryMedia resourceGroupEntryMedia) {
        return delegate.toResource(resourceGroupEntryMedia);
    }

    @Override
    public List<ResourceGroupMedia> toListMedia(List<ResourceGroup> source) {
        return delegate.toListMedia(source);
    }

    @Override
    public Set<ResourceGroupMedia> toResourceGroupMediaSet(Set<ResourceGroup> resourceGroups) {
        return delegate.toResourceGroupMediaSet(resourceGroups);
    }
}
