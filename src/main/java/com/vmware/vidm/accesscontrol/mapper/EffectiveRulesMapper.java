/*
 * Declares the conversion from the effective rules model to its response media. RuleMapper handles
 * nested rules, and a decorator wraps the plain mapping.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = RuleMapper.class)
@DecoratedWith(EffectiveRulesMapperDecorator.class)
public interface EffectiveRulesMapper {

    /**
     * Self URI, links and auth-token rule get no value from this mapping and are excluded from
     * automatic field matching.
     */
    @Mappings( {
        @Mapping(target = "selfUri", ignore = true),
        @Mapping(target = "links", ignore = true),
        @Mapping(target = "authTokenRule", ignore = true)
    })
    EffectiveRulesMedia toMedia(EffectiveRules effrules);

    SubjectType toSubjectType(SubjectTypeTO subjectType);

}
