/*
 * Declares how an effective rule set, plus the subject it applies to, becomes a transfer object,
 * and how subject types convert to the model enum. A decorator wraps the plain mapping.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.EffectiveRuleSetTO;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.EffectiveRuleSet;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.util.UUID;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
@DecoratedWith(EffectiveRuleSetsMapperDecorator.class)
public interface EffectiveRuleSetsMapper {

    /**
     * The two URI targets are ignored here because the decorator builds them from the rule set id
     * and the subject.
     */
    @Mappings({
            @Mapping(target = "ruleSetAssociationUri", ignore = true),
            @Mapping(target = "ruleSetUri", ignore = true)
    })
    EffectiveRuleSetTO fromEffectiveRuleSet(EffectiveRuleSet ruleSet, SubjectTypeTO subjectType, UUID subjectId);

    SubjectType toSubjectType(SubjectTypeTO subjectType);
}
