/*
 * Declares the mapping of a Rule, or a list of Rules, to TokenRule. Conditions are ignored by this
 * mapping and filled by the decorator, which reshapes them into nested maps.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.TokenRule;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
@DecoratedWith(RuleInTokenMapperDecorator.class)
public interface RuleInTokenMapper {
    @Mapping(target = "conditions", ignore = true)
    TokenRule toTokenRule(Rule rule);
    List<TokenRule> toTokenRule(List<Rule> source);
}
