/*
 * A leaf group-composition rule that matches a group by its id, using the condition and value
 * inherited from LeafRule.
 */
package com.vmware.horizon.common.api.components.group;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Leaf rule on a group given by its id, for example GroupIdRule[condition=is,value=42].
 */
public class GroupIdRule extends LeafRule {

   public GroupIdRule()
   {
   }

   public GroupIdRule(Condition condition, String value)
   {
      super(condition, value);
   }

   @Override
   public String comparisonString()
   {
      // Only condition and value are rendered, so two rules with the same pair give the same
      // string.
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
         .append("condition", getCondition())
         .append("value", getValue())
         .toString();
   }
}
