/*
 * MapStruct contract for moving rule set associations, and association operation requests and
 * responses, between REST media and the model. The uses entry lets generated code call
 * RuleSetAssociationService methods during mapping, and RuleSetAssociationsDecorator wraps the
 * generated result. The list methods are generated to map element by element through the
 * single-object forms.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.AssociationMethodTO;
import com.vmware.vidm.accesscontrol.AssociationOperationRequestTO;
import com.vmware.vidm.accesscontrol.AssociationOperationResponseTO;
import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.RuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.model.AssociationMethod;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociationsOperationsResponse;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = { RuleSetAssociationService.class })
@DecoratedWith(RuleSetAssociationsDecorator.class)
public interface RuleSetAssociationsMapper {

    // map the associations of a ruleset to a media object
    @Mappings({
        // The self link is left for the decorator to set; links are not filled by this mapping.
        @Mapping(target = "selfUri", ignore = true),
        @Mapping(target = "links", ignore = true)
    })
    RuleSetAssociationsMedia toMedia(RuleSetAssociations ruleSetAssociations);

    // map a ruleset associations media object to an associations model
    @InheritInverseConfiguration
    @Mapping(target = "method", ignore = true)
    RuleSetAssociations fromMedia(RuleSetAssociationsMedia associationsMedia);

    // map an AssociationOperationRequest to RuleSetAssociations model
    @Mappings({
        // The request's associationMethodTO feeds method through the method mapping below, and
        // ruleSetId is not taken from the request, so this mapping leaves it unset.
        @Mapping(target = "method", source = "associationMethodTO"),
        @Mapping(target = "ruleSetId", ignore = true)
    })
    RuleSetAssociations fromMedia(AssociationOperationRequestTO associateRequest);

    List<RuleSetAssociations> fromMedia(List<AssociationOperationRequestTO> associateRequests);
    
    // map AssociationMethod to AssociationMethodTO
    AssociationMethodTO toMedia(AssociationMethod associationMethod);

    // Reverses the field pairing of toMedia(AssociationMethod).
    @InheritInverseConfiguration
    AssociationMethod fromMedia(AssociationMethodTO associationMethodTO);

    // map RuleSetAssociationsOperationsResponse model to an operation response media
    @Mapping(target = "associationMethod", source = "method")
    AssociationOperationResponseTO toMedia(RuleSetAssociationsOperationsResponse associateOperationsResponse);

    // Each element goes through the response mapping above, which renames method to
    // associationMethod.
    List<AssociationOperationResponseTO> toMedia(List<RuleSetAssociationsOperationsResponse> associateOperationsResponse);

}
