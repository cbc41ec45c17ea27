/*
 * Indexes every injected PublishingResourceProcessor by the resource type it reports, so callers
 * can fetch the publisher for a given type.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PublishingResourceProcessorFactory {

    private Map<ProvisioningResourceType, PublishingResourceProcessor> publishingResourceProcessorMap;

    public PublishingResourceProcessorFactory(List<PublishingResourceProcessor> publishingResourceProcessorList) {

        // Collectors.toMap throws IllegalStateException if two processors report the same type, so
        // construction fails instead of one processor replacing the other.
        publishingResourceProcessorMap =
                publishingResourceProcessorList.stream()
                        .collect(Collectors.toMap(PublishingResourceProcessor::getProvisioningResourceType, Function.identity()));
    }

    public PublishingResourceProcessor getPublishingResourceProcessor(ProvisioningResourceType
                                                                              provisioningResourceType) {

        // Returns null when no processor is registered for the type.
        return publishingResourceProcessorMap.get(provisioningResourceType);
    }
}
