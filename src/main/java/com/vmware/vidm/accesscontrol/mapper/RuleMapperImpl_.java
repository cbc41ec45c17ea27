/*
 * Copies the plain rule fields (resources, actions, advice, name, description and disabled)
 * between Rule, RuleTO, RuleTOV2 and RuleDb, and leaves conditions untouched. It is registered
 * under the delegate qualifier, so RuleMapperDecorator receives it and adds the conditions on top.
 * The single-object methods return null for null input, and the list methods map each element
 * through them and return null for a null list.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.accesscontrol.RuleTOV2;
import com.vmware.vidm.accesscontrol.db.entity.RuleDb;
import com.vmware.vidm.accesscontrol.model.Rule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(value="delegate")
public class RuleMapperImpl_
implements RuleMapper {

    public RuleTO toRest(Rule source) {
        if (source == null) {
            return null;
        }
        // Resource and action lists are copied into new ArrayLists, so later changes to the
        // result's lists do not reach the source; a null list is left unset rather than replaced
        // with an empty one.
        RuleTO ruleTO = new RuleTO();
        List<String> resources = source.getResources();
        if (resources != null) {
            ruleTO.setResources(new ArrayList<String>(resources));
        }
        List<String> actions = source.getActions();
        if (actions != null) {
            ruleTO.setActions(new ArrayList<String>(actions));
        }
        // Scalar fields are copied even when null, unlike the two lists.
        ruleTO.setAdvice(source.getAdvice());
        ruleTO.setName(source.getName());
        ruleTO.setDescription(source.getDescription());
        ruleTO.setDisabled(source.isDisabled());
        return ruleTO;
    }

    /**
     * Identical field handling to toRest, targeting the version two shape.
     */
    public RuleTOV2 toRestV2(Rule source) {
        if (source == null) {
            return null;
        }
        RuleTOV2 ruleTO = new RuleTOV2();
        List<String> resources = source.getResources();
        if (resources != null) {
            ruleTO.setResources(new ArrayList<String>(resources));
        }
        List<String> actions = source.getActions();
        if (actions != null) {
            ruleTO.setActions(new ArrayList<String>(actions));
        }
        ruleTO.setAdvice(source.getAdvice());
        ruleTO.setName(source.getName());
        ruleTO.setDescription(source.getDescription());
        ruleTO.setDisabled(source.isDisabled());
        return ruleTO;
    }

    /**
     * Builds a RuleDb directly, so the result is always that entity type, which the decorator then
     * casts to Rule when adding conditions.
     */
    public RuleDb fromRest(RuleTO source) {
        if (source == null) {
            return null;
        }
        RuleDb ruleDb = new RuleDb();
        List<String> resources = source.getResources();
        if (resources != null) {
            ruleDb.setResources(new ArrayList<String>(resources));
        }
        List<String> actions = source.getActions();
        if (actions != null) {
            ruleDb.setActions(new ArrayList<String>(actions));
        }
        ruleDb.setAdvice(source.getAdvice());
        ruleDb.setName(source.getName());
        ruleDb.setDescription(source.getDescription());
        ruleDb.setDisabled(source.isDisabled());
        return ruleDb;
    }

    /**
     * Same copy as fromRest for the version two source; conditions are again left to the
     * decorator.
     */
    public RuleDb fromRestV2(RuleTOV2 source) {
        if (source == null) {
            return null;
        }
        RuleDb ruleDb = new RuleDb();
        List<String> resources = source.getResources();
        if (resources != null) {
            ruleDb.setResources(new ArrayList<String>(resources));
        }
        List<String> actions = source.getActions();
        if (actions != null) {
            ruleDb.setActions(new ArrayList<String>(actions));
        }
        ruleDb.setAdvice(source.getAdvice());
        ruleDb.setName(source.getName());
        ruleDb.setDescription(source.getDescription());
        ruleDb.setDisabled(source.isDisabled());
        return ruleDb;
    }

    /**
     * The output keeps the input's order and size; a null element becomes a null entry.
     */
    public List<RuleTO> toRest(List<Rule> list) {
        if (list == null) {
            return null;
        }
        ArrayList<RuleTO> list2 = new ArrayList<RuleTO>(list.size());
        for (Rule rule : list) {
            list2.add(this.toRest(rule));
        }
        return list2;
    }

    public List<RuleTOV2> toRestV2(List<Rule> list) {
        if (list == null) {
            return null;
        }
        ArrayList<RuleTOV2> list2 = new ArrayList<RuleTOV2>(list.size());
        for (Rule rule : list) {
            list2.add(this.toRestV2(rule));
        }
        return list2;
    }

    /**
     * Each RuleDb returned by fromRest goes into a List of Rule, which relies on RuleDb being a
     * Rule.
     */
    public List<Rule> fromRest(List<RuleTO> list) {
        if (list == null) {
            return null;
        }
        ArrayList<Rule> list2 = new ArrayList<Rule>(list.size());
        for (RuleTO ruleTO : list) {
            list2.add(this.fromRest(ruleTO));
        }
        return list2;
    }

    public List<Rule> fromRestV2(List<RuleTOV2> list) {
        if (list == null) {
            return null;
        }
        ArrayList<Rule> list2 = new ArrayList<Rule>(list.size());
        for (RuleTOV2 ruleTOV2 : list) {
            list2.add(this.fromRestV2(ruleTOV2));
        }
        return list2;
    }
}
