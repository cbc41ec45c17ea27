/*
 * Adds a self URI to the service metadata media produced by the "delegate" mapper, and the list
 * method routes every element through the single-item one. Both methods expect non-null input,
 * since they read the metadata id and stream the list.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class ServiceMetadataMapperDecorator implements ServiceMetadataMapper {

    @Autowired
    @Qualifier("delegate")
    private ServiceMetadataMapper delegate;

    @Override
    public ServiceMetadataMedia toServiceMetadataMedia(ServiceMetadata metadata) {
        ServiceMetadataMedia media =
                delegate.toServiceMetadataMedia(metadata);

        // For a service with id s1 the self URI becomes "/acs/services/s1"; the id is taken from
        // the model, not the media.
        return (ServiceMetadataMedia) media.withSelfUri("/acs/services/" + metadata.getId());
    }

    @Override
    public List<ServiceMetadataMedia> toServiceMetadataMediaList(List<ServiceMetadata> metadataList) {
        return metadataList.stream()
                           .map(this::toServiceMetadataMedia)
                           .collect(Collectors.toList());
    }
}
