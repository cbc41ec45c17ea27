/*
 * Converts service metadata between the model types and their REST media and transfer objects in
 * both directions, recursing into template elements, service links and built-in rule sets.
 * Outbound conversions build each target with new. Inbound ones obtain blank model instances from
 * the injected MetadataService and then fill them, so model objects here are created only through
 * that service. Rule sets are handed to the injected RuleSetMapper. Every method returns null for
 * null input, and the template, link and metadata list helpers keep size and order, turning a null
 * element into a null entry.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.MetadataService;
import com.vmware.vidm.accesscontrol.MetadataTemplateElementTO;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.ServiceLinkTO;
import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.ServiceLink;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under the qualifier "delegate", so injection points asking for that
 * qualifier receive this implementation.
 */
@Component
@Qualifier("delegate")
public class ServiceMetadataMapperImpl_ implements ServiceMetadataMapper {

    /**
     * Supplies the blank ServiceMetadata, MetadataTemplateElement and ServiceLink instances for
     * inbound conversion; one factory call is made per converted object.
     */
    @Autowired
    private MetadataService metadataService;

    /**
     * Converts built-in rule sets in both directions: the whole list in one call outbound, and one
     * element at a time inbound.
     */
    @Autowired
    private RuleSetMapper  ruleSetMapper;

    @Override
    public ServiceMetadataMedia toServiceMetadataMedia(ServiceMetadata serviceMetadata) {
        // Null metadata yields null rather than an empty media object, which the list mapping
        // relies on to turn null elements into null entries.
        if (serviceMetadata == null) {
            return null;
        }

        ServiceMetadataMedia serviceMetadataMedia = new ServiceMetadataMedia();

        serviceMetadataMedia.setServiceName( serviceMetadata.getServiceName() );
        serviceMetadataMedia.setServicePrefix( serviceMetadata.getServicePrefix() );
        // The template goes through the element list helper, so a null template stays null and
        // each element's string lists are copied rather than shared.
        serviceMetadataMedia.setMetadataTemplate( metadataTemplateElementListToMetadataTemplateElementTOList( serviceMetadata.getMetadataTemplate() ) );
        // The entire list is passed to the rule-set mapper in one call, so how a null or empty
        // list is handled is up to that mapper.
        serviceMetadataMedia.setBuiltInRuleSets( ruleSetMapper.toMedia( serviceMetadata.getBuiltInRuleSets() ) );
        serviceMetadataMedia.setServiceLinks( serviceLinkListToServiceLinkTOList( serviceMetadata.getServiceLinks() ) );
        serviceMetadataMedia.setId( serviceMetadata.getId() );

        return serviceMetadataMedia;
    }

    @Override
    public ServiceMetadata fromServiceMetadataMedia(ServiceMetadataMedia serviceMetadataMedia) {
        if (serviceMetadataMedia == null) {
            return null;
        }

        // Every setter below is called without a null check, so any value the service preset on
        // the new instance is overwritten, with null when the media field is null.
        ServiceMetadata serviceMetadata = metadataService.aServiceMetadata();

        serviceMetadata.setServiceName( serviceMetadataMedia.getServiceName() );
        serviceMetadata.setServicePrefix( serviceMetadataMedia.getServicePrefix() );
        serviceMetadata.setMetadataTemplate( metadataTemplateElementTOListToMetadataTemplateElementList(
                serviceMetadataMedia.getMetadataTemplate() ) );
        // Inbound rule sets go through the per-element helper rather than a single list call on
        // the rule-set mapper.
        serviceMetadata.setBuiltInRuleSets( ruleSetMediaListToRuleSetList( serviceMetadataMedia.getBuiltInRuleSets() ) );
        serviceMetadata.setServiceLinks( serviceLinkTOListToServiceLinkList( serviceMetadataMedia.getServiceLinks() ) );
        serviceMetadata.setId( serviceMetadataMedia.getId() );

        return serviceMetadata;
    }

    @Override
    public MetadataTemplateElementTO toTemplateElementRest(MetadataTemplateElement element) {
        if (element == null) {
            return null;
        }

        MetadataTemplateElementTO metadataTemplateElementTO = new MetadataTemplateElementTO();

        // Each string list is copied into a new ArrayList, so later changes to the model's list do
        // not show in the transfer object. A null list is skipped, leaving the transfer object's
        // constructor default.
        List<String> list = element.getActions();
        if (list != null) {
            metadataTemplateElementTO.setActions( new ArrayList<String>( list ) );
        }
        List<String> list1 = element.getResources();
        if (list1 != null) {
            metadataTemplateElementTO.setResources( new ArrayList<String>( list1 ) );
        }
        List<String> list2 = element.getConditionKeys();
        if (list2 != null) {
            metadataTemplateElementTO.setConditionKeys( new ArrayList<String>( list2 ) );
        }

        return metadataTemplateElementTO;
    }

    @Override
    public MetadataTemplateElement fromTemplateElementRest(MetadataTemplateElementTO element) {
        if (element == null) {
            return null;
        }

        // Unlike the metadata mapping above, null string lists are skipped here, so whatever the
        // metadata service put in those fields remains.
        MetadataTemplateElement metadataTemplateElement = metadataService.aMetadataTemplateElement();

        List<String> list = element.getActions();
        if (list != null) {
            metadataTemplateElement.setActions( new ArrayList<String>( list ) );
        }
        List<String> list1 = element.getResources();
        if (list1 != null) {
            metadataTemplateElement.setResources( new ArrayList<String>( list1 ) );
        }
        List<String> list2 = element.getConditionKeys();
        if (list2 != null) {
            metadataTemplateElement.setConditionKeys( new ArrayList<String>( list2 ) );
        }

        return metadataTemplateElement;
    }

    @Override
    public ServiceLinkTO toServiceLinkRest(ServiceLink serviceLink) {
        if (serviceLink == null) {
            return null;
        }

        ServiceLinkTO serviceLinkTO = new ServiceLinkTO();

        serviceLinkTO.setRel( serviceLink.getRel() );
        serviceLinkTO.setHref( serviceLink.getHref() );

        return serviceLinkTO;
    }

    @Override
    public ServiceLink fromServiceLinkRest(ServiceLinkTO serviceLink) {
        if (serviceLink == null) {
            return null;
        }

        // Link instances on the model side also come from the metadata service; rel and href are
        // copied as they are, null included.
        ServiceLink serviceLink1 = metadataService.aServiceLink();

        serviceLink1.setRel( serviceLink.getRel() );
        serviceLink1.setHref( serviceLink.getHref() );

        return serviceLink1;
    }

    @Override
    public List<ServiceMetadataMedia> toServiceMetadataMediaList(List<ServiceMetadata> serviceMetadataList) {
        if (serviceMetadataList == null) {
            return null;
        }

        // Pre-sized to the source size. For example, three metadata objects give three media
        // entries in the same order, and a null element becomes a null entry through
        // toServiceMetadataMedia.
        List<ServiceMetadataMedia> list = new ArrayList<ServiceMetadataMedia>( serviceMetadataList.size() );
        for (ServiceMetadata serviceMetadata : serviceMetadataList) {
            list.add( toServiceMetadataMedia( serviceMetadata ) );
        }

        return list;
    }

    /**
     * Used only by toServiceMetadataMedia; each element goes through toTemplateElementRest, so a
     * null element becomes a null entry.
     */
    protected List<MetadataTemplateElementTO> metadataTemplateElementListToMetadataTemplateElementTOList(
            List<MetadataTemplateElement> list) {
        if (list == null) {
            return null;
        }

        List<MetadataTemplateElementTO> list1 = new ArrayList<MetadataTemplateElementTO>( list.size() );
        for (MetadataTemplateElement metadataTemplateElement : list) {
            list1.add( toTemplateElementRest( metadataTemplateElement ) );
        }

        return list1;
    }

    protected List<ServiceLinkTO> serviceLinkListToServiceLinkTOList(List<ServiceLink> list) {
        if (list == null) {
            return null;
        }

        List<ServiceLinkTO> list1 = new ArrayList<ServiceLinkTO>( list.size() );
        for (ServiceLink serviceLink : list) {
            list1.add( toServiceLinkRest( serviceLink ) );
        }

        return list1;
    }

    /**
     * Used only by fromServiceMetadataMedia; each element goes through fromTemplateElementRest and
     * therefore draws a fresh instance from the metadata service.
     */
    protected List<MetadataTemplateElement> metadataTemplateElementTOListToMetadataTemplateElementList(
            List<MetadataTemplateElementTO> list) {
        if (list == null) {
            return null;
        }

        List<MetadataTemplateElement> list1 = new ArrayList<MetadataTemplateElement>( list.size() );
        for (MetadataTemplateElementTO metadataTemplateElementTO : list) {
            list1.add( fromTemplateElementRest( metadataTemplateElementTO ) );
        }

        return list1;
    }

    /**
     * Inbound counterpart of the single toMedia call, converting each rule set through
     * RuleSetMapper.fromMedia in source order.
     */
    protected List<RuleSet> ruleSetMediaListToRuleSetList(List<RuleSetMedia> list) {
        if (list == null) {
            return null;
        }

        List<RuleSet> list1 = new ArrayList<RuleSet>( list.size() );
        for (RuleSetMedia ruleSetMedia : list) {
            list1.add( ruleSetMapper.fromMedia( ruleSetMedia ) );
        }

        return list1;
    }

    /**
     * Each link goes through fromServiceLinkRest, so the result has one service-created link per
     * non-null source entry.
     */
    protected List<ServiceLink> serviceLinkTOListToServiceLinkList(List<ServiceLinkTO> list) {
        if (list == null) {
            return null;
        }

        List<ServiceLink> list1 = new ArrayList<ServiceLink>( list.size() );
        for (ServiceLinkTO serviceLinkTO : list) {
            list1.add( fromServiceLinkRest( serviceLinkTO ) );
        }

        return list1;
    }
}
