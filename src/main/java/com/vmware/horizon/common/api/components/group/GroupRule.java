/*
 * Leaf rule that tests a condition against a single value and has no attribute name.
 */
package com.vmware.horizon.common.api.components.group;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class GroupRule extends LeafRule {

   public GroupRule()
   {
   }

   public GroupRule(Condition condition, String value)
   {
      super(condition, value);
   }

   @Override
   public String comparisonString()
   {
      // Gives text such as GroupRule[condition=isNot,value=admins].
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
         .append("condition", getCondition())
         .append("value", getValue())
         .toString();
   }
}
