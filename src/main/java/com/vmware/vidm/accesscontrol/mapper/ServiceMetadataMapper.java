/*
 * Declares MapStruct conversions between service metadata, its template elements and its service
 * links and their REST forms. Nested values are converted with MetadataService and RuleSetMapper.
 * @DecoratedWith puts ServiceMetadataMapperDecorator in front of the plain implementation. Each
 * inbound method inherits the inverse of its outbound mapping and may add ignored fields of its
 * own.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.MetadataService;
import com.vmware.vidm.accesscontrol.MetadataTemplateElementTO;
import com.vmware.vidm.accesscontrol.ServiceLinkTO;
import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;
import com.vmware.vidm.accesscontrol.model.ServiceLink;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = {MetadataService.class, RuleSetMapper.class})
@DecoratedWith(ServiceMetadataMapperDecorator.class)
public interface ServiceMetadataMapper {

    // selfUri and links are left empty because the decorator sets the self URI; metadataVersion is
    // not filled from the model.
    @Mappings({
            @Mapping(target="selfUri", ignore=true),
            @Mapping(target="links", ignore=true),
            @Mapping(target="metadataVersion", ignore = true)
    })
    ServiceMetadataMedia toServiceMetadataMedia(ServiceMetadata src);

    // Reverses the outbound mapping and leaves createdDate, modifiedDate, builtInRuleSetIds and
    // version unset, so REST input never supplies them.
    @InheritInverseConfiguration
    @Mappings({
            @Mapping(target="createdDate", ignore = true),
            @Mapping(target="modifiedDate", ignore = true),
            @Mapping(target="builtInRuleSetIds", ignore = true),
            @Mapping(target="version", ignore = true)
    })
    ServiceMetadata fromServiceMetadataMedia(ServiceMetadataMedia src);

    MetadataTemplateElementTO toTemplateElementRest(MetadataTemplateElement value);

    @InheritInverseConfiguration
    MetadataTemplateElement fromTemplateElementRest(MetadataTemplateElementTO value);

    ServiceLinkTO toServiceLinkRest(ServiceLink data);

    @InheritInverseConfiguration
    ServiceLink fromServiceLinkRest(ServiceLinkTO value);

    // The decorator overrides this so that each element receives its self URI.
    List<ServiceMetadataMedia> toServiceMetadataMediaList(List<ServiceMetadata> serviceList);
}
