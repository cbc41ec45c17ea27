/*
 * Decides whether two RuleSets have the same content, descending through rules, conditions and
 * condition elements. Each level is a BiPredicate built from field equality plus listEquals, which
 * is handed the next level's comparer. As a result, rule, resource, action, condition and value
 * lists all compare without regard to order. same is the only public entry point.
 */
package com.vmware.vidm.accesscontrol.utils;

import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleCondition;
import com.vmware.vidm.accesscontrol.model.RuleConditionElement;
import com.vmware.vidm.accesscontrol.model.RuleSet;

import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

public class RuleSetComparer {
  private static final BiPredicate<String, String> STRING_COMPARER = Objects::equals;
  private static final BiPredicate<RuleConditionElement, RuleConditionElement> RULE_CONDITION_ELEMENT_COMPARER = (elem1, elem2) ->
      Objects.equals(elem1.getConditionKey(), elem2.getConditionKey()) &&
          listEquals(elem1.getValues(), elem2.getValues(), STRING_COMPARER);
  private static final BiPredicate<RuleCondition, RuleCondition> RULE_CONDITION_COMPARER = (cond1, cond2) ->
      Objects.equals(cond1.getOperator(), cond2.getOperator()) &&
          listEquals(cond1.getConditionElements(), cond2.getConditionElements(), RULE_CONDITION_ELEMENT_COMPARER);
  private static final BiPredicate<Rule, Rule> RULE_COMPARER = (rule1, rule2) ->
      listEquals(rule1.getResources(), rule2.getResources(), STRING_COMPARER) &&
          listEquals(rule1.getActions(), rule2.getActions(), STRING_COMPARER) &&
          listEquals(rule1.getConditions(), rule2.getConditions(), RULE_CONDITION_COMPARER);

  private RuleSetComparer() {
    throw new IllegalStateException("Utility class");
  }

  public static boolean same(RuleSet ruleSet1, RuleSet ruleSet2) {
    // The identity test comes first, so same(null, null) is true, while a single null argument
    // throws NullPointerException at the getter call. Only tenant id, name, disabled flag,
    // description and rules are compared.
    return ruleSet1 == ruleSet2 ||
        Objects.equals(ruleSet1.getTenantId(), ruleSet2.getTenantId()) &&
            Objects.equals(ruleSet1.getName(), ruleSet2.getName()) &&
            Objects.equals(ruleSet1.isDisabled(), ruleSet2.isDisabled()) &&
            Objects.equals(ruleSet1.getDescription(), ruleSet2.getDescription()) &&
            listEquals(ruleSet1.getRules(), ruleSet2.getRules(), RULE_COMPARER);
  }

  /**
   * Null equals only null, and an empty list is not equal to null. Sizes must agree, and each item
   * of list1 needs its own distinct match in list2, so order is ignored: [a,b] equals [b,a]. The cost grows
   * with the product of the two sizes.
   */
  private static <T> boolean listEquals(final List<T> list1, final List<T> list2, final BiPredicate<T, T> biPredicate) {
    if (list1 == null) {
      return list2 == null;
    }
    if (list2 == null) {
      return false;
    }

    if (list1.size() != list2.size()) {
      return false;
    }
    // used marks list2 slots already matched, so one element cannot satisfy two items of list1.
    // Example: list1 [a,a] against list2 [a,b]; the first a takes slot 0, the second a finds only
    // b, and the result is false.
    final boolean[] used = new boolean[list2.size()];
    return list1.stream().allMatch(item1 -> {
      for (int i = 0; i < used.length; i++) {
        if (!used[i] && biPredicate.test(item1, list2.get(i))) {
          used[i] = true;
          return true;
        }
      }
      return false;
    });
  }
}
