/*
 * Declares a MapStruct mapping from effective rules plus a self URI to TokenRules, using
 * RuleInTokenMapper for the nested rules. Expiry and link are ignored by the mapping and set by
 * the decorator instead.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.accesscontrol.model.TokenRules;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = RuleInTokenMapper.class)
@DecoratedWith(EffectiveRulesInTokenMapperDecorator.class)
public interface EffectiveRulesInTokenMapper {
    @Mappings({
            @Mapping(target = "expiry", ignore = true),
            @Mapping(target = "link", ignore = true)
    })
    TokenRules toTokenRules(EffectiveRules rule, String rulesMeUri);
}
