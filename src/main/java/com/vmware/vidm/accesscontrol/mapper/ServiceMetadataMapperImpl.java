/*
 * Primary ServiceMetadataMapper bean: the decorator parent supplies the outbound media conversions
 * with self URIs, and each remaining conversion here passes directly to the "delegate" mapper
 * without change. Because it is @Primary, unqualified injections receive this class, while code
 * asking for "delegate" gets the plain mapper.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.MetadataTemplateElementTO;
import com.vmware.vidm.accesscontrol.ServiceLinkTO;
import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;
import com.vmware.vidm.accesscontrol.model.ServiceLink;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class ServiceMetadataMapperImpl extends ServiceMetadataMapperDecorator {

    /**
     * A separate reference because the parent's delegate field is private; it is resolved by the
     * same "delegate" qualifier.
     */
    @Autowired
    @Qualifier("delegate")
    private ServiceMetadataMapper delegate;


    /**
     * The decorator does not change inbound media, so the delegate's result is returned as is,
     * with the fields that mapping ignores still unset.
     */
    @Override
    public ServiceMetadata fromServiceMetadataMedia(ServiceMetadataMedia source) {
        return delegate.fromServiceMetadataMedia(source);
    }

    @Override
    public MetadataTemplateElementTO toTemplateElementRest(MetadataTemplateElement metadataTemplateElement) {
        return delegate.toTemplateElementRest(metadataTemplateElement);
    }

    @Override
    public MetadataTemplateElement fromTemplateElementRest(MetadataTemplateElementTO metadataTemplateElementTO) {
        return delegate.fromTemplateElementRest(metadataTemplateElementTO);
    }

    /**
     * Template elements and service links need no added URIs, so these calls pass straight
     * through.
     */
    @Override
    public ServiceLinkTO toServiceLinkRest(ServiceLink serviceLink) {
        return delegate.toServiceLinkRest(serviceLink);
    }

    @Override
    public ServiceLink fromServiceLinkRest(ServiceLinkTO links) {
        return delegate.fromServiceLinkRest(links);
    }


}
