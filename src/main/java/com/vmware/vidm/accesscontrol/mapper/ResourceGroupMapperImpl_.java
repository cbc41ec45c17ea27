/*
 * Converts resource groups and their resource entries between media and model. Group and resource
 * model objects come from the resource group service. The group's id travels to and from the
 * model's resourceId, and the model's own id is never set. Nested resource sets are converted
 * element by element with order-keeping LinkedHashSets. Value sets are copied into new sets rather
 * than shared. Registered under the "delegate" qualifier for use behind the primary decorator.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ResourceGroupService;
import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupEntryMedia;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupMedia;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class ResourceGroupMapperImpl_ implements ResourceGroupMapper {

    @Autowired
    private ResourceGroupService resourceGroupService;


    @Override
    public ResourceGroup toResourceGroup(final ResourceGroupMedia resourceGroupMedia) {
        if ( resourceGroupMedia == null ) {
            return null;
        }

        // The group is obtained from the service instead of a constructor; only resourceId, name
        // and resources are filled in.
        ResourceGroup resourceGroup = resourceGroupService.aResourceGroup();

        resourceGroup.setResourceId( resourceGroupMedia.getId() );
        resourceGroup.setName( resourceGroupMedia.getName() );
        // Resources are copied as given; merging entries of the same type is done by the decorator
        // afterwards, not here.
        resourceGroup.setResources( resourceGroupEntryMediaSetToResourceSet(resourceGroupMedia.getResources() ) );

        return resourceGroup;
    }

    @Override
    public ResourceGroupMedia toResourceGroupMedia(final ResourceGroup resourceGroup) {
        if ( resourceGroup == null ) {
            return null;
        }

        ResourceGroupMedia resourceGroupMedia = new ResourceGroupMedia();

        resourceGroupMedia.setId( resourceGroup.getResourceId() );
        resourceGroupMedia.setName( resourceGroup.getName() );
        resourceGroupMedia.setResources( resourceSetToResourceGroupEntryMediaSet( resourceGroup.getResources() ) );

        return resourceGroupMedia;
    }

    @Override
    public Resource toResource(final ResourceGroupEntryMedia resourceGroupEntryMedia) {
        if ( resourceGroupEntryMedia == null ) {
            return null;
        }

        Resource resource = resourceGroupService.aResource();

        resource.setType( resourceGroupEntryMedia.getType() );
        Set<String> values = resourceGroupEntryMedia.getValues();
        // A null value set leaves the resource's values untouched rather than setting null;
        // otherwise the values go into a fresh LinkedHashSet, so later changes to the media set do
        // not reach the model.
        if ( values != null ) {
            resource.setValues( new LinkedHashSet<String>( values ) );
        }

        return resource;
    }

    @Override
    public List<ResourceGroupMedia> toListMedia(final List<ResourceGroup> source) {
        if ( source == null ) {
            return null;
        }

        List<ResourceGroupMedia> resourceGroupMedias = new ArrayList<ResourceGroupMedia>( source.size() );
        for ( ResourceGroup resourceGroup : source ) {
            resourceGroupMedias.add( toResourceGroupMedia( resourceGroup ) );
        }

        return resourceGroupMedias;
    }

    @Override
    public Set<ResourceGroupMedia> toResourceGroupMediaSet(final Set<ResourceGroup> resourceGroups) {
        if ( resourceGroups == null ) {
            return null;
        }

        // The capacity lets a set with the default 0.75 load factor hold every element without
        // growing. For 30 groups: 30 / 0.75 = 40, plus 1 = 41; for 3 groups: 4 + 1 = 5, raised to
        // the floor of 16. Mapped groups that are equal under their equals method collapse into
        // one entry.
        Set<ResourceGroupMedia> resourceGroupMediaSet = new LinkedHashSet<ResourceGroupMedia>( Math.max( (int) ( resourceGroups.size() / .75f ) + 1, 16 ) );
        for ( ResourceGroup resourceGroup : resourceGroups ) {
            resourceGroupMediaSet.add( toResourceGroupMedia( resourceGroup ) );
        }

        return resourceGroupMediaSet;
    }

    /**
     * Null input gives null, and a null entry maps to a null element in the output set.
     */
    protected Set<Resource> resourceGroupEntryMediaSetToResourceSet(final Set<ResourceGroupEntryMedia> resourceGroupEntryMedias) {
        if ( resourceGroupEntryMedias == null ) {
            return null;
        }

        Set<Resource> resourceSet = new LinkedHashSet<Resource>( Math.max( (int) ( resourceGroupEntryMedias.size() / .75f ) + 1, 16 ) );
        for ( ResourceGroupEntryMedia resourceGroupEntryMedia : resourceGroupEntryMedias ) {
            resourceSet.add( toResource( resourceGroupEntryMedia ) );
        }

        return resourceSet;
    }

    /**
     * Mirror of toResource for the outbound direction, except that the target comes from its
     * constructor rather than the service.
     */
    protected ResourceGroupEntryMedia resourceToResourceGroupEntryMedia(final Resource resource) {
        if ( resource == null ) {
            return null;
        }

        ResourceGroupEntryMedia resourceGroupEntryMedia = new ResourceGroupEntryMedia();

        resourceGroupEntryMedia.setType( resource.getType() );
        Set<String> values = resource.getValues();
        if ( values != null ) {
            resourceGroupEntryMedia.setValues( new LinkedHashSet<String>( values ) );
        }

        return resourceGroupEntryMedia;
    }

    /**
     * Uses the same sizing rule as the other set conversions and keeps the source iteration order.
     */
    protected Set<ResourceGroupEntryMedia> resourceSetToResourceGroupEntryMediaSet(final Set<Resource> resources) {
        if ( resources == null ) {
            return null;
        }

        Set<ResourceGroupEntryMedia> resourceGroupEntryMedias = new LinkedHashSet<ResourceGroupEntryMedia>( Math.max( (int) ( resources.size() / .75f ) + 1, 16 ) );
        for ( Resource resource : resources ) {
            resourceGroupEntryMedias.add( resourceToResourceGroupEntryMedia( resource ) );
        }

        return resourceGroupEntryMedias;
    }
}
