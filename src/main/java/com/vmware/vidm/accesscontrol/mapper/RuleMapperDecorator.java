/*
 * Wraps the plain field-by-field rule mapper and adds the condition conversion that mapper skips.
 * Each single-object method first calls the delegate, then passes the source and the result to
 * RuleMapperDecoratorUtil, which fills the conditions, so the result carries both the plain fields
 * and the conditions. The list methods map element by element through this class, not through the
 * delegate, so every element also gets its conditions.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.accesscontrol.RuleTOV2;
import com.vmware.vidm.accesscontrol.db.entity.RuleDb;
import com.vmware.vidm.accesscontrol.model.Rule;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class RuleMapperDecorator implements RuleMapper {

    /**
     * Injected through the delegate qualifier, which selects the plain mapper bean rather than the
     * primary decorated one.
     */
    @Autowired
    @Qualifier(value="delegate")
    private RuleMapper delegate;

    private RuleMapperDecoratorUtil ruleMapperDecoratorUtil = new RuleMapperDecoratorUtil();
    
    @Override
    public RuleDb fromRest(RuleTO ruleRest) {
        RuleDb rule = this.delegate.fromRest(ruleRest);
        // The cast relies on RuleDb being a Rule, which the list overloads below also need in
        // order to compile.
        ruleMapperDecoratorUtil.convertConditionsFromRest(ruleRest, (Rule) rule);
        return rule;
    }

    @Override
    public RuleDb fromRestV2(RuleTOV2 ruleRest) {
        RuleDb rule = this.delegate.fromRestV2(ruleRest);
        ruleMapperDecoratorUtil.convertConditionsFromRestV2(ruleRest, (Rule) rule);
        return rule;
    }

    @Override
    public RuleTO toRest(Rule rule) {
        RuleTO ruleRest = this.delegate.toRest(rule);
        ruleMapperDecoratorUtil.convertConditionsToRest(rule, ruleRest);
        return ruleRest;
    }

    @Override
    public RuleTOV2 toRestV2(Rule rule) {
        RuleTOV2 ruleRest = this.delegate.toRestV2(rule);
        ruleMapperDecoratorUtil.convertConditionsToRestV2(rule, ruleRest);
        return ruleRest;
    }

    @Override
    public List<RuleTO> toRest(List<Rule> source) {
        return source.stream().map(this::toRest).collect(Collectors.toList());
    }

    @Override
    public List<RuleTOV2> toRestV2(List<Rule> source) {
        return source.stream().map(this::toRestV2).collect(Collectors.toList());
    }

    @Override
    public List<Rule> fromRest(List<RuleTO> source) {
        // A null list yields null; each element passes through fromRest above, so conditions are
        // converted per rule.
        return source == null ? null : source.stream().map(this::fromRest).collect(Collectors.toList());
    }

    @Override
    public List<Rule> fromRestV2(List<RuleTOV2> source) {
        return source == null ? null : source.stream().map(this::fromRestV2).collect(Collectors.toList());
    }
}
