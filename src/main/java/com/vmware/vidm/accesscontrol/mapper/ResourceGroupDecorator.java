/*
 * Adds one step to media-to-model conversion of resource groups: after the delegate maps the
 * media, resources that share a type are merged into one resource whose values are the union of
 * theirs. The merged resources are created through the resource group service. The other mapping
 * methods are left for subclasses to supply.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ResourceGroupService;
import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupMedia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class ResourceGroupDecorator implements ResourceGroupMapper {

    @Autowired
    @Qualifier("delegate")
    private ResourceGroupMapper delegate;

    @Autowired
    private ResourceGroupService resourceGroupService;

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceGroup toResourceGroup(final ResourceGroupMedia resourceGroupMedia) {
        // The delegate result is merged in place, so the object it returns is the one handed back.
        ResourceGroup resourceGroup = delegate.toResourceGroup(resourceGroupMedia);

        // Combine the values of resources with the same type
        combineResourcesWithSameType(resourceGroup);

        return resourceGroup;
    }

    private void combineResourcesWithSameType(final ResourceGroup resourceGroup) {
        // Groups values by type. For example, resources (a: {x}), (a: {y}) and (b: {z}) give a →
        // {x, y} and b → {z}; repeated values fall into a single entry because each group is a
        // HashSet.
        Map<String, Set<String>> resourceGroupTypeToValues = new HashMap<>();
        resourceGroup.getResources().forEach(
            resource -> {
                Set<String> values = resourceGroupTypeToValues.computeIfAbsent(resource.getType(), k -> new HashSet<>());
                values.addAll(resource.getValues());
            }
        );

        // Builds one new resource per type, replacing the originals. A HashMap and toSet keep no
        // order, so the output order can differ from the input order.
        Set<Resource> resources = resourceGroupTypeToValues.entrySet().stream()
                .map(
                    entry -> {
                        Resource resource = resourceGroupService.aResource();
                        resource.setType(entry.getKey());
                        resource.setValues(entry.getValue());
                        return resource;
                    }
                ).collect(Collectors.toSet());
        resourceGroup.setResources(resources);
    }


}
