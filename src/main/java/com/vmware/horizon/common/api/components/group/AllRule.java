/*
 * Rule that joins its child rules with the all composition, which maps to the and connective.
 */
package com.vmware.horizon.common.api.components.group;

import java.util.List;

public class AllRule extends CollectionRuleBase {

   public AllRule()
   {
      this(null);
   }

   public AllRule(List<GroupCompositionRule> rules)
   {
      super(CompositionOperation.all, rules);
   }

}
