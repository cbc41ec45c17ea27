/*
 * Converts rule conditions between the model and two REST layouts. Version one is a map from
 * operator to a map from condition key to values; version two is a flat list of entries, each with
 * one operator, one key and one value list. The inbound methods build conditions and elements
 * through the target rule's factory methods and replace the rule's conditions, while the outbound
 * methods rebuild the REST structure from scratch. Each public method does nothing when its target
 * is null or the source has no conditions.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ConditionTO;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.accesscontrol.RuleTOV2;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleCondition;
import com.vmware.vidm.accesscontrol.model.RuleConditionElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class RuleMapperDecoratorUtil {

    public void convertConditionsFromRest(RuleTO ruleRest, Rule rule) {
        // The rule check comes first; the decorator passes a null rule only when the REST source
        // was null, so ruleRest is not read in that case.
        if (rule != null && ruleRest.getConditions() != null) {
            rule.setConditions(ruleRest.getConditions().entrySet().stream()
                    .map(mapEntry -> RuleMapperDecoratorUtil.this.fromMapEntry(rule.aRuleCondition(), mapEntry))
                    .collect(Collectors.toList()));
        }
    }

    public void convertConditionsFromRestV2(RuleTOV2 ruleRest, Rule rule) {
        if (rule == null || ruleRest.getConditions() == null) {
            return;
        }

        // Each ConditionTO becomes its own RuleCondition holding at most one element, so two
        // entries with operator AND give two separate AND conditions rather than one merged
        // condition.
        List<RuleCondition> ruleConditions = ruleRest.getConditions().stream().map(ruleConditionTO -> {
            RuleCondition ruleCondition = rule.aRuleCondition().withOperation(ruleConditionTO.getOperator());

            // An entry with a blank key and no values produces a condition with an empty element
            // list instead of an element with no key.
            if (isBlankConditionKeyAndValues(ruleConditionTO)) {
                // no condition elements
                return ruleCondition.withConditionElements(new ArrayList<>());
            } else {
                RuleConditionElement ruleConditionElement = ruleCondition.aRuleConditionElement()
                        .withConditionKey(ruleConditionTO.getConditionKey())
                        .withValues(ruleConditionTO.getValues());

                return ruleCondition.withConditionElementAdded(ruleConditionElement);
            }
        }).collect(Collectors.toList());
        rule.setConditions(ruleConditions);
    }

    public void convertConditionsToRest(Rule rule, RuleTO ruleRest) {
        if (ruleRest != null && rule.getConditions() != null) {
            Map<String, Map<String, List<String>>> ruleConditions = new HashMap<String, Map<String, List<String>>>();
            // Conditions that share an operator merge into one inner map, giving one entry per
            // distinct operator.
            rule.getConditions().forEach(ruleCondition -> RuleMapperDecoratorUtil.this.addConditionItem(ruleConditions, ruleCondition));
            ruleRest.setConditions(ruleConditions);
        }
    }

    public void convertConditionsToRestV2(Rule rule, RuleTOV2 ruleRest) {
        if (ruleRest != null && rule.getConditions() != null) {
            List<ConditionTO> ruleConditions = new ArrayList<ConditionTO>();
            // A condition with no elements adds nothing, so it does not appear in the version two
            // output.
            rule.getConditions().forEach(ruleCondition -> RuleMapperDecoratorUtil.this.addConditionItemV2(ruleConditions, ruleCondition));
            ruleRest.setConditions(ruleConditions);
        }
    }

    private RuleCondition fromMapEntry(final RuleCondition ruleCondition,
            Map.Entry<String, Map<String, List<String>>> mapEntry) {
        // The map key becomes the operation and each inner entry becomes one element; a null inner
        // map yields an empty element list. For example, {OR: {group: [admins]}} gives one OR
        // condition with one element keyed group.
        return ruleCondition.withOperation(mapEntry.getKey())
                .withConditionElements(mapEntry.getValue() == null ? new ArrayList<>()
                        : mapEntry.getValue().entrySet().stream()
                                .map(e -> ruleCondition.aRuleConditionElement().withConditionKey(e.getKey())
                                        .withValues(e.getValue()))
                                .collect(Collectors.toList()));
    }

    private void addConditionItem(Map<String, Map<String, List<String>>> ruleConditions, RuleCondition ruleCondition) {
        String ruleConditionOperator = ruleCondition.getOperator();
        // computeIfAbsent keeps an operator present, with an empty map, even when its condition
        // has no elements. When two conditions share an operator and a key, the later put replaces
        // the earlier values: OR{group:[a]} followed by OR{group:[b]} leaves group mapped to [b].
        ruleConditions.computeIfAbsent(ruleConditionOperator, k -> new HashMap<String, List<String>>());
        ruleCondition.getConditionElements().forEach(conditionElement -> ruleConditions.get(ruleConditionOperator)
                .put(conditionElement.getConditionKey(), conditionElement.getValues()));
    }

    private void addConditionItemV2(List<ConditionTO> ruleConditions, RuleCondition ruleCondition) {
        ruleCondition.getConditionElements().forEach(conditionElement -> ruleConditions.add(new ConditionTO()
                .withOperator(ruleCondition.getOperator())
                .withConditionKey(conditionElement.getConditionKey())
                .withValues(conditionElement.getValues())));
    }

    private boolean isBlankConditionKeyAndValues(ConditionTO conditionTO) {
        // Both parts must be empty; a blank key with values, or a key with no values, still yields
        // an element.
        return StringUtils.isBlank(conditionTO.getConditionKey()) && CollectionUtils.isEmpty(conditionTO.getValues());
    }
}
