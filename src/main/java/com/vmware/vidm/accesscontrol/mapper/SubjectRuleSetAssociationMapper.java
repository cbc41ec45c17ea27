package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/***
 * Mapper for subject and rulesetAssociation
 */
@Mapper(uses = { RuleSetAssociationService.class })
public interface SubjectRuleSetAssociationMapper {

    /**
     * Map SubjectRuleSetAssociations model to SubjectRuleSetAssociationsMedia in rest
     * @param model input model
     * @return SubjectRuleSetAssociationsMedia
     */
    @Mappings({@Mapping(target = "selfUri", ignore= true), @Mapping(target = "links", ignore= true),
            @Mapping(target = "subjectAssociationTO", source = "associations")})
    SubjectRuleSetAssociationsMedia toMedia(SubjectRuleSetAssociations model);

    /**
     * Convert rest subject type to model subject type
     * @param subjectTypeTO the rest subject type
     * @return model
     */
    SubjectType toSubjectType(SubjectTypeTO subjectTypeTO);
}
