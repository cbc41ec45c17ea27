/*
 * Rule that joins its child rules with the any composition, which maps to the or connective.
 */
package com.vmware.horizon.common.api.components.group;

import java.util.List;

public class AnyRule extends CollectionRuleBase {
   
   public AnyRule()
   {
      this(null);
   }
   
   public AnyRule(List<GroupCompositionRule> rules)
   {
      super(CompositionOperation.any, rules);
   }
   
}
