package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ResourceGroupService;
import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupEntryMedia;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupMedia;

import java.util.List;
import java.util.Set;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = ResourceGroupService.class)
@DecoratedWith(value = ResourceGroupDecorator.class)
public interface ResourceGroupMapper {

    /**
     * Maps {@link ResourceGroupMedia} into {@link ResourceGroup}
     *
     * @param resourceGroupMedia {@link ResourceGroupMedia} to map
     * @return {@link ResourceGroup}
     */
    @Mappings({
        // The media id becomes the model's resourceId. The model's own id is ignored, so mapping
        // never sets it; it stays as the factory created it.
        @Mapping(target = "resourceId", source = "id"),
        @Mapping(target = "id", ignore = true)

    })
    ResourceGroup toResourceGroup(final ResourceGroupMedia resourceGroupMedia);

    /**
     * Maps {@link ResourceGroup} into {@link ResourceGroupMedia}
     *
     * @param source {@link ResourceGroup} to map
     * @return {@link ResourceGroupMedia}
     */
    @Mapping(target = "id", source = "resourceId")
    ResourceGroupMedia toResourceGroupMedia(final ResourceGroup source);

    /**
     * Maps {@link ResourceGroupEntryMedia} into {@link Resource}
     *
     * @param resourceGroupEntryMedia {@link ResourceGroupEntryMedia} to map
     * @return {@link Resource}
     */
    Resource toResource(final ResourceGroupEntryMedia resourceGroupEntryMedia);

    /**
     * Converts a list of {@link ResourceGroup} to its corresponding {@link ResourceGroupMedia} list.
     *
     * @param source {@link List} of {@link ResourceGroup} to convert.
     * @return {@link List} of {@link ResourceGroupMedia}
     */
    List<ResourceGroupMedia> toListMedia(List<ResourceGroup> source);

    /**
     * Converts a {@link Set} of {@link ResourceGroup} to its corresponding {@link ResourceGroupMedia} set.
     *
     * @param resourceGroups {@link Set} of {@link ResourceGroup} to convert.
     * @return {@link Set} of {@link ResourceGroupMedia}
     */
    Set<ResourceGroupMedia> toResourceGroupMediaSet(final Set<ResourceGroup> resourceGroups);
}
