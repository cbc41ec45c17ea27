/*
 * MapStruct contract for converting rules between the Rule model, the two REST shapes and RuleDb,
 * with RuleMapperDecorator layered over the generated field mapping.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.accesscontrol.RuleTOV2;
import com.vmware.vidm.accesscontrol.db.entity.RuleDb;
import com.vmware.vidm.accesscontrol.model.Rule;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
@DecoratedWith(RuleMapperDecorator.class)
public interface RuleMapper {

    /**
     * Conditions differ in shape between model and REST, so the generated mapping skips them and
     * the decorator fills them.
     */
    @Mapping(target = "conditions", ignore = true)
    RuleTO toRest(Rule rule);

    @Mapping(target = "conditions", ignore = true)
    RuleTOV2 toRestV2(Rule rule);
    
    /**
     * Reuses the inverse of toRest's field pairing, then skips conditions again.
     */
    @InheritInverseConfiguration
    @Mapping(target = "conditions", ignore = true)
    RuleDb fromRest(RuleTO ruleRest);

    @InheritInverseConfiguration
    @Mapping(target = "conditions", ignore = true)
    RuleDb fromRestV2(RuleTOV2 ruleRestV2);

    List<RuleTO> toRest(List<Rule> rules);

    List<RuleTOV2> toRestV2(List<Rule> rules);

    List<Rule> fromRest(List<RuleTO> rules);

    List<Rule> fromRestV2(List<RuleTOV2> rules);

}
